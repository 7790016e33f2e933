package com.naver.kaleido;

/**
 * Where the Kaleido server answers requests and pushes. The request address format holds one %s
 * for the request path, the push address format one %d for the client number. Read from the
 * settings JSON by Gson under Kaleido.EnvironmentInfo.
 */
class EnvironmentInformation {
    private String requestHost;
    private int requestPort;
    private String requestAddressFormat;
    private String pushHost;
    private int pushPort;
    private String pushAddressFormat;

    EnvironmentInformation() {
    }

    EnvironmentInformation(String requestHost, int requestPort, String requestAddressFormat,
                           String pushHost, int pushPort, String pushAddressFormat) {
        this.requestHost = requestHost;
        this.requestPort = requestPort;
        this.requestAddressFormat = requestAddressFormat;
        this.pushHost = pushHost;
        this.pushPort = pushPort;
        this.pushAddressFormat = pushAddressFormat;
    }

    static EnvironmentInformation getDevEnvInfo() {
        return new EnvironmentInformation("dev-api.kaleido.example", 443, "/v1/%s",
                "dev-push.kaleido.example", 443, "/v1/push/%d");
    }

    static EnvironmentInformation getRealEnvInfo() {
        return new EnvironmentInformation("api.kaleido.example", 443, "/v1/%s",
                "push.kaleido.example", 443, "/v1/push/%d");
    }

    /**
     * Throws IllegalStateException naming the first field that is missing or malformed.
     */
    void validateFields() {
        check(requestHost != null && !requestHost.isEmpty(), "requestHost");
        check(requestPort > 0 && requestPort < 65536, "requestPort");
        check(requestAddressFormat != null && requestAddressFormat.contains("%s"), "requestAddressFormat");
        check(pushHost != null && !pushHost.isEmpty(), "pushHost");
        check(pushPort > 0 && pushPort < 65536, "pushPort");
        check(pushAddressFormat != null && pushAddressFormat.contains("%d"), "pushAddressFormat");
    }

    private static void check(boolean valid, String field) {
        if (!valid) {
            throw new IllegalStateException("EnvironmentInfo." + field + " is missing or malformed.");
        }
    }

    int getRequestPort() {
        return requestPort;
    }

    String getRequestHost() {
        return requestHost;
    }

    String getRequestAddressFormat() {
        return requestAddressFormat;
    }

    int getPushPort() {
        return pushPort;
    }

    String getPushHost() {
        return pushHost;
    }

    String getPushAddressFormat() {
        return pushAddressFormat;
    }
}

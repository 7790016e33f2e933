/*
 * Builds the headers sent with each request from the current Authentication, the client's
 * workspace key and values read from Config. setClient must be called before getHeaders, because
 * the workspace key is read from the client on every call. The Authentication can be replaced at
 * any time, and the next call to getHeaders picks up the new one.
 */
package com.naver.kaleido;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Authentication of one client, and the HTTP headers every request of that client carries.
 */
class PrivAuthentication {
    static final String HEADER_WORKSPACE = "Kaleido-Workspace";
    static final String HEADER_CONSUMER = "Kaleido-Consumer-Id";
    static final String HEADER_PLATFORM = "Kaleido-Platform-Id";
    static final String HEADER_USER_TYPE = "Kaleido-User-Type";
    static final String HEADER_CREDENTIAL = "Kaleido-Credential";

    private Authentication authentication;
    private KaleidoClientImpl client;

    PrivAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    void setClient(KaleidoClientImpl client) {
        this.client = client;
    }

    Authentication getAuthentication() {
        return authentication;
    }

    void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    /**
     * A new map is built on each call, so no caller shares or keeps a stale header set.
     * LinkedHashMap keeps the headers in the order they are put.
     */
    Map<String, String> getHeaders() {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put(HEADER_WORKSPACE, client.getWorkspaceKey());
        headers.put(HEADER_CONSUMER, Config.Kaleido.getApiGwConsumerId());
        headers.put(HEADER_PLATFORM, Config.getPlatformId());
        // The owner type is sent as its enum constant name in lower case, not as an ordinal or
        // code.
        headers.put(HEADER_USER_TYPE, authentication.getOwnerType().name().toLowerCase());
        headers.put(HEADER_CREDENTIAL, authentication.getCredential());
        return headers;
    }
}

package com.naver.kaleido;

/**
 * Who a client acts for: an anonymous user, a normal user with an id, or the workspace master
 * with its key.
 */
public final class Authentication {
    private final UserType ownerType;
    private final String credential;

    private Authentication(UserType ownerType, String credential) {
        this.ownerType = ownerType;
        this.credential = credential;
    }

    public static Authentication anonymous() {
        return new Authentication(UserType.ANONYMOUS, "");
    }

    public static Authentication normal(String userId) {
        return new Authentication(UserType.NORMAL, userId);
    }

    public static Authentication master(String masterKey) {
        return new Authentication(UserType.MASTER, masterKey);
    }

    public UserType getOwnerType() {
        return ownerType;
    }

    String getCredential() {
        return credential;
    }
}

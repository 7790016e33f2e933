package com.naver.kaleido;

/**
 * The answer to a user query: the user, when the server knows it.
 */
public final class UserQueryResult {
    private final OnSync code;
    private final KaleidoUser user;

    UserQueryResult(OnSync code, KaleidoUser user) {
        this.code = code;
        this.user = user;
    }

    public OnSync getCode() {
        return code;
    }

    /**
     * Null when no user was found.
     */
    public KaleidoUser getUser() {
        return user;
    }
}

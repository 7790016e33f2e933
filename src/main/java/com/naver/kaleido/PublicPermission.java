package com.naver.kaleido;

/**
 * Access of all users (ALL) and of logged-in users (LOGIN) to a data type. Logged-in users are
 * never granted less than all users.
 */
public enum PublicPermission {
    ALL_NONE_LOGIN_NONE(0, 0),
    ALL_NONE_LOGIN_READ(0, 1),
    ALL_NONE_LOGIN_READ_WRITE(0, 2),
    ALL_READ_LOGIN_READ(1, 1),
    ALL_READ_LOGIN_READ_WRITE(1, 2),
    ALL_READ_WRITE_LOGIN_READ_WRITE(2, 2);

    private static final int READ = 1;
    private static final int READ_WRITE = 2;

    private final int all;
    private final int login;

    PublicPermission(int all, int login) {
        this.all = all;
        this.login = login;
    }

    byte getCode() {
        return (byte) (all * 4 + login);
    }

    static PublicPermission fromCode(byte code) {
        for (PublicPermission p : values()) {
            if (p.getCode() == code) {
                return p;
            }
        }
        return null;
    }

    boolean hasAllUsersReadPermission() {
        return all >= READ;
    }

    boolean hasAllUsersWritePermission() {
        return all >= READ_WRITE;
    }

    boolean hasAllLoginUsersReadPermission() {
        return login >= READ;
    }

    boolean hasAllLoginUsersWritePermission() {
        return login >= READ_WRITE;
    }
}

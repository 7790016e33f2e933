package com.naver.kaleido;

/**
 * The kind of user a client belongs to.
 */
public enum UserType {
    ANONYMOUS, NORMAL, MASTER
}

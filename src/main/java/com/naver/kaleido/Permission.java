package com.naver.kaleido;

/**
 * What one user is granted on one data type.
 */
public enum Permission {
    READ, READ_WRITE
}

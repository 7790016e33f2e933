package com.naver.kaleido;

/**
 * The kind of a data type.
 */
public enum DataType {
    INTCNT, REALCNT, VARIABLE, ARRAY, HASHMAP, LINKEDLIST
}

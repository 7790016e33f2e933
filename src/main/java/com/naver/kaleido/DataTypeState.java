package com.naver.kaleido;

/**
 * The state of a data type as its user sees it.
 */
public enum DataTypeState {
    LOCALLY_STORED, ATTACHING, ATTACHED, DETACHING, DELETING, MEMORY_ONLY, UNLOADED
}

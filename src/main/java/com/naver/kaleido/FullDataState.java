/*
 * Maps each internal state to a one-byte stored code, to the coarser state users see, and to
 * whether it is synced. ATTACHING_OR_CREATING shows as ATTACHING and LOCAL_DELETING as DELETING,
 * so users cannot tell these apart.
 */
package com.naver.kaleido;

/**
 * Internal state of a data type. The codes are stored with each operation.
 */
enum FullDataState {
    ATTACHED(0, DataTypeState.ATTACHED, true),
    LOCALLY_STORED(1, DataTypeState.LOCALLY_STORED, true),
    ATTACHING(2, DataTypeState.ATTACHING, true),
    ATTACHING_OR_CREATING(3, DataTypeState.ATTACHING, true),
    DETACHING(4, DataTypeState.DETACHING, true),
    DELETING(8, DataTypeState.DELETING, true),
    LOCAL_DELETING(9, DataTypeState.DELETING, true),
    MEMORY_ONLY(16, DataTypeState.MEMORY_ONLY, false),
    UNLOADED(32, DataTypeState.UNLOADED, false);

    private final byte code;
    private final DataTypeState dataState;
    private final boolean syncable;

    FullDataState(int code, DataTypeState dataState, boolean syncable) {
        // The cast to byte loses nothing, because every code here lies from 0 to 32.
        this.code = (byte) code;
        this.dataState = dataState;
        this.syncable = syncable;
    }

    byte getCode() {
        return code;
    }

    static FullDataState fromCode(byte code) {
        for (FullDataState s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        // Null for a code that no constant has, such as 5, so callers must check the result.
        return null;
    }

    DataTypeState getDataState() {
        return dataState;
    }

    /**
     * Only states the server is told about are pushed.
     */
    boolean isSyncable() {
        return syncable;
    }
}

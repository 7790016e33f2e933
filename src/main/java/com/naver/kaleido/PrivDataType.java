/*
 * Pairs each internal data type with its public DataType and a one-byte wire code from 1 to 6.
 */
package com.naver.kaleido;

/**
 * Internal kind of a data type: its public DataType and its wire code.
 */
class PrivDataType {

    public enum FullDataType {
        INTCNT(DataType.INTCNT, 1),
        REALCNT(DataType.REALCNT, 2),
        VARIABLE(DataType.VARIABLE, 3),
        ARRAY(DataType.ARRAY, 4),
        HASHMAP(DataType.HASHMAP, 5),
        LINKEDLIST(DataType.LINKEDLIST, 6);

        final DataType type;
        final byte code;

        FullDataType(DataType type, int code) {
            this.type = type;
            this.code = (byte) code;
        }

        /**
         * Scans the six constants in order. An unmatched code, such as 0, gives null rather than
         * an exception.
         */
        static FullDataType fromCode(byte code) {
            for (FullDataType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            return null;
        }
    }
}

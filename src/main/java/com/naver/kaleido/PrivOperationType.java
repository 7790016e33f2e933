/*
 * Registers every operation kind with a one-byte wire code and the class that implements it, so a
 * code read from the wire can be turned into an Operation class. Meta kinds, which manage a data
 * type, use codes 1 to 6. Value-changing kinds are grouped in tens, and the tens digit equals the
 * FullDataType code of the data type they apply to: 11 for the integer counter, 21 for the real
 * counter, and so on up to 61–65 for the linked list.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivOperations.Operation;

/**
 * Kinds of operation, each with its wire code and its Operation class.
 */
class PrivOperationType {

    public enum OperationType {
        CREATE(1, PrivOperations.CreateOperation.class, true),
        DELETE(2, PrivOperations.DeleteOperation.class, true),
        ERROR(3, PrivOperations.ErrorOperation.class, true),
        PROPERTY(4, PrivOperations.PropertyOperation.class, true),
        SNAPSHOT(5, PrivOperations.SnapshotOperation.class, true),
        OPQUEUEPACK(6, PrivOperations.OpQueuePackOperation.class, true),

        INTCNT_INC(11, KaleidoIntCnt.IncOperation.class, false),
        REALCNT_INC(21, KaleidoRealCnt.IncOperation.class, false),
        VARIABLE_SET(31, KaleidoVariable.SetOperation.class, false),
        ARRAY_SET(41, KaleidoArray.SetOperation.class, false),
        ARRAY_MSET(42, KaleidoArray.MSetOperation.class, false),
        HASHMAP_PUT(51, KaleidoHashMap.PutOperation.class, false),
        HASHMAP_REMOVE(52, KaleidoHashMap.RemoveOperation.class, false),
        HASHMAP_MPUT(53, KaleidoHashMap.MPutOperation.class, false),
        HASHMAP_MREMOVE(54, KaleidoHashMap.MRemoveOperation.class, false),
        LIST_SET(61, KaleidoLinkedList.SetOperation.class, false),
        LIST_ADD(62, KaleidoLinkedList.AddOperation.class, false),
        LIST_MADD(63, KaleidoLinkedList.MAddOperation.class, false),
        LIST_REMOVE(64, KaleidoLinkedList.RemoveOperation.class, false),
        LIST_MREMOVE(65, KaleidoLinkedList.MRemoveOperation.class, false);

        private final byte code;
        private final Class<? extends Operation> opClass;
        private final boolean meta;

        OperationType(int code, Class<? extends Operation> opClass, boolean meta) {
            // Every listed code is below 128, so the cast to byte keeps its value unchanged.
            this.code = (byte) code;
            this.opClass = opClass;
            this.meta = meta;
        }

        public byte getCode() {
            return code;
        }

        /**
         * True for the operations that manage a data type rather than change its value.
         */
        boolean isMeta() {
            return meta;
        }

        /**
         * The Operation class of a code, or null for an unknown code.
         */
        static Class<? extends Operation> getClass(byte code) {
            // A linear scan; the listed codes are all distinct, so the first match is the only
            // one. An unknown code gives null, leaving the caller to decide what to do.
            for (OperationType t : values()) {
                if (t.code == code) {
                    return t.opClass;
                }
            }
            return null;
        }
    }
}

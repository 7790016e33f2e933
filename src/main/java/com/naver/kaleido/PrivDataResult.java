/*
 * Gives names and readable messages to the negative result codes the server reports for a pack.
 * fromNum turns a code read from the wire back into a constant by scanning all eleven values,
 * which run from -1 to -11.
 */
package com.naver.kaleido;

/**
 * Results the server reports for a pack in an ErrorOperation.
 */
class PrivDataResult {

    public enum FullDataResult {
        ERR_NOT_EXIST(-1, "no data type exists for the key"),
        ERR_NOT_ATTACHED(-2, "the data type is not attached"),
        ERR_NOT_ATTACHED_NO_AUTHORTY(-3, "no authority to attach the data type"),
        ERR_CREATE_KEY_USED(-4, "the key is already used"),
        ERR_CREATE_DUPLICATE_DTUID(-5, "the dtuid is already used"),
        ERR_ATTACH_WRONG_TYPE(-6, "the data type has another type"),
        ERR_NO_AUTHORITY_TO_READ(-7, "no authority to read"),
        ERR_NO_AUTHORITY_TO_WRITE(-8, "no authority to write"),
        ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE(-9, "no authority to create or delete"),
        ERR_OPERATION_SIZE_LIMIT_EXCEEDED(-10, "operation size limit exceeded"),
        ERR_PROTOCOL_VIOLATION(-11, "protocol violation");

        private final int code;
        private final String message;

        FullDataResult(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Returns null for any code not listed, including 0 and every positive number, so the
         * caller must handle an unknown result instead of expecting an exception.
         */
        public static FullDataResult fromNum(int code) {
            for (FullDataResult r : values()) {
                if (r.code == code) {
                    return r;
                }
            }
            return null;
        }
    }
}

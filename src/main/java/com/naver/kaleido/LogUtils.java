package com.naver.kaleido;

/**
 * Log line prefixes.
 */
class LogUtils {

    /**
     * Shows the client number in hex and, when given, a dtuid: "[1f] " or "[1f|0a3c...] ". The
     * number is copied when the header is built.
     */
    static class LogHeader {
        private final String text;

        LogHeader(ClientId cid) {
            this(cid, "");
        }

        LogHeader(ClientId cid, String dtuid) {
            this(cid, ClientId.NOT_ASSIGNED, dtuid);
        }

        LogHeader(ClientId cid, int clientNum) {
            this(cid, clientNum, "");
        }

        /**
         * The number comes from cid when one is given, else from clientNum.
         */
        LogHeader(ClientId cid, int clientNum, String dtuid) {
            int num = cid != null ? cid.getNum() : clientNum;
            text = "[" + Integer.toHexString(num) + (dtuid.isEmpty() ? "" : "|" + dtuid) + "] ";
        }

        String get() {
            return text;
        }

        @Override
        public String toString() {
            return text;
        }
    }
}

package com.naver.kaleido;

import java.nio.ByteBuffer;

/**
 * How far a data type is in step with the server.
 */
class PrivCheckPoint {

    /**
     * sseq is the server's sequence of the data type, cseq the last own seq the server has.
     */
    public static class CheckPoint implements Cloneable {
        long sseq = 0;
        int cseq = Integer.MIN_VALUE;

        public CheckPoint() {
        }

        public CheckPoint(long sseq, int cseq) {
            this.sseq = sseq;
            this.cseq = cseq;
        }

        public long getSseq() {
            return sseq;
        }

        public void setSseq(long sseq) {
            this.sseq = sseq;
        }

        public int getCseq() {
            return cseq;
        }

        public void setCseq(int cseq) {
            this.cseq = cseq;
        }

        @Override
        public CheckPoint clone() {
            return new CheckPoint(sseq, cseq);
        }

        public byte[] toBytes() {
            return ByteBuffer.allocate(12).putLong(sseq).putInt(cseq).array();
        }

        public static CheckPoint fromBytes(byte[] bytes) {
            ByteBuffer b = ByteBuffer.wrap(bytes);
            return new CheckPoint(b.getLong(), b.getInt());
        }

        /**
         * cseq is shown as an offset from its starting value.
         */
        @Override
        public String toString() {
            return "(" + sseq + ", " + ((long) cseq - Integer.MIN_VALUE) + ")";
        }
    }
}

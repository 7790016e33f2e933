/*
 * Timestamp wraps the lamport clock, client number and epoch of an operation, taken from an
 * OperationId or given directly, and orders them for last-writer-wins. compareTo leaves the epoch
 * out while equals and hashCode include it, so two timestamps that differ only in epoch compare as
 * 0 yet are unequal.
 */
package com.naver.kaleido;

/**
 * Last-writer-wins time of an operation.
 */
class PrivTimestamp {

    /**
     * Immutable. Ordered by lamport, then by client number, so every replica orders two
     * operations the same way.
     */
    public static class Timestamp implements Comparable<Timestamp> {
        /**
         * Sorts below every other timestamp.
         */
        public static final Timestamp oldest = new Timestamp(Long.MIN_VALUE, Integer.MIN_VALUE, Short.MIN_VALUE);

        private final long lamport;
        private final int clientNum;
        private final short epoch;

        Timestamp(long lamport, int clientNum, short epoch) {
            this.lamport = lamport;
            this.clientNum = clientNum;
            this.epoch = epoch;
        }

        public Timestamp(OperationId id) {
            this(id.getLamport(), id.getClientNum(), id.getEpoch());
        }

        long getLamport() {
            return lamport;
        }

        int getClientNum() {
            return clientNum;
        }

        short getEpoch() {
            return epoch;
        }

        @Override
        public int compareTo(Timestamp o) {
            // Example: 5:2 against 5:7 ties on lamport, so the client number decides and the
            // result is negative.
            int c = Long.compare(lamport, o.lamport);
            return c != 0 ? c : Integer.compare(clientNum, o.clientNum);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Timestamp)) {
                return false;
            }
            Timestamp other = (Timestamp) o;
            return lamport == other.lamport && clientNum == other.clientNum && epoch == other.epoch;
        }

        @Override
        public int hashCode() {
            return (Long.hashCode(lamport) * 31 + clientNum) * 31 + epoch;
        }

        @Override
        public String toString() {
            // Only oldest prints as its name; the others show lamport in decimal and client number
            // in hex, so lamport 12 with client 255 gives 12:FF, without the epoch.
            return this == oldest ? "oldest" : String.format("%d:%X", lamport, clientNum);
        }
    }
}

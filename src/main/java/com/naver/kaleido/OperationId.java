package com.naver.kaleido;

import java.nio.ByteBuffer;

/**
 * Id of an operation: the client number, the epoch, the Lamport clock and the client's own seq.
 */
class OperationId {
    private static final int BYTES = 4 + 2 + 8 + 4;

    private int clientNum = ClientId.NOT_ASSIGNED;
    private short epoch = Short.MIN_VALUE;
    private long lamport = 0;
    private int seq = Integer.MIN_VALUE;

    OperationId() {
    }

    private OperationId(int clientNum, short epoch, long lamport, int seq) {
        this.clientNum = clientNum;
        this.epoch = epoch;
        this.lamport = lamport;
        this.seq = seq;
    }

    private OperationId copy() {
        return new OperationId(clientNum, epoch, lamport, seq);
    }

    /**
     * Advances seq and lamport by one and returns a copy for the operation.
     */
    OperationId next() {
        seq++;
        lamport++;
        return copy();
    }

    /**
     * Undoes next() and returns a copy.
     */
    OperationId rollback() {
        seq--;
        lamport--;
        return copy();
    }

    /**
     * Lamport merge: the clock moves past both its own last value and the given one.
     */
    void syncLamport(long lamport) {
        this.lamport = Math.max(this.lamport + 1, lamport);
    }

    byte[] toBytes() {
        return ByteBuffer.allocate(BYTES).putInt(clientNum).putShort(epoch).putLong(lamport).putInt(seq).array();
    }

    static OperationId fromBytes(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes);
        return new OperationId(b.getInt(), b.getShort(), b.getLong(), b.getInt());
    }

    int getClientNum() {
        return clientNum;
    }

    void setClientNum(int clientNum) {
        this.clientNum = clientNum;
    }

    short getEpoch() {
        return epoch;
    }

    void setEpoch(short epoch) {
        this.epoch = epoch;
    }

    long getLamport() {
        return lamport;
    }

    void setLamport(long lamport) {
        this.lamport = lamport;
    }

    int getSeq() {
        return seq;
    }

    void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof OperationId)) {
            return false;
        }
        OperationId other = (OperationId) o;
        return clientNum == other.clientNum && epoch == other.epoch && lamport == other.lamport && seq == other.seq;
    }

    @Override
    public int hashCode() {
        return ((clientNum * 31 + epoch) * 31 + Long.hashCode(lamport)) * 31 + seq;
    }

    /**
     * Epoch and seq are shown as offsets from their starting values.
     */
    @Override
    public String toString() {
        return String.format("(%X:%d:%d:%d)", clientNum, epoch - Short.MIN_VALUE, lamport, (long) seq - Integer.MIN_VALUE);
    }
}

/*
 * Bundles what one data type sends in a push-pull and encodes it as a single byte array. The pack
 * holds the dtuid and key, a type code, an epoch, a checkpoint, an optional spec, a flag byte and
 * the data type's queue of operations. The checkpoint, spec and queue are each nested inside as
 * length-prefixed byte arrays. The pack holds the queue itself rather than a copy, so exclude,
 * getOperations and any other holder of that OpQueue all see the same operations.
 */
package com.naver.kaleido;

import java.util.List;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * One data type's share of a push-pull.
 */
class PrivOpQueuePack {

    /**
     * The flag byte carries the client's meta state going up and the server's verdict coming
     * back, one bit each.
     */
    public static class OpQueuePack {
        /**
         * Each flag is a distinct power of two, so several fit in one byte together and are tested
         * one at a time; for example CREATE together with ATTACH is 3. The highest flag is 32, so
         * the byte never goes negative.
         */
        static final byte CREATE = 1;
        static final byte ATTACH = 2;
        static final byte DETACH = 4;
        static final byte DELETE = 8;
        static final byte ERROR = 16;
        static final byte SNAPSHOT = 32;

        private final Dtuid dtuid;
        private final String key;
        private final byte type;
        private final short epoch;
        private OpQueue opQueue;
        private final CheckPoint checkPoint;
        private final byte flags;
        private final FullDataTypeSpec typeSpec;

        /**
         * A null key becomes "", which means the pack is found by its dtuid.
         */
        public OpQueuePack(Dtuid dtuid, String key, byte type, short epoch, OpQueue opQueue, CheckPoint checkPoint,
                           byte flags, FullDataTypeSpec typeSpec) {
            this.dtuid = dtuid;
            // After this step the key is never null, so toBytes and toString can use it directly.
            this.key = key == null ? "" : key;
            this.type = type;
            this.epoch = epoch;
            this.opQueue = opQueue;
            this.checkPoint = checkPoint;
            this.flags = flags;
            this.typeSpec = typeSpec;
        }

        /**
         * Copies references, not contents: the copy shares its OpQueue, CheckPoint and spec with
         * the original. Calling exclude on either one removes operations from both, until
         * setOpQueue gives one of them its own queue.
         */
        public OpQueuePack(OpQueuePack other) {
            this(other.dtuid, other.key, other.type, other.epoch, other.opQueue, other.checkPoint, other.flags,
                    other.typeSpec);
        }

        /**
         * The order of the writes below defines the wire layout, and fromBytes reads the fields
         * back in exactly this order. A missing spec is written as length -1.
         */
        public byte[] toBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(dtuid);
            s.write(key);
            s.write(type);
            s.write(epoch);
            s.write(flags);
            s.write(checkPoint.toBytes());
            s.write(typeSpec == null ? null : typeSpec.toBytes());
            s.write(opQueue.toBytes());
            return s.finish();
        }

        public static OpQueuePack fromBytes(byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            Dtuid dtuid = d.readDtuid();
            String key = d.readString();
            byte type = d.readByte();
            short epoch = d.readShort();
            byte flags = d.readByte();
            // The nested checkpoint is 12 bytes: the sseq as a long, then the cseq as an int.
            CheckPoint cp = CheckPoint.fromBytes(d.readByteArray());
            // A spec array read as null, from length -1, stays null instead of being decoded.
            byte[] spec = d.readByteArray();
            OpQueue queue = OpQueue.fromByteArray(d.readByteArray());
            return new OpQueuePack(dtuid, key, type, epoch, queue, cp, flags,
                    spec == null ? null : FullDataTypeSpec.fromBytes(spec));
        }

        public Dtuid getDtuid() {
            return dtuid;
        }

        public String getKey() {
            return key;
        }

        byte getTypeCode() {
            return type;
        }

        public short getEpoch() {
            return epoch;
        }

        byte getFlags() {
            return flags;
        }

        FullDataTypeSpec getTypeSpec() {
            return typeSpec;
        }

        /**
         * The live queue, not a copy.
         */
        public OpQueue getOpQueue() {
            return opQueue;
        }

        public void setOpQueue(OpQueue opQueue) {
            this.opQueue = opQueue;
        }

        /**
         * The queue's own list, so it shows what poll() and exclude() removed.
         */
        public List<Operation> getOperations() {
            return opQueue.asList();
        }

        public CheckPoint getCheckPoint() {
            return checkPoint;
        }

        /**
         * Drops the first skip operations; nothing when skip is 0 or less.
         */
        public void exclude(int skip) {
            // Each poll removes the head of the shared queue. Excluding 3 from a pack of 5
            // operations leaves the last 2, both in this pack and in anything else holding the
            // same OpQueue.
            for (int i = 0; i < skip; i++) {
                opQueue.poll();
            }
        }

        public boolean hasCreateBit() {
            return (flags & CREATE) != 0;
        }

        public boolean hasAttachBit() {
            return (flags & ATTACH) != 0;
        }

        public boolean hasDetachBit() {
            return (flags & DETACH) != 0;
        }

        public boolean hasDeleteBit() {
            return (flags & DELETE) != 0;
        }

        public boolean hasErrorBit() {
            return (flags & ERROR) != 0;
        }

        public boolean hasSnapshotBit() {
            return (flags & SNAPSHOT) != 0;
        }

        @Override
        public String toString() {
            return "OPQP[" + dtuid + " \"" + key + "\" type:" + type + " flags:" + flags + " CP:" + checkPoint
                    + " " + opQueue.toShortString() + "]";
        }
    }
}

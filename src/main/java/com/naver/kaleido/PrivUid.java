/*
 * Cuid and Dtuid share Uid, which keeps the array it is given without copying it, while toBytes
 * hands out a copy. Two ids are equal only when they have the same concrete class and the same
 * bytes, so a Cuid and a Dtuid never equal each other. Fresh ids come from a random UUID, and
 * fromString decodes the hex that toString produces.
 */
package com.naver.kaleido;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * Client and data-type ids: 16 random bytes, equal by value, shown as hex.
 */
class PrivUid {

    private static abstract class Uid {
        private final byte[] bytes;

        Uid(byte[] bytes) {
            this.bytes = bytes;
        }

        static byte[] random() {
            UUID uuid = UUID.randomUUID();
            // ByteBuffer is big-endian, so the 8 bytes of the most significant half of the UUID
            // come first, then the 8 of the least significant half.
            return ByteBuffer.allocate(16)
                    .putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits())
                    .array();
        }

        public byte[] toBytes() {
            return bytes.clone();
        }

        @Override
        public boolean equals(Object o) {
            return o != null && o.getClass() == getClass() && Arrays.equals(bytes, ((Uid) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }

        @Override
        public String toString() {
            return Hex.encodeHexString(bytes);
        }
    }

    public static class Cuid extends Uid {
        /**
         * Gets a fresh id.
         */
        public Cuid() {
            super(random());
        }

        Cuid(byte[] bytes) {
            super(bytes);
        }
    }

    public static class Dtuid extends Uid {
        /**
         * 16 zero bytes: no owner.
         */
        public static final Dtuid nullOne = new Dtuid(new byte[16]);

        /**
         * Gets a fresh id.
         */
        public Dtuid() {
            super(random());
        }

        Dtuid(byte[] bytes) {
            super(bytes);
        }

        /**
         * Reverses toString.
         */
        public static Dtuid fromString(String hex) {
            try {
                return new Dtuid(Hex.decodeHex(hex));
            } catch (DecoderException e) {
                // Hex.decodeHex rejects an odd number of characters or a non-hex character; that
                // checked error is rethrown unchecked.
                throw new KaleidoRuntimeException(e);
            }
        }
    }
}

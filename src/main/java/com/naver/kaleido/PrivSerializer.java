package com.naver.kaleido;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Writes values big-endian into a byte array. byte[] and String are an int length followed by
 * the bytes (String in UTF-8), and null is the length -1. PrivDeserializer reads them back.
 */
class PrivSerializer {

    public static class Serializer {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        private interface Step {
            void run() throws IOException;
        }

        private void put(Step step) {
            try {
                step.run();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        public void write(final byte v) {
            put(() -> out.writeByte(v));
        }

        public void write(final short v) {
            put(() -> out.writeShort(v));
        }

        public void write(final int v) {
            put(() -> out.writeInt(v));
        }

        public void write(final long v) {
            put(() -> out.writeLong(v));
        }

        public void write(final double v) {
            put(() -> out.writeDouble(v));
        }

        public void write(final boolean v) {
            put(() -> out.writeByte(v ? 1 : 0));
        }

        public void write(final byte[] v) {
            put(() -> {
                if (v == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(v.length);
                    out.write(v);
                }
            });
        }

        public void write(String v) {
            write(v == null ? null : v.getBytes(Config.UTF_8));
        }

        public void write(Date v) {
            write(v.getTime());
        }

        public void write(JsonObject v) {
            write(v == null ? null : v.toString());
        }

        public void write(Cuid v) {
            write(v.toBytes());
        }

        /**
         * A null Dtuid is written as Dtuid.nullOne.
         */
        public void write(Dtuid v) {
            write((v == null ? Dtuid.nullOne : v).toBytes());
        }

        public void write(Timestamp v) {
            write(v.getLamport());
            write(v.getClientNum());
            write(v.getEpoch());
        }

        public void write(Ace v) {
            write(v.getCode());
            write(v.getTimestamp());
        }

        /**
         * Returns exactly the bytes written so far, an empty array when nothing was written.
         */
        public byte[] finish() {
            return bytes.toByteArray();
        }
    }

    public static class SerializerBuilder {
        /**
         * Every call gives a new, independent writer.
         */
        public static Serializer getDefault() {
            return new Serializer();
        }
    }
}

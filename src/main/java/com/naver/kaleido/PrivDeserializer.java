/*
 * Reads values back from a byte array in the same order and encoding the serializer used:
 * big-endian primitives, and byte arrays or strings prefixed by an int length where a negative
 * length means null. Composite values such as Timestamp and Ace are read as their parts, one after
 * another. Each Deserializer keeps its own read position, so calls must follow the writer's
 * sequence exactly. Every IOException, such as running out of bytes, is turned into an unchecked
 * runtime exception by get.
 */
package com.naver.kaleido;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Reads back, in order, what PrivSerializer wrote.
 */
class PrivDeserializer {

    public static class Deserializer {
        private final ByteArrayInputStream bytes;
        private final DataInputStream in;

        Deserializer(byte[] encoded) {
            bytes = new ByteArrayInputStream(encoded);
            in = new DataInputStream(bytes);
        }

        private interface Read<T> {
            T run() throws IOException;
        }

        private <T> T get(Read<T> read) {
            try {
                return read.run();
            } catch (IOException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        /**
         * True while unread bytes remain.
         */
        public boolean hasMore() {
            // DataInputStream does not buffer, so the ByteArrayInputStream's available count is
            // exactly the number of bytes not yet read.
            return bytes.available() > 0;
        }

        public byte readByte() {
            return get(in::readByte);
        }

        public short readShort() {
            return get(in::readShort);
        }

        public int readInt() {
            return get(in::readInt);
        }

        public long readLong() {
            return get(in::readLong);
        }

        public double readDouble() {
            return get(in::readDouble);
        }

        public boolean readBoolean() {
            // Any nonzero byte reads as true, which covers the 1 or 0 the writer stores.
            return readByte() != 0;
        }

        public byte[] readByteArray() {
            return get(() -> {
                int length = in.readInt();
                // Any negative length reads as null, not only -1.
                if (length < 0) {
                    return null;
                }
                byte[] v = new byte[length];
                // If fewer than length bytes remain, readFully throws EOFException, which get
                // wraps.
                in.readFully(v);
                return v;
            });
        }

        public String readString() {
            byte[] v = readByteArray();
            return v == null ? null : new String(v, Config.UTF_8);
        }

        public Date readDate() {
            return new Date(readLong());
        }

        public JsonObject readJsonObject() {
            String json = readString();
            return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
        }

        public Cuid readCuid() {
            return new Cuid(readByteArray());
        }

        public Dtuid readDtuid() {
            return new Dtuid(readByteArray());
        }

        /**
         * Must match the order the serializer writes a Timestamp in: lamport as a long, client
         * number as an int, epoch as a short, 14 bytes in all.
         */
        public Timestamp readTimestamp() {
            long lamport = readLong();
            int clientNum = readInt();
            short epoch = readShort();
            return new Timestamp(lamport, clientNum, epoch);
        }

        public Ace readAce() {
            byte code = readByte();
            // The permission code comes before the timestamp, the same order the serializer writes
            // an Ace in.
            return new Ace(FullPermission.fromCode(code), readTimestamp());
        }

        public Ace readPublicAce() {
            byte code = readByte();
            // Same layout as readAce, but the code is read as a PublicPermission.
            return new Ace(PublicPermission.fromCode(code), readTimestamp());
        }
    }

    public static class DeserializerBuilder {
        /**
         * Every call gives a new, independent reader over the bytes.
         */
        public static Deserializer getDefault(byte[] bytes) {
            return new Deserializer(bytes);
        }
    }
}

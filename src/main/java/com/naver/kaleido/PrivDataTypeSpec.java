/*
 * Describes which classes a data type holds and how large it is, and encodes that description to
 * bytes and back by class name. equals compares the exact classes, while equivalent only checks
 * that each class is stored the same way, by its FullGenericType kind. The constructors leave
 * unused parts null or 0: the one-class form sets only valueClass, the two-class form sets key and
 * value, and the class-and-size form stores the element class as valueClass.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivGenericType.FullGenericType;
import com.naver.kaleido.PrivSerializer.Serializer;

/**
 * Key class, value class and size of a typed data type.
 */
class PrivDataTypeSpec {

    public static class FullDataTypeSpec implements DataTypeSpec {
        private final Class<?> keyClass;
        private final Class<?> valueClass;
        private final int size;

        public FullDataTypeSpec() {
            this(null, null, 0);
        }

        public FullDataTypeSpec(Class<?> valueClass) {
            this(null, valueClass, 0);
        }

        public FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass) {
            this(keyClass, valueClass, 0);
        }

        public FullDataTypeSpec(Class<?> elemClass, int size) {
            this(null, elemClass, size);
        }

        private FullDataTypeSpec(Class<?> keyClass, Class<?> valueClass, int size) {
            this.keyClass = keyClass;
            this.valueClass = valueClass;
            this.size = size;
        }

        public Class<?> getKeyClass() {
            return keyClass;
        }

        public Class<?> getValueClass() {
            return valueClass;
        }

        int getSize() {
            return size;
        }

        /**
         * Not equal, but stored alike: same size and classes of the same generic kind, such as two
         * classes both kept as JSON.
         */
        public boolean equivalent(FullDataTypeSpec other) {
            // Example: specs holding ArrayList and HashMap, both with a null key and size 0, are
            // equivalent because both classes map to JSON, but they are not equal. Two null
            // classes both map to NULL, so they match each other.
            return other != null && size == other.size
                    && kind(keyClass) == kind(other.keyClass) && kind(valueClass) == kind(other.valueClass);
        }

        private static FullGenericType kind(Class<?> c) {
            return c == null ? FullGenericType.NULL : FullGenericType.fromClass(c);
        }

        /**
         * Writes the key class name, then the value class name, then the size, with a null name
         * written as length -1. fromBytes reads in this same order, so any change here must be
         * made in both places.
         */
        public byte[] toBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(keyClass == null ? null : keyClass.getName());
            s.write(valueClass == null ? null : valueClass.getName());
            s.write(size);
            return s.finish();
        }

        public static FullDataTypeSpec fromBytes(byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            Class<?> keyClass = classOf(d.readString());
            Class<?> valueClass = classOf(d.readString());
            return new FullDataTypeSpec(keyClass, valueClass, d.readInt());
        }

        private static Class<?> classOf(String name) {
            if (name == null) {
                return null;
            }
            try {
                // Passing false loads the class without running its static initializers, using the
                // current thread's context class loader. If that loader cannot find the name, the
                // ClassNotFoundException is wrapped in an unchecked runtime exception.
                return Class.forName(name, false, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e) {
                throw new KaleidoRuntimeException(e);
            }
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FullDataTypeSpec)) {
                return false;
            }
            FullDataTypeSpec other = (FullDataTypeSpec) o;
            // Classes are compared by identity. hashCode mixes the same three fields, so equal
            // specs always hash alike.
            return size == other.size && keyClass == other.keyClass && valueClass == other.valueClass;
        }

        @Override
        public int hashCode() {
            return (31 * (keyClass == null ? 0 : keyClass.hashCode()) + (valueClass == null ? 0 : valueClass.hashCode())) * 31 + size;
        }

        /**
         * For example "<String,Integer>", "<Long>[10]", or "" when nothing is held.
         */
        @Override
        public String toString() {
            // A spec with no value class prints as "" even when a key class or a size is set.
            if (valueClass == null) {
                return "";
            }
            String classes = (keyClass == null ? "" : keyClass.getSimpleName() + ",") + valueClass.getSimpleName();
            return "<" + classes + ">" + (size > 0 ? "[" + size + "]" : "");
        }
    }
}

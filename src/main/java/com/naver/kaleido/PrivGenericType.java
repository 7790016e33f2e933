/*
 * Sorts a Java class into the kind used to store and encode its values, and gives each kind a
 * one-byte code from 0 to 9. fromClass first tests a few exact classes, then tests broader
 * families.
 */
package com.naver.kaleido;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * How a value of a class is stored and encoded.
 */
class PrivGenericType {

    public enum FullGenericType {
        NULL(0), BOOLEAN(1), INTEGER(2), LONG(3), DOUBLE(4), STRING(5), BYTES(6), DATE(7), OBJECT(8), JSON(9);

        final byte code;

        FullGenericType(int code) {
            this.code = (byte) code;
        }

        /**
         * JSON objects, collections and maps are JSON; classes without a kind of their own are
         * OBJECT.
         */
        static FullGenericType fromClass(Class<?> c) {
            if (c == Boolean.class) return BOOLEAN;
            if (c == Integer.class) return INTEGER;
            if (c == Long.class) return LONG;
            if (c == Double.class) return DOUBLE;
            if (c == String.class) return STRING;
            if (c == byte[].class) return BYTES;
            // The checks above match exact classes only. From here on, subclasses and
            // implementations also count: java.sql.Timestamp is DATE, and ArrayList is JSON.
            if (Date.class.isAssignableFrom(c)) return DATE;
            if (JsonObject.class == c || Collection.class.isAssignableFrom(c) || Map.class.isAssignableFrom(c)) {
                return JSON;
            }
            return OBJECT;
        }

        static FullGenericType fromCode(byte code) {
            for (FullGenericType t : values()) {
                if (t.code == code) {
                    return t;
                }
            }
            // An unknown code throws here instead of returning null.
            throw new KaleidoRuntimeException("Unknown generic type code " + code);
        }
    }
}

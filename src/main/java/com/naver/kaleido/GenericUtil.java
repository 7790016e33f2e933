/*
 * Checks which value classes are allowed and converts values between caller and stored form, using
 * the shared Gson and JsonParser below for JSON-like values. forStore copies values on the way in,
 * forReturn copies them on the way out, and forPrint builds a readable form. encode and decode
 * write and read a one-byte type code followed by the payload, so both must keep the same per-type
 * order. getSizeInByte estimates the stored size of a value per type.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

class GenericUtil {
    /**
     * Boxed types rejected for both values and hash keys; Integer, Long, Double and String pass.
     */
    private static final HashSet<Class<?>> inhibit = new HashSet<>(Arrays.asList(new Class<?>[]{
            Short.class, Character.class, Float.class, Byte.class
    }));
    /**
     * Shared static instances used by every conversion here; Gson itself can be shared across
     * threads.
     */
    static Gson gson = new Gson();
    static JsonParser parser = new JsonParser();

    /**
     * Key classes are stricter than value classes: any array, including byte[], is rejected, as
     * are Boolean and classes that fromClass maps to JSON. The value o only adds detail to the
     * exception message and may be null.
     */
    public static void checkPermitableKeyClass(Object o, Class<?> oClass) {
        if(oClass.isArray())
            throw new KaleidoRuntimeException("no array type class is allowed : " + oClass + ((o == null)?"":" (" + o + ")"));
        else if (inhibit.contains(oClass) ||
                Boolean.class == oClass ||
                PrivGenericType.FullGenericType.fromClass(oClass) == PrivGenericType.FullGenericType.JSON)
            throw new KaleidoRuntimeException("Integer, Long, Double, String, Byte[], Date class types are only allowed for the hash key : " + oClass + ((o == null)?"":"("+o+")"));
    }

    /**
     * Arrays pass only when the class is exactly byte[]; any other array class, or a class in the
     * inhibit set, throws.
     */
    public static void checkPermitableClass(Object o, Class<?> oClass) {
        if(oClass.isArray()) {
            if (oClass != byte[].class)
                throw new KaleidoRuntimeException("Except byte[], no array type class is allowed : " + oClass + ((o == null) ? "" : " (" + o + ")"));
        } else if(inhibit.contains(oClass))
            throw new KaleidoRuntimeException("Short, Character, Float, and Byte class types are not allowed : " + oClass + ((o == null)?"":"("+o+")"));
    }

    /**
     * Returns a copy for mutable types (byte[], Date) so later changes by the caller do not reach
     * the stored value. OBJECT and JSON values are serialized with Gson and parsed back into a
     * JsonObject, so getAsJsonObject throws if a value serializes to something other than a JSON
     * object.
     */
    static Object forStore(Object v) {
        if(v == null)
            return null;
        checkPermitableClass(v, v.getClass());
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());
        Object vRet = null;
        switch(type) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case DOUBLE:
            case STRING:
                vRet = v;
                break;
            case BYTES:
                byte[] bytes = (byte[]) v;
                vRet = bytes.clone();
                break;
            case DATE:
                Date date = (Date) v;
                vRet = date.clone();
                break;
            case OBJECT:
            case JSON:
                vRet = parser.parse(gson.toJson(v)).getAsJsonObject();
                break;
        }
        return vRet;
    }
    /**
     * Non-null results are meant for display only. Byte arrays become a size label plus a
     * sanitized, shortened text; a Long gets an "L" suffix; a JsonObject becomes a Map whose
     * values are formatted recursively; any other value goes through forReturn.
     */
    static Object forPrint(Object v, Class<?> clazz) {
        if(v == null)
            return null;
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());
        if(type == PrivGenericType.FullGenericType.BYTES) {
            byte[] bytes = (byte[]) v;
            String output = new String(bytes, Config.UTF_8);
            // Each character outside the allowed class becomes '?', so control bytes and invalid
            // UTF-8 cannot garble the output.
            output = output.replaceAll("[^\uac00-\ud7a3xfe0-9a-zA-Z]", "?");
            // keep only the first and last 64 characters of long binaries
            if(output.length() > 64 + 1 + 64)
                output = output.substring(0,64) + " ... " + output.substring(output.length() - 64, output.length());
            return PrivTransform.Transform.humanReadableByteCount(bytes.length, false)+" binary["+output+"]";
        }
        if(type == PrivGenericType.FullGenericType.LONG) {
            return ((Long)v).longValue() + "L";
        }
        if(type == PrivGenericType.FullGenericType.JSON
                && v instanceof JsonObject) {
            JsonObject json = (JsonObject) v;
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                JsonElement je = e.getValue();
                if (je instanceof JsonArray) {
                    JsonArray ja = (JsonArray) je;
                    // Arrays with more than 64 elements are replaced in this same JsonObject by a
                    // size label, so large arrays are not printed in full.
                    if (ja.size() > 64)
                        json.addProperty(e.getKey(), PrivTransform.Transform.humanReadableByteCount(ja.size(), false) + " array");
                }
            }
            Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
            Map<String, Object> ret = gson.fromJson(json, mapType);
            for(String key : ret.keySet()) {
                Object value = ret.get(key);
                // Each non-null value is formatted again, so nested objects and Long values get
                // the same treatment as top-level ones.
                if(value != null)
                    ret.put(key, forPrint(value, value.getClass()));
                else
                    ret.put(key, null);
            }
            return ret;
        }
        return forReturn(v, clazz);
    }

    /**
     * Gives callers their own copy of byte[] and Date values so they cannot change the stored
     * object. Types with no case here fall through to the final null.
     */
    static <V> V forReturn(Object v, Class<V> clazz) {
        if(v == null)
            return null;
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());
        switch(type) {
            case BOOLEAN:
            case INTEGER:
            case LONG:
            case DOUBLE:
            case STRING:
                return (V) v;
            case BYTES:
                byte[] bytes = (byte[]) v;
                return (V) bytes.clone();
            case DATE:
                Date date = (Date) v;
                return (V) date.clone();
            case JSON:
                V vObj;
                try {
                    // If the requested class is Object, the JSON is re-parsed from its text into a
                    // new JsonObject; Collection or Map values are returned as they are. Any other
                    // class is filled in by Gson, and any failure becomes a
                    // KaleidoRuntimeException.
                    if(clazz == Object.class) {
                        vObj = (V) gson.fromJson(v.toString(), JsonObject.class);
                    } else if(v instanceof Collection || v instanceof Map) {
                        vObj = (V) v;
                    } else {
                        vObj = gson.fromJson(v.toString(), clazz);
                    }
                } catch (Exception e) {
                    throw new KaleidoRuntimeException("Not compatible class");
                }
                return vObj;
        }
        return null;
    }

    /**
     * Null counts as 0. Fixed sizes are 1 for Boolean, 4 for Integer, and 8 for Long, Date and
     * Double; strings count UTF-8 bytes, so "가" counts 3. OBJECT counts the length of its Gson
     * JSON text and JSON the length of its toString text.
     */
    static int getSizeInByte(Object v) {
        if(v == null) {
            return 0;
        }
        checkPermitableClass(v, v.getClass());
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());
        switch(type) {
            case BOOLEAN:
                return 1;
            case INTEGER:
                return 4;
            case LONG:
            case DATE:
                return 8;
            case DOUBLE:
                return 8;
            case STRING:
                return ((String)v).getBytes(Config.UTF_8).length;
            case BYTES:
                return ((byte[]) v).length;
            case OBJECT:
                return gson.toJson(v).getBytes(Config.UTF_8).length;
            case JSON:
                return v.toString().getBytes(Config.UTF_8).length;
        }
        return 0;
    }

    /**
     * Writes the type code first, then the payload; null writes only the NULL code.
     */
    public static void encode(PrivSerializer.Serializer s, Object v) {
        if(v == null) {
            s.write(PrivGenericType.FullGenericType.NULL.code);
            return;
        }
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromClass(v.getClass());
        s.write(type.code);
        switch(type) {
            case BOOLEAN:
                s.write((Boolean)v);
                break;
            case INTEGER:
                s.write(((Integer)v).intValue());
                break;
            case LONG:
                s.write(((Long)v).longValue());
                break;
            case DOUBLE:
                s.write(((Double)v).doubleValue());
                break;
            case STRING:
                s.write((String)v);
                break;
            case BYTES:
                s.write((byte[]) v);
                break;
            case DATE:
                s.write((Date) v);
                break;
            case JSON:
                s.write((JsonObject) v);
                break;
        }
    }
    /**
     * Reads the code written by encode and then the matching payload; a NULL code, or a code
     * without a case here, returns null.
     */
    public static Object decode(PrivDeserializer.Deserializer d) {
        PrivGenericType.FullGenericType type = PrivGenericType.FullGenericType.fromCode(d.readByte());
        switch(type) {
            case BOOLEAN:
                return d.readBoolean();
            case INTEGER:
                return d.readInt();
            case LONG:
                return d.readLong();
            case DOUBLE:
                return d.readDouble();
            case STRING:
                return d.readString();
            case BYTES:
                return d.readByteArray();
            case DATE:
                return d.readDate();
            case JSON:
                return d.readJsonObject();
            case NULL:
                return null;
        }
        return null;
    }
}

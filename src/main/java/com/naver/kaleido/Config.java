/*
 * Holds SDK-wide settings as static fields and moves them to and from JSON by reflection. load
 * parses a JSON object, and setClass walks a class's superclasses first, then its non-enum nested
 * classes matched by simple name, then its fields matched by field name, assigning each value it
 * finds through setField. dump goes the other way: writeClass emits one JSON object per nested
 * class holding that class's non-final fields and its own nested classes. Config.Kaleido is the
 * nested section that holds the runtime settings the rest of the SDK reads through static getters.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Config {

    public static final String MAX_PULL_SIZE = "MaxPullSize";
    public static final Charset UTF_8 = Charset.forName("UTF-8");
    static final Logger log = LoggerFactory.getLogger(Config.class);
    private static final Integer ProtocolVersion = 1;
    private static final String Library = "java";
    private static final String SdkVersion = "1.4.8";
    private static final Integer FeatureVersion = 1;
    private static final Integer MaxDataKeyLength = 256;
    private static final Integer MaxArraySize = 1024;
    /**
     * Not final, so a loaded configuration with an AllowedEpoch key can replace it;
     * getAllowedEpoch(int) depends on it.
     */
    private static Integer AllowedEpoch = 4;
    private static String PlatformId = "kaleido-java";

    Config() {

    }

    public static Integer getProtocolVersion() {
        return ProtocolVersion;
    }

    public static String getLibrary() {
        return Library;
    }

    public static String getSdkVersion() {
        return SdkVersion;
    }

    public static Integer getFeatureVersion() {
        return FeatureVersion;
    }

    public static Integer getMaxDataKeyLength() {
        return MaxDataKeyLength;
    }

    public static Integer getMaxArraySize() {
        return MaxArraySize;
    }

    public static Integer getAllowedEpoch() {
        return AllowedEpoch;
    }

    /**
     * Gives the lowest epoch in a run of AllowedEpoch consecutive epochs ending at currentEpoch:
     * with 4 and current 10 the result is 7, covering 7 through 10.
     */
    public static Integer getAllowedEpoch(int currentEpoch) {
        return currentEpoch - Config.AllowedEpoch + 1;
    }

    public static String getPlatformId() {
        return PlatformId;
    }

    public static void setPlatformId(String platformId) {
        PlatformId = platformId;
    }

    /**
     * Assigns one static field from JSON according to its declared type; cf is only the instance
     * argument of Field.set, which reflection ignores for static fields. A missing or JSON-null
     * value clears the field. Any type not listed must have a static set<FieldName>(JsonElement)
     * method on the class; if that lookup or call fails, the error becomes an
     * IllegalArgumentException naming the class and field.
     */
    private static void setField(Class cf, Field f, JsonElement jsonE) throws IllegalAccessException {

        // Accessibility is remembered here so it can be put back after the value is written.
        boolean acc = f.isAccessible();
        f.setAccessible(true);

        Class type = f.getType();

        if (jsonE == null || jsonE.isJsonNull()) {
            f.set(cf, null);
        } else if (type.equals(String.class)) {
            f.set(cf, jsonE.getAsString());
        } else if (type.equals(String[].class)) {
            String[] strings = new String[jsonE.getAsJsonArray().size()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = jsonE.getAsJsonArray().get(i).getAsString();
            }
            f.set(cf, strings);
        } else if (type.equals(Integer.class)) {
            f.set(cf, jsonE.getAsInt());
        } else if (type.equals(Boolean.class)) {
            f.set(cf, jsonE.getAsBoolean());
        } else if (type.equals(JsonObject.class)) {
            f.set(cf, jsonE.getAsJsonObject());
        } else if (type.equals(EnvironmentInformation.class)) {
            try {
                f.set(cf, (new Gson()).fromJson(jsonE.getAsJsonObject(), EnvironmentInformation.class));
            } catch (JsonSyntaxException e) {
                throw new KaleidoRuntimeException("EnvironmentInfo is malformed. " + e);
            }
        } else {
            try {
                Method m = cf.getDeclaredMethod("set" + f.getName(), JsonElement.class);
                m.invoke(null, jsonE);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unsupported configurable type: " + cf.getName() +
                        ", " + f.getName());
            }
        }

        f.setAccessible(acc);
    }

    /**
     * Recursion stops when targetClass or conf is null, which happens past the top of the
     * superclass chain or for a nested section absent from the JSON when mandatory is false. With
     * mandatory true, any nested class or field lacking a matching key raises
     * IllegalAccessException, while JSON keys that match nothing are ignored.
     */
    protected static void setClass(Class targetClass, JsonObject conf, boolean mandatory) throws IllegalAccessException {

        if (targetClass == null || conf == null) {
            return;
        }

        setClass(targetClass.getSuperclass(), conf, mandatory);

        for (Class c : targetClass.getDeclaredClasses()) {
            if (c.isEnum()) {
                continue;
            }
            JsonElement e = conf.get(c.getSimpleName());
            if (e == null && mandatory) {
                throw new IllegalAccessException("Could not found KEY: " + targetClass.getSimpleName() + "." +
                        c.getSimpleName());
            }
            // A present section must be a JSON object, since any other JSON kind fails this cast
            // with ClassCastException.
            setClass(c, (JsonObject) e, mandatory);
        }

        for (Field f : targetClass.getDeclaredFields()) {

            JsonElement e = conf.get(f.getName());
            if (e != null) {
                setField(targetClass, f, e);
            } else {
                if (mandatory)
                    throw new IllegalAccessException("Could not found KEY: " + targetClass.getSimpleName() + "." +
                            f.getName());
            }
        }
    }

    /**
     * A null path is a no-op. The path is first tried as a URL; if opening it throws an
     * IOException, including a malformed URL, it is looked up as a classpath resource relative to
     * c instead.
     */
    public static void load(Class c, String path) {

        if (path == null) {
            return;
        }

        InputStream in = null;

        try {
            in = (new URL(path)).openStream();
        } catch (IOException ignored) {
            in = c.getResourceAsStream(path);
        }

        if (in == null) {
            log.error("[KALEIDO] Could not loaded '{}' resource.", path);
            throw new IllegalArgumentException("Could not loaded a resource: " + path);
        }

        // try-with-resources closes the stream on every path, and checked failures are rethrown as
        // IllegalArgumentException carrying the path.
        try (InputStream opened = in) {
            load(c, opened);
        } catch (IllegalAccessException | IOException e) {
            throw new IllegalArgumentException("Could not be loadable: " + path, e);
        }
    }

    public static void load(Class c, InputStream in) throws UnsupportedEncodingException, IllegalAccessException {

        if (in == null) {
            return;
        }

        // The document is read as UTF-8 and its top level must be a JSON object; non-mandatory
        // mode means absent keys keep their current values.
        JsonObject configure = (JsonObject) (new JsonParser()).parse(new InputStreamReader(in, "UTF-8"));
        setClass(c, configure, false);
    }

    /**
     * Only nested classes become output, never ref's own fields, so dumping Config yields a
     * Kaleido section but no AllowedEpoch or PlatformId. Superclass sections are written before
     * the class's own.
     */
    private static void writeClass(JsonWriter jwriter, Class ref) throws IOException {

        if (ref == null || jwriter == null) {
            return;
        }
        writeClass(jwriter, ref.getSuperclass());

        for (Class cf : ref.getDeclaredClasses()) {
            if (cf.isEnum()) {
                continue;
            }
            jwriter.name(cf.getSimpleName());
            jwriter.beginObject();
            for (Field f : cf.getDeclaredFields()) {
                boolean acc = f.isAccessible();
                f.setAccessible(true);
                // Final fields are left out, so MinPullOperationSize and MaxPullOperationSize in
                // Kaleido never appear in a dump.
                if ((f.getModifiers() & Modifier.FINAL) == Modifier.FINAL) {
                    continue;
                }
                try {
                    jwriter.name(f.getName());
                    if (f.getType().equals(String.class)) {
                        jwriter.value((String) f.get(cf));
                    } else if (f.getType().equals(String[].class)) {
                        jwriter.beginArray();
                        for (String val : (String[]) f.get(cf)) {
                            jwriter.value(val);
                        }
                        jwriter.endArray();
                    } else if (f.getType().equals(Integer.class)) {
                        jwriter.value((Integer) f.get(cf));
                    } else if (f.getType().equals(Boolean.class)) {
                        jwriter.value(((Boolean) f.get(cf)).booleanValue());
                    } else if (f.getType().equals(JsonObject.class)) {
                        Streams.write((JsonObject) f.get(cf), jwriter);
                    } else if (f.getType().equals(int[].class)) {
                        jwriter.beginArray();
                        for (int val : (int[]) f.get(cf)) {
                            jwriter.value(val);
                        }
                        jwriter.endArray();
                    } else if (f.getType().equals(EnvironmentInformation.class)) {
                        // Written as a nested object, or null, as setField reads it back.
                        Streams.write((new Gson()).toJsonTree(f.get(cf)), jwriter);
                    } else {
                        // Other types are written as the string from a static get<FieldName>()
                        // method, the counterpart of the set<FieldName>(JsonElement) fallback in
                        // setField.
                        try {
                            Method m = cf.getDeclaredMethod("get" + f.getName());
                            jwriter.value(m.invoke(null).toString());
                        } catch (Exception e) {
                            log.error("Failed to parse configuration. ", e);
                            throw new IllegalArgumentException("Unsupported configurable type!. ");
                        }
                    }
                } catch (IllegalAccessException ignored) {
                }

                f.setAccessible(acc);
            }
            // Deeper nested classes are written inside the current section's object, before it is
            // closed.
            writeClass(jwriter, cf);
            jwriter.endObject();
        }
    }

    /**
     * Wraps every section in one outer object with two-space indent. The writer is flushed but not
     * closed, so the caller keeps ownership of it.
     */
    public static void dump(Class c, Writer writer) throws IOException {

        JsonWriter jwriter = new JsonWriter(writer);
        jwriter.setIndent("  ");
        jwriter.beginObject();
        writeClass(jwriter, c);
        jwriter.endObject();
        jwriter.flush();
    }

    /**
     * Runtime settings read across the SDK; every field is static, and the non-final ones can be
     * replaced by load or by the setters below.
     */
    public static class Kaleido {

        private static final Integer MinPullOperationSize = 5;
        private static final Integer MaxPullOperationSize = 10000;
        private static String Environment;
        private static EnvironmentInformation EnvironmentInfo;
        private static Integer Timeout = 10000;
        private static Boolean InMemoryStorage = false;
        private static Integer MaxLocalBuffer = 3000;
        private static Integer InitialRetrialDelay = 3000;
        private static Integer MaxRetrialDelay = 60000;
        private static String ApiGwConsumerId = "kaleido";
        /**
         * 10 * 1024 * 1024 = 10485760, the bound that CapacityLimitedDataType compares its byte
         * totals against.
         */
        private static Integer CapacityLimit = 10 * 1024 * 1024;
        /**
         * Evaluated once when the class initializes, from the processor count the JVM reports at
         * that moment.
         */
        private static Integer MaxExecutors = Runtime.getRuntime().availableProcessors();

        public static String getEnvironment() {
            return Environment;
        }

        public static void setEnvironment(String environment) {
            Environment = environment;
        }

        /**
         * Environment is matched case-insensitively: null or dev selects the dev info and real
         * selects the real info, so Real also works. Any other value needs EnvironmentInfo set,
         * e.g. staging with none set throws IllegalStateException.
         */
        public static EnvironmentInformation getEnvironmentInfo() {

            if (Environment == null || Environment.toLowerCase().equals("dev"))
                return EnvironmentInformation.getDevEnvInfo();

            if (Environment.toLowerCase().equals("real"))
                return EnvironmentInformation.getRealEnvInfo();

            if (EnvironmentInfo == null)
                throw new IllegalStateException("Build configuration is not properly set. " +
                        "Set 'Environment' field as either 'real' or 'dev'");

            // Only a custom EnvironmentInfo is validated here; the dev and real presets are
            // returned as they are.
            EnvironmentInfo.validateFields();
            return EnvironmentInfo;
        }

        public static void setEnvironmentInfo(EnvironmentInformation env) {
            Kaleido.EnvironmentInfo = env;
        }

        static String getRequestURL() {
            EnvironmentInformation env = Kaleido.getEnvironmentInfo();
            String url = env.getRequestPort() == 443
                    ? String.format("https://%s:%d", env.getRequestHost(), env.getRequestPort())
                    : String.format("http://%s:%d", env.getRequestHost(), env.getRequestPort());

            return url + env.getRequestAddressFormat();
        }

        static String getPushURL() {
            EnvironmentInformation env = Kaleido.getEnvironmentInfo();
            // Same rule as getRequestURL, but 443 selects wss and any other port ws.
            String url = env.getPushPort() == 443
                    ? String.format("wss://%s:%d", env.getPushHost(), env.getPushPort())
                    : String.format("ws://%s:%d", env.getPushHost(), env.getPushPort());

            return url + env.getPushAddressFormat();
        }

        public static int getMaxPullOperationSize() {
            return Kaleido.MaxPullOperationSize;
        }

        public static int getMinPullOperationSize() {
            return MinPullOperationSize;
        }

        static Integer getTimeout() {
            return Timeout;
        }

        public static void setTimeout(int timeout) {
            Kaleido.Timeout = timeout;
        }

        static Boolean getInMemoryStorage() {
            return InMemoryStorage;
        }

        public static void setInMemoryStorage(boolean inMemoryStorage) {
            InMemoryStorage = inMemoryStorage;
        }

        static Integer getMaxLocalBuffer() {
            return MaxLocalBuffer;
        }

        public static void setMaxLocalBuffer(int size) {
            MaxLocalBuffer = size;
        }

        static Integer getInitialRetrialDelay() {
            return InitialRetrialDelay;
        }

        static Integer getMaxRetrialDelay() {
            return MaxRetrialDelay;
        }

        public static String getApiGwConsumerId() {
            return ApiGwConsumerId;
        }

        public static void setApiGwConsumerId(String apiGwConsumerId) {
            Kaleido.ApiGwConsumerId = apiGwConsumerId;
        }

        public static Integer getCapacityLimit() {
            return Kaleido.CapacityLimit;
        }

        public static void setCapacityLimit(int capacity) {
            Kaleido.CapacityLimit = capacity;
        }

        public static Integer getMaxExecutors() {
            return Kaleido.MaxExecutors;
        }

        public static void setMaxExecutors(Integer maxExecutors) {
            Kaleido.MaxExecutors = maxExecutors;
        }

    }

}

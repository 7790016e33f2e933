/*
 * Defines the binary messages that the client and server exchange, each a subclass of Request that
 * pairs a body writer (toBodyBytes) with a static fromBytes reader that must consume fields in the
 * same order they are written. Request.toBytes places a 12-byte header (version, request number,
 * client number, body length) in front of the body. Request.decode reverses this: it reads the
 * header, rejects a protocol-version mismatch, and dispatches on the request number to the
 * matching fromBytes. Outgoing client requests expose an endpoint path through getPath. Push-pull
 * requests can be split per data type and their replies merged back with unite.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import okio.PubBase64;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PrivProtocol {
    static final Logger log = LoggerFactory.getLogger(PrivProtocol.class);

    public static abstract class Request {
        /**
         * Both values come from Config once, at class load, and are narrowed to a byte. Requests
         * built with the short constructors combine them into the header's version number.
         */
        public static final byte FEATURE_VERSION = Config.getFeatureVersion().byteValue();
        public static final byte PROTOCOL_VERSION = Config.getProtocolVersion().byteValue();

        /**
         * Request numbers are written as the second header field. SERVER_PING has no case in
         * decode, so decoding a header that carries it throws.
         */
        public static final short CLIENT_CREATE = 101;
        public static final short CLIENT_ACTIVATE = 102;
        public static final short CLIENT_INACTIVATE = 103;
        public static final short CLIENT_PUSHPULL = 301;
        public static final short SERVER_PUSHONLY = 401;
        public static final short SERVER_PING = 501;
        public static final short CLIENT_USER_QUERY = 601;
        public static final short SESSION_IO_URL_REQUEST = 701;

        /**
         * Each reply number is its request's number plus 1000, for example CLIENT_PUSHPULL 301 and
         * CLIENT_PUSHPULL_REPLY 1301.
         */
        public static final short CLIENT_CREATE_REPLY = 1101;
        public static final short CLIENT_ACTIVATE_REPLY = 1102;
        public static final short CLIENT_PUSHPULL_REPLY = 1301;
        public static final short CLIENT_USER_QUERY_REPLY = 1601;
        public static final short SESSION_IO_URL_REPLY = 1701;

        /**
         * Endpoint paths returned by getPath. Subclasses that return null from getProtocolPath
         * have no path.
         */
        public static final String PATH_CLIENT_CREATE = "clients/create";
        public static final String PATH_CLIENT_ACTIVATE = "clients/activate";
        public static final String PATH_CLIENT_INACTIVATE = "clients/inactivate";
        public static final String PATH_CLIENT_PUSHPULL = "clients/pushpull";
        public static final String PATH_CLIENT_USER_QUERY = "clients/query/user";
        public static final String PATH_SESSION_IO_URL_REQUEST = "session_io/url";

        /**
         * The header is created by the constructors and read by toBytes, toString and the
         * accessors. For decoded requests it is refreshed from the wire header in decode.
         */
        final RequestHeader header;

        /**
         * Combines the configured feature and protocol versions into one version number through
         * RequestHeader.createRequestVersion. Replies and server pushes instead use the
         * three-argument constructor.
         */
        protected Request(short requestNum, int clientNum) {
            this(RequestHeader.createRequestVersion(FEATURE_VERSION, PROTOCOL_VERSION), requestNum, clientNum);
        }

        /**
         * The last header argument is 0 for every locally built request. toString therefore omits
         * the byte size unless decode has supplied a header with a positive length.
         */
        protected Request(short versionNum, short requestNum, int clientNum) {
            header = new RequestHeader(versionNum, requestNum, clientNum, 0);
        }

        /**
         * Used for requests sent before a client number exists; ClientId.NOT_ASSIGNED is then
         * written as the client number.
         */
        protected Request(short requestNum) {
            this(requestNum, ClientId.NOT_ASSIGNED);
        }

        /**
         * Builds the concrete subclass from an already parsed header and its body bytes. The cast
         * to T is unchecked, so a caller that asks for the wrong subclass gets a
         * ClassCastException at its own assignment rather than here.
         */
        @SuppressWarnings("unchecked")
        public static <T extends Request> T decode(final RequestHeader header, final byte[] body) {
            Request request;
            // Only ClientCreate ignores the header's client number, because a create request is
            // sent before a number is assigned.
            switch (header.requestNum) {
                case CLIENT_CREATE:
                    request = ClientCreate.fromBytes(body);
                    break;
                case CLIENT_ACTIVATE:
                    request = ClientActivate.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_INACTIVATE:
                    request = ClientInactivate.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_PUSHPULL:
                    request = ClientPushPull.fromBytes(header.clientNum, body);
                    break;
                case SERVER_PUSHONLY:
                    request = ServerPushOnly.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_USER_QUERY:
                    request = ClientUserQuery.fromBytes(header.clientNum, body);
                    break;
                case SESSION_IO_URL_REQUEST:
                    request = SessionIOUrlRequest.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_CREATE_REPLY:
                    request = ClientCreateReply.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_ACTIVATE_REPLY:
                    request = ClientActivateReply.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_PUSHPULL_REPLY:
                    request = ClientPushPullReply.fromBytes(header.clientNum, body);
                    break;
                case CLIENT_USER_QUERY_REPLY:
                    request = ClientUserQueryReply.fromBytes(header.clientNum, body);
                    break;
                case SESSION_IO_URL_REPLY:
                    request = SessionIOUrlReply.fromBytes(header.clientNum, body);
                    break;
                // Unknown request numbers throw an unchecked exception. The byte-array decode
                // catches only IOException, so this exception propagates to its caller.
                default:
                    throw new KaleidoRuntimeException("Unrecognized request");
            }
            // Hands the decoded header to the new request through copy, because each constructor
            // has built its own header with a locally chosen version and a 0 length.
            request.header.copy(header);

            return (T) request;
        }

        /**
         * Returns null when the input is null, when the protocol version differs from this
         * decoder's, or when reading the header fails with an IOException.
         */
        public static <T extends Request> T decode(final byte[] encoded) {
            if (encoded == null) {
                return null;
            }
            try {
                // First 12 bytes consists of header
                RequestHeader header = RequestHeader.decode(encoded);
                // Only the protocol part of the version is compared; a different feature version
                // alone does not cause a rejection.
                if (header.getProtocolVersion() != PROTOCOL_VERSION) {
                    log.error("Version of request binary is not matched with decoder's: binary v{} vs. decoder v{}",
                            header.getProtocolVersion(), PROTOCOL_VERSION);
                    return null;
                }
                // Everything after the 12 header bytes is taken as the body; the length field in
                // the header is not used to bound it. For a 20-byte input, bytes 12 to 19 form an
                // 8-byte body.
                byte[] body = Arrays.copyOfRange(encoded, 12, encoded.length);
                return decode(header, body);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        public short getRequestNum() {
            return header.requestNum;
        }

        public int getClientNum() {
            return header.clientNum;
        }

        public short getVersionNum() {
            return header.versionNum;
        }

        public byte getFeatureVersion() {
            return header.getFeatureVersion();
        }

        public byte getProtocolVersion() {
            return header.getProtocolVersion();
        }

        /**
         * Subclasses write only their own fields here. The header and length prefix are added by
         * toBytes.
         */
        protected abstract byte[] toBodyBytes();

        /**
         * Encodes the message as a 12-byte big-endian header (DataOutputStream order) followed by
         * the body. For example, an 8-byte body yields 20 bytes in total, the form Request.decode
         * expects.
         */
        public byte[] toBytes() {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            try {
                // The body is built first so that its length is known before the header's length
                // field is written.
                byte[] body = toBodyBytes();
                out.writeShort(header.versionNum);
                out.writeShort(header.requestNum);
                out.writeInt(header.clientNum);
                out.writeInt(body.length);
                out.write(body);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return baos.toByteArray();
        }

        /**
         * Lists the concrete class's instance fields by reflection. For a ClientActivateReply with
         * client 5 and code 1 built locally, this gives [C5-ClientActivateReply(1102) {"code":1
         * }].
         */
        @Override
        public String toString() {
            String protocolName = this.getClass().getSimpleName();
            // getDeclaredFields returns only fields declared on the concrete subclass, so the
            // inherited header is not listed field by field.
            Field[] fields = this.getClass().getDeclaredFields();
            StringBuilder builder = new StringBuilder();

            long client = header.clientNum;
            // A positive length appears only on decoded requests; 12 is added for the header. A
            // 8-byte body shows as (1102:20bytes).
            if (header.requestLen > 0) {
                builder.append(String.format("[C%d-%s(%d:%dbytes) {", client, protocolName, header.requestNum, header
                        .requestLen + 12));
            } else {
                builder.append(String.format("[C%d-%s(%d) {", client, protocolName, header.requestNum));
            }

            Object value;
            String name;
            for (Field field : fields) {
                // Skipping statics keeps constants such as deviceInfo and the CODES values out of
                // the output.
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Needed so that private fields, such as those of SessionIOUrlReply, can be read.
                field.setAccessible(true);
                name = field.getName();
                value = null;
                try {
                    value = field.get(this);
                } catch (IllegalAccessException e) {
                    throw new KaleidoRuntimeException("Failed to parse request");
                }
                // Lists are shown with their size in the name, for example
                // "opQueuePacks[2]":[...].
                if (value instanceof List) {
                    builder.append(String.format("\"%s[%d]\":%s, ", name, ((List<?>)value).size(), value));
                } else {
                    builder.append(String.format("\"%s\":%s, ", name, value));
                }
            }
            // Removes the separator after the last field. A class with no instance fields, such as
            // ClientInactivate, prints { }].
            if (builder.toString().endsWith(", ")) {
                builder = builder.delete(builder.length() - 2, builder.length());
            }
            builder.append(" }]");
            return builder.toString();
        }

        /**
         * Returns the endpoint for outgoing requests. Most reply and server-push classes return
         * null here.
         */
        public String getPath() {
            return getProtocolPath();
        }

        protected abstract String getProtocolPath();

    }

    /**
     * HTTP status codes used by the protocol. ERR_INVALID_CLIENT_NUM and ERR_USER_NOT_FOUND share
     * 404, so the status alone does not tell them apart.
     */
    public static final class HTTP_CODES {
        public static final int OK = 200;
        public static final int ERR_BAD_REQUEST = 400;
        public static final int ERR_INVALID_AUTHENTICATION = 401;
        public static final int ERR_FORBIDDEN = 403;
        public static final int ERR_INVALID_SERVICE_ID_OR_KEY = 499;
        public static final int ERR_INVALID_CLIENT_NUM = 404;
        public static final int ERR_USER_NOT_FOUND = 404;
        public static final int ERR_NOT_ACCEPTABLE = 406;
        public static final int ERR_INTERNAL_SERVER = 500;
    }

    /**
     * First request a client sends. The body is cuid, sync type and a system-info string, and the
     * header carries ClientId.NOT_ASSIGNED as the client number.
     */
    public final static class ClientCreate extends Request {
        public final Cuid cuid;
        public final byte syncType;
        public final String sysInfo;
        /**
         * JVM system property names whose values are copied into the system-info JSON.
         */
        private final static String[] deviceInfo = {
                "os.name",
                "os.version",
                "os.arch",
                "user.country",
                "user.language",
                "java.version"
        };

        public ClientCreate(Cuid cuid, byte syncType, String sysInfo) {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            this.sysInfo = sysInfo;
        }

        /**
         * Builds sysInfo as a JSON string from the JVM properties plus the library name, SDK
         * version, protocol version and the class recorded by KaleidoManager as initialized.
         */
        public ClientCreate(Cuid cuid, byte syncType) {
            super(CLIENT_CREATE);
            this.cuid = cuid;
            this.syncType = syncType;
            String libraryKey = "kaleido_library";
            String versionKey = "kaleido_library_version";
            String protocolKey = "kaleido_protocol_version";
            String initClass = "java_init_class";

            JsonObject json = new JsonObject();
            for (String key : deviceInfo) {
                // Dots become underscores in the JSON keys, so "os.name" is stored under
                // "os_name".
                json.addProperty(key.replace(".", "_"), System.getProperty(key));
            }
            json.addProperty(libraryKey, Config.getLibrary());
            json.addProperty(versionKey, Config.getSdkVersion());
            json.addProperty(protocolKey, Config.getProtocolVersion());
            json.addProperty(initClass, KaleidoManager.getInitializedClassName());
            this.sysInfo = json.toString();
        }

        /**
         * Java evaluates arguments left to right, so the cuid, byte and string are read in the
         * same order toBodyBytes writes them.
         */
        static ClientCreate fromBytes(final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            return new ClientCreate(d.readCuid(), d.readByte(), d.readString());
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(sysInfo);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_CREATE;
        }
    }

    /**
     * Server answer to ClientCreate. The body is a status code, a creation time and the owner.
     */
    public final static class ClientCreateReply extends Request {
        public static class CODES {
            public static final byte OK = 1;
            public static final byte ERR_INVALID_SYNCAGENT = -101;
            public static final byte ERR_NOT_MATCHED_AUTHENTICATION = -102;
        }

        public final byte code;
        public final long createTime;
        public final Dtuid owner;

        public ClientCreateReply(int clientNum, byte code, long createTime, Dtuid owner) {
            super(Request.PROTOCOL_VERSION, CLIENT_CREATE_REPLY, clientNum);
            this.code = code;
            this.createTime = createTime;
            this.owner = owner;
        }

        /**
         * The owner is optional on read. A body that ends after the creation time decodes with a
         * null owner.
         */
        static ClientCreateReply fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            byte code = d.readByte();
            long cTime = d.readLong();
            Dtuid owner = null;
            if (d.hasMore()) {
                owner = d.readDtuid();
            }
            return new ClientCreateReply(clientNum, code, cTime, owner);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(code);
            s.write(createTime);
            // The owner slot is always written, with Dtuid.nullOne standing in for null. A reply
            // encoded here therefore decodes with that value rather than null.
            if (owner != null) {
                s.write(owner);
            } else {
                s.write(Dtuid.nullOne);
            }
            return s.finish();
        }

        /**
         * Unlike ClientActivateReply, this reply has no endpoint path.
         */
        @Override
        protected String getProtocolPath() {
            return null;
        }
    }

    /**
     * Reactivates an existing client number. The body is cuid, sync type and owner, all read back
     * unconditionally in that order.
     */
    public final static class ClientActivate extends Request {
        public final Cuid cuid;
        public final byte syncType;
        public final Dtuid owner;

        public ClientActivate(final int clientNum, Cuid cuid, byte syncType, Dtuid owner) {
            super(CLIENT_ACTIVATE, clientNum);
            this.cuid = cuid;
            this.syncType = syncType;
            this.owner = owner;
        }

        static ClientActivate fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            Cuid cuid = d.readCuid();
            byte syncType = d.readByte();
            Dtuid owner = d.readDtuid();
            return new ClientActivate(clientNum, cuid, syncType, owner);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(cuid);
            s.write(syncType);
            s.write(owner);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_ACTIVATE;
        }
    }

    /**
     * Server answer to ClientActivate, carrying only a one-byte status taken from CODES.
     */
    public final static class ClientActivateReply extends Request {
        public static final class CODES {
            public static final byte OK = 1;
            public static final byte ERR_INVALID_SYNCAGENT = -1;
            public static final byte ERR_INVALID_CUID = -2;
            public static final byte ERR_NOT_MATCHED_CUID = -3;
            public static final byte ERR_NOT_MATCHED_OWNER = -4;
        }

        public final byte code;

        public ClientActivateReply(final int clientNum, byte code) {
            super(Request.PROTOCOL_VERSION, CLIENT_ACTIVATE_REPLY, clientNum);
            this.code = code;
        }

        static ClientActivateReply fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            return new ClientActivateReply(clientNum, d.readByte());
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(code);
            return s.finish();
        }

        /**
         * Returns the same path as ClientActivate, whereas the other reply classes return null.
         */
        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_ACTIVATE;
        }
    }


    /**
     * Carries no body fields; the header's client number alone identifies what to inactivate.
     */
    public final static class ClientInactivate extends Request {
        public ClientInactivate(final int clientNum) {
            super(CLIENT_INACTIVATE, clientNum);
        }

        /**
         * The body bytes are ignored because toBodyBytes writes no fields.
         */
        static ClientInactivate fromBytes(final int clientNum, final byte[] bytes) {
            return new ClientInactivate(clientNum);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_INACTIVATE;
        }
    }

    /**
     * Pushes local operations and pulls remote ones. There is one OpQueuePack per data type, and
     * pushPullId identifies the exchange.
     */
    public final static class ClientPushPull extends Request {
        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        public ClientPushPull(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks) {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Wraps a single pack in a new mutable list. separateRequests uses this form to build one
         * request per data type.
         */
        public ClientPushPull(int clientNum, int pushPullId, OpQueuePack opqp) {
            super(CLIENT_PUSHPULL, clientNum);
            this.pushPullId = pushPullId;
            opQueuePacks = new ArrayList<>();
            opQueuePacks.add(opqp);
        }

        /**
         * Body layout: pushPullId int, pack count int, then each pack as a byte array that is
         * parsed by OpQueuePack.fromBytes. The order must match toBodyBytes.
         */
        static ClientPushPull fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            int pushPullNum = d.readInt();

            int size = d.readInt();
            List<OpQueuePack> opQueuePacks = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                OpQueuePack opQueuePack = OpQueuePack.fromBytes(d.readByteArray());
                opQueuePacks.add(opQueuePack);
            }
            return new ClientPushPull(clientNum, pushPullNum, opQueuePacks);
        }

        /**
         * True when any pack has queued operations or a create or delete bit set. A request that
         * only pulls, or one with no packs, returns false.
         */
        public boolean requireLock() {
            for (OpQueuePack opqp : opQueuePacks) {
                if (opqp.getOpQueue().size() > 0 || opqp.hasCreateBit() || opqp.hasDeleteBit()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();

            s.write(pushPullId);

            s.write(opQueuePacks.size());
            for (OpQueuePack opqp : opQueuePacks) {
                s.write(opqp.toBytes());
            }
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_PUSHPULL;
        }

        /**
         * Keys each pack's checkpoint by its Dtuid. If two packs share a Dtuid, the later one in
         * the list replaces the earlier.
         */
        public Map<Dtuid, CheckPoint> getCheckPoints() {
            Map<Dtuid, CheckPoint> map = new HashMap<>();
            for (OpQueuePack opqp : opQueuePacks) {
                map.put(opqp.getDtuid(), opqp.getCheckPoint());
            }
            return map;
        }

        /**
         * Splits this request into one single-pack request per data type, keyed by the Dtuid's
         * string form, all with the same client number and pushPullId. Each new request gets a
         * fresh header, and a duplicate Dtuid keeps only the last pack.
         */
        public Map<String, ClientPushPull> separateRequests() {
            Map<String, ClientPushPull> map = new HashMap<>();
            ClientPushPull cpp;
            for (OpQueuePack pack : opQueuePacks) {
                cpp = new ClientPushPull(this.getClientNum(), this.pushPullId, pack);
                map.put(pack.getDtuid().toString(), cpp);
            }
            return map;
        }
    }

    /**
     * Server answer to ClientPushPull. It uses the same body layout: pushPullId, pack count, then
     * each pack's bytes.
     */
    public final static class ClientPushPullReply extends Request {
        public final int pushPullId;
        public final List<OpQueuePack> opQueuePacks;

        public ClientPushPullReply(int clientNum, int pushPullId, List<OpQueuePack> opQueuePacks) {
            super(Request.PROTOCOL_VERSION, CLIENT_PUSHPULL_REPLY, clientNum);
            this.pushPullId = pushPullId;
            this.opQueuePacks = opQueuePacks;
        }

        /**
         * Single-pack form, used for one data type's reply before unite merges such replies.
         */
        public ClientPushPullReply(int clientNum, int pushPullId, final OpQueuePack opQueuePack) {
            this(clientNum, pushPullId, new ArrayList<OpQueuePack>() {{
                add(opQueuePack);
            }});
        }

        static ClientPushPullReply fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            int pushPullId = d.readInt();

            int size = d.readInt();
            List<OpQueuePack> packs = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                OpQueuePack opQueuePack = OpQueuePack.fromBytes(d.readByteArray());
                packs.add(opQueuePack);
            }

            return new ClientPushPullReply(clientNum, pushPullId, packs);
        }

        /**
         * Merges split replies into one by appending every pack in queue iteration order. The
         * supplied clientNum and pushPullId are used, not those of the parts. An empty queue gives
         * a reply with no packs, and the queue's weakly consistent iterator may miss replies added
         * during the loop.
         */
        public static ClientPushPullReply unite(ConcurrentLinkedQueue<ClientPushPullReply> replies, int clientNum,
                                                int pushPullId) {
            List<OpQueuePack> opQueuePacks = new ArrayList<>();
            for (ClientPushPullReply cppr : replies) {
                for (OpQueuePack pack : cppr.opQueuePacks) {
                    opQueuePacks.add(pack);
                }
            }
            return new ClientPushPullReply(clientNum, pushPullId, opQueuePacks);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();

            s.write(pushPullId);

            s.write(opQueuePacks.size());
            for (OpQueuePack pack : opQueuePacks) {
                s.write(pack.toBytes());
            }
            return s.finish();
        }

        /**
         * Replies are not sent to an endpoint, so no path is returned.
         */
        @Override
        protected String getProtocolPath() {
            return null;
        }

    }

    /**
     * Message sent from the server without a client request. Its body is a pack count followed by
     * each pack's bytes, with no pushPullId.
     */
    public final static class ServerPushOnly extends Request {
        /**
         * Despite its name, this field is a List of packs, one per data type.
         */
        public final List<OpQueuePack> opQueuePackMap;

        public ServerPushOnly(int clientNum) {
            super(Request.PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            opQueuePackMap = new ArrayList<>();
        }

        public ServerPushOnly(int clientNum, List<OpQueuePack> opQueuePacks) {
            super(Request.PROTOCOL_VERSION, SERVER_PUSHONLY, clientNum);
            opQueuePackMap = opQueuePacks;
        }

        /**
         * Reads the count, then that many byte-array-encoded packs, in the order toBodyBytes
         * writes them.
         */
        static ServerPushOnly fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            int size = d.readInt();
            List<OpQueuePack> packs = new ArrayList<>();
            for (int i = 0; i < size; i++) {
                OpQueuePack operationQueuePack = OpQueuePack.fromBytes(d.readByteArray());
                packs.add(operationQueuePack);
            }
            return new ServerPushOnly(clientNum, packs);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();

            s.write(opQueuePackMap.size());
            for (OpQueuePack pack : opQueuePackMap) {
                s.write(pack.toBytes());
            }
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }

        /**
         * Encodes the whole message, header included, as a standard Base64 string, so that it can
         * travel as text.
         */
        public String encodeBase64() {
            return Base64.encodeBase64String(this.toBytes());
        }

        /**
         * Returns raw bytes only; passing them to Request.decode rebuilds the message.
         */
        public static byte[] decodeBase64(final String encoded) {
            return PubBase64.decode(encoded);
        }
    }

    /**
     * Asks the server to resolve a user ID, optionally creating the user when none exists.
     */
    public final static class ClientUserQuery extends Request {
        public final String userId;
        public final boolean makeIfNotExist;

        public ClientUserQuery(int clientNum, String userId, boolean makeIfNotExist) {
            super(CLIENT_USER_QUERY, clientNum);
            this.userId = userId;
            this.makeIfNotExist = makeIfNotExist;
        }

        static ClientUserQuery fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            String userId = d.readString();
            // The flag is optional on read and defaults to false when the body ends after the user
            // ID. toBodyBytes always writes it.
            boolean makeIfNotExist = d.hasMore() ? d.readBoolean() : false;
            return new ClientUserQuery(clientNum, userId, makeIfNotExist);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(userId);
            s.write(makeIfNotExist);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_CLIENT_USER_QUERY;
        }
    }

    /**
     * Server answer to ClientUserQuery. The body is the resolved Dtuid followed by the user ID.
     */
    public final static class ClientUserQueryReply extends Request {
        public final Dtuid uid;
        public final String userId;

        public ClientUserQueryReply(int clientNum, Dtuid uid, String userId) {
            super(Request.PROTOCOL_VERSION, CLIENT_USER_QUERY_REPLY, clientNum);
            this.uid = uid;
            this.userId = userId;
        }

        static ClientUserQueryReply fromBytes(final int clientNum, final byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            Dtuid uid = d.readDtuid();
            String userId = d.readString();
            return new ClientUserQueryReply(clientNum, uid, userId);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(uid);
            s.write(userId);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }

    /**
     * Requests a session URL and carries no body fields. Its fromBytes ignores the body bytes.
     */
    public final static class SessionIOUrlRequest extends Request {
        public SessionIOUrlRequest(int clientNum) {
            super(SESSION_IO_URL_REQUEST, clientNum);
        }

        static SessionIOUrlRequest fromBytes(final int clientNum, final byte[] bytes) {
            return new SessionIOUrlRequest(clientNum);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return PATH_SESSION_IO_URL_REQUEST;
        }
    }

    /**
     * Server answer to SessionIOUrlRequest. The body is a short code, then the URL, auth and
     * webhook ID strings in that order.
     */
    public final static class SessionIOUrlReply extends Request {
        /**
         * These codes are shorts, unlike the byte codes of the other replies; OK matches the HTTP
         * 200 value.
         */
        public static final class CODES {
            public static final short OK = 200;
            public static final short ERR_FAILURE = -1;
        }

        /**
         * Private fields read through getters; toString still lists them because it makes each
         * field accessible.
         */
        private short code;
        private String url;
        private String auth;
        private String webHookId;

        public SessionIOUrlReply(final int clientNum, final short code, String url, String auth, String webHookId) {
            super(Request.PROTOCOL_VERSION, SESSION_IO_URL_REPLY, clientNum);
            this.code = code;
            this.url = url;
            this.auth = auth;
            this.webHookId = webHookId;
        }

        public short getCode() {
            return code;
        }

        public String getUrl() {
            return url;
        }

        public String getAuth() {
            return auth;
        }

        public String getWebHookId() {
            return webHookId;
        }

        /**
         * Reads the code as a short, then three strings, matching the write order in toBodyBytes.
         */
        static SessionIOUrlReply fromBytes(int clientNum, byte[] bytes) {
            Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            short code = d.readShort();
            String url = d.readString();
            String auth = d.readString();
            String webHookId = d.readString();
            return new SessionIOUrlReply(clientNum, code, url, auth, webHookId);
        }

        @Override
        protected byte[] toBodyBytes() {
            Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            s.write(code);
            s.write(url);
            s.write(auth);
            s.write(webHookId);
            return s.finish();
        }

        @Override
        protected String getProtocolPath() {
            return null;
        }
    }
}

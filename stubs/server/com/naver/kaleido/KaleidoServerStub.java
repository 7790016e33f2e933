/*
 * A small in-memory stand-in for the Kaleido server, which cannot be had. It is written from the
 * SDK's own protocol classes (PrivProtocol, PrivOpQueuePack, PrivOperations) and does the work the
 * SDK expects of the server: clients, users, data types kept by key with their operations in
 * server order (sseq), and push notices over a WebSocket. HTTP requests and the push WebSocket
 * share one MockWebServer port; nothing is stored on disk.
 */
package com.naver.kaleido;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivProtocol.ClientActivate;
import com.naver.kaleido.PrivProtocol.ClientActivateReply;
import com.naver.kaleido.PrivProtocol.ClientCreate;
import com.naver.kaleido.PrivProtocol.ClientCreateReply;
import com.naver.kaleido.PrivProtocol.ClientPushPull;
import com.naver.kaleido.PrivProtocol.ClientPushPullReply;
import com.naver.kaleido.PrivProtocol.ClientUserQuery;
import com.naver.kaleido.PrivProtocol.ClientUserQueryReply;
import com.naver.kaleido.PrivProtocol.ServerPushOnly;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Cuid;
import com.naver.kaleido.PrivUid.Dtuid;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves requests at /v1/&lt;request path&gt; and the push WebSocket at /v1/push/&lt;clientNum&gt;, the
 * addresses a config with requestAddressFormat "/v1/%s" and pushAddressFormat "/v1/push/%d" uses.
 */
public class KaleidoServerStub {
    private static final String REQUEST_PREFIX = "/v1/";
    private static final String PUSH_PREFIX = "/v1/push/";
    private static final byte CREATE_AND_DELETE = OpQueuePack.CREATE | OpQueuePack.DELETE;

    /** A client the server numbered, owned by the user its credential named. */
    private static class Client {
        final int num;
        final Cuid cuid;
        final Dtuid owner;
        final UserType userType;
        final String workspace;
        boolean online;

        Client(int num, Cuid cuid, Dtuid owner, UserType userType, String workspace) {
            this.num = num;
            this.cuid = cuid;
            this.owner = owner;
            this.userType = userType;
            this.workspace = workspace;
        }
    }

    /** An operation the server keeps, with the client that pushed it. */
    private static class Stored {
        final int clientNum;
        final Operation op;

        Stored(int clientNum, Operation op) {
            this.clientNum = clientNum;
            this.op = op;
        }
    }

    /** One data type: its operations in sseq order (sseq = index + 1) and its attached clients. */
    private static class Data {
        final Dtuid dtuid;
        final String slot;
        final byte type;
        final short epoch;
        final FullDataTypeSpec spec;
        final List<Stored> ops = new ArrayList<>();
        /** Attached client number to the last seq the server has from it. */
        final Map<Integer, Integer> lastSeq = new HashMap<>();
        DataProperty property;

        Data(Dtuid dtuid, String slot, OpQueuePack pack) {
            this.dtuid = dtuid;
            this.slot = slot;
            this.type = pack.getTypeCode();
            this.epoch = pack.getEpoch();
            this.spec = pack.getTypeSpec();
        }
    }

    private final Object lock = new Object();
    private final MockWebServer server = new MockWebServer();
    /** Users by workspace, user type and credential. */
    private final Map<String, Dtuid> users = new HashMap<>();
    private final Map<Integer, Client> clients = new HashMap<>();
    private final Map<Dtuid, Data> byDtuid = new HashMap<>();
    /** Data types by workspace and key; a deleted one leaves this map but stays in byDtuid. */
    private final Map<String, Data> byKey = new HashMap<>();
    private final Map<Integer, WebSocket> sockets = new HashMap<>();
    private int lastClientNum = 0;

    public KaleidoServerStub() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return KaleidoServerStub.this.dispatch(request);
            }
        });
    }

    /**
     * Listens on the loopback address; port 0 takes a free one.
     */
    public void start(int port) {
        try {
            server.start(InetAddress.getLoopbackAddress(), port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int getPort() {
        return server.getPort();
    }

    public void shutdown() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Port from the first argument, else the system property kaleido.stub.port, else 8080. Runs
     * until killed.
     */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("kaleido.stub.port", 8080);
        KaleidoServerStub stub = new KaleidoServerStub();
        stub.start(port);
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        System.out.println("Kaleido server stand-in listening on http://" + host + ":" + stub.getPort()
                + REQUEST_PREFIX + " (push ws://" + host + ":" + stub.getPort() + PUSH_PREFIX + "<clientNum>)");
        Thread.currentThread().join();
    }

    private MockResponse dispatch(RecordedRequest http) {
        String path = http.getPath();
        if (path.startsWith(PUSH_PREFIX)) {
            return openPush(path.substring(PUSH_PREFIX.length()));
        }
        String workspace = http.getHeader(PrivAuthentication.HEADER_WORKSPACE);
        UserType userType = parseUserType(http.getHeader(PrivAuthentication.HEADER_USER_TYPE));
        String credential = http.getHeader(PrivAuthentication.HEADER_CREDENTIAL);
        if (workspace == null || userType == null) {
            return status(PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION);
        }
        PrivProtocol.Request request;
        try {
            request = PrivProtocol.Request.decode(http.getBody().readByteArray());
        } catch (RuntimeException e) {
            request = null;
        }
        if (request == null) {
            return status(PrivProtocol.HTTP_CODES.ERR_BAD_REQUEST);
        }
        if (!path.equals(REQUEST_PREFIX + request.getPath())) {
            return status(404);
        }
        synchronized (lock) {
            switch (request.getRequestNum()) {
                case PrivProtocol.Request.CLIENT_CREATE:
                    return ok(create((ClientCreate) request, workspace, userType, credential));
                case PrivProtocol.Request.CLIENT_ACTIVATE:
                    return ok(activate((ClientActivate) request, workspace, userType, credential));
                case PrivProtocol.Request.CLIENT_INACTIVATE:
                    Client client = clients.get(request.getClientNum());
                    if (client != null) {
                        client.online = false;
                    }
                    return new MockResponse();
                case PrivProtocol.Request.CLIENT_USER_QUERY:
                    ClientUserQuery query = (ClientUserQuery) request;
                    Dtuid uid = user(workspace, UserType.NORMAL, query.userId, query.makeIfNotExist);
                    return uid == null ? status(PrivProtocol.HTTP_CODES.ERR_USER_NOT_FOUND)
                            : ok(new ClientUserQueryReply(query.getClientNum(), uid, query.userId));
                case PrivProtocol.Request.CLIENT_PUSHPULL:
                    return pushPull((ClientPushPull) request);
                default:
                    return status(404);
            }
        }
    }

    private static UserType parseUserType(String name) {
        try {
            return name == null ? null : UserType.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static MockResponse status(int code) {
        return new MockResponse().setResponseCode(code);
    }

    private static MockResponse ok(PrivProtocol.Request reply) {
        return new MockResponse().setBody(new Buffer().write(reply.toBytes()));
    }

    /**
     * The Dtuid of the user of that workspace, type and credential, made when asked to.
     */
    private Dtuid user(String workspace, UserType type, String credential, boolean make) {
        String name = workspace + "\n" + type + "\n" + credential;
        Dtuid uid = users.get(name);
        if (uid == null && make) {
            uid = new Dtuid();
            users.put(name, uid);
        }
        return uid;
    }

    private ClientCreateReply create(ClientCreate request, String workspace, UserType type, String credential) {
        for (Client other : clients.values()) {
            if (other.cuid.equals(request.cuid)) {
                return new ClientCreateReply(request.getClientNum(),
                        ClientCreateReply.CODES.ERR_NOT_MATCHED_AUTHENTICATION, System.currentTimeMillis(), null);
            }
        }
        // Every anonymous client is a user of its own.
        Dtuid owner = type == UserType.ANONYMOUS ? new Dtuid() : user(workspace, type, credential, true);
        Client client = new Client(++lastClientNum, request.cuid, owner, type, workspace);
        clients.put(client.num, client);
        return new ClientCreateReply(client.num, ClientCreateReply.CODES.OK, System.currentTimeMillis(), owner);
    }

    /**
     * The owner must match both the one the request names and, for a non-anonymous client, the
     * user the request's credential names.
     */
    private ClientActivateReply activate(ClientActivate request, String workspace, UserType type, String credential) {
        Client client = clients.get(request.getClientNum());
        byte code;
        if (client == null) {
            code = ClientActivateReply.CODES.ERR_INVALID_CUID;
        } else if (!client.cuid.equals(request.cuid)) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID;
        } else if (!client.owner.equals(request.owner) || (type != UserType.ANONYMOUS
                && !client.owner.equals(user(workspace, type, credential, false)))) {
            code = ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER;
        } else {
            code = ClientActivateReply.CODES.OK;
            client.online = true;
        }
        return new ClientActivateReply(request.getClientNum(), code);
    }

    private MockResponse pushPull(ClientPushPull request) {
        Client client = clients.get(request.getClientNum());
        if (client == null) {
            return status(PrivProtocol.HTTP_CODES.ERR_INVALID_CLIENT_NUM);
        }
        List<OpQueuePack> replies = new ArrayList<>();
        List<Data> changed = new ArrayList<>();
        for (OpQueuePack pack : request.opQueuePacks) {
            replies.add(pushPull(client, pack, changed));
        }
        for (Data data : changed) {
            for (int num : data.lastSeq.keySet()) {
                if (num != client.num) {
                    push(num, Collections.singletonList(notice(data)));
                }
            }
        }
        return ok(new ClientPushPullReply(client.num, request.pushPullId, replies));
    }

    /**
     * Applies one pack of the client and returns its answer. The pack's flag byte is the client's
     * meta state: CREATE, ATTACH or both (attach-or-create), DETACH, DELETE, or CREATE with
     * DELETE for a delete of a data type never pushed.
     */
    private OpQueuePack pushPull(Client client, OpQueuePack pack, List<Data> changed) {
        byte flags = pack.getFlags();
        if (flags == CREATE_AND_DELETE) {
            return answer(pack, OpQueuePack.DELETE, null);
        }
        Data data = byDtuid.get(pack.getDtuid());
        boolean attaching = false;
        if (data == null || !data.lastSeq.containsKey(client.num)) {
            String slot = client.workspace + "\n" + pack.getKey();
            data = byKey.get(slot);
            if (data != null && pack.hasAttachBit()) {
                if (data.type != pack.getTypeCode()) {
                    return answer(pack, OpQueuePack.ERROR, FullDataResult.ERR_ATTACH_WRONG_TYPE);
                }
                if (data.property != null && !data.property.isReadable(client.owner, client.userType)) {
                    return answer(pack, OpQueuePack.ERROR, FullDataResult.ERR_NOT_ATTACHED_NO_AUTHORTY);
                }
                attaching = true;
            } else if (data == null && pack.hasCreateBit()) {
                data = new Data(pack.getDtuid(), slot, pack);
                byDtuid.put(data.dtuid, data);
                byKey.put(slot, data);
            } else {
                return answer(pack, OpQueuePack.ERROR, data != null && pack.hasCreateBit()
                        ? FullDataResult.ERR_CREATE_KEY_USED : FullDataResult.ERR_NOT_EXIST);
            }
            if (!data.lastSeq.containsKey(client.num)) {
                data.lastSeq.put(client.num, Integer.MIN_VALUE);
            }
        }

        // An attaching client drops its own operations and starts from the server's, so none of
        // them are kept, and it gets every operation, its own from an earlier attachment too.
        int last = data.lastSeq.get(client.num);
        int before = data.ops.size();
        if (!attaching) {
            for (Operation op : pack.getOperations()) {
                if (op.getSeq() > last) {
                    data.ops.add(new Stored(client.num, op));
                    last = op.getSeq();
                    updateProperty(data, op);
                }
            }
            data.lastSeq.put(client.num, last);
        }
        OpQueue pull = new OpQueue();
        for (int i = (int) Math.max(0, pack.getCheckPoint().getSseq()); i < data.ops.size(); i++) {
            Stored stored = data.ops.get(i);
            if (attaching || stored.clientNum != client.num) {
                pull.append(stored.op);
            }
        }
        if (data.ops.size() > before) {
            changed.add(data);
        }

        byte replyFlags = attaching ? OpQueuePack.ATTACH : 0;
        if (pack.hasDeleteBit()) {
            byKey.remove(data.slot, data);
            data.lastSeq.remove(client.num);
            replyFlags |= OpQueuePack.DELETE;
        } else if (pack.hasDetachBit()) {
            data.lastSeq.remove(client.num);
            replyFlags |= OpQueuePack.DETACH;
        }
        return new OpQueuePack(data.dtuid, pack.getKey(), data.type, data.epoch, pull,
                new CheckPoint(data.ops.size(), last), replyFlags, data.spec);
    }

    /**
     * An answer that echoes the pack's own identity and checkpoint; with an error, the queue holds
     * only the ErrorOperation.
     */
    private static OpQueuePack answer(OpQueuePack pack, byte flags, FullDataResult error) {
        OpQueue queue = new OpQueue();
        if (error != null) {
            queue.append(new ErrorOperation(error));
        }
        return new OpQueuePack(pack.getDtuid(), pack.getKey(), pack.getTypeCode(), pack.getEpoch(), queue,
                pack.getCheckPoint(), flags, pack.getTypeSpec());
    }

    /**
     * Keeps the data type's property as PropertyOperation.executeCommon changes a client's. The
     * updates change the maps they are given, so they get a copy of the operation.
     */
    private static void updateProperty(Data data, Operation op) {
        if (op instanceof CreateOperation) {
            data.property = ((CreateOperation) op).getProperty();
        } else if (op instanceof PropertyOperation && data.property != null) {
            PropertyOperation copy = Operation.decode(op.toBytes());
            DataProperty change = copy.getProperty();
            Timestamp ts = copy.getTimestamp();
            data.property.updatePublicAce(change.getPublicAce(), ts);
            data.property.updatePermittedUserAcl(change.getPermittedUserAcl(), ts);
            data.property.updateGroupAcl(change.getGroupAcl(), ts);
            data.property.updateCustom(change.getCustom(), ts);
            data.property.updateOwner(change.getOwner());
        }
    }

    /**
     * Tells a client the data type's current sseq; the client pulls when it is behind.
     */
    private static OpQueuePack notice(Data data) {
        return new OpQueuePack(data.dtuid, "", data.type, data.epoch, new OpQueue(),
                new CheckPoint(data.ops.size(), Integer.MIN_VALUE), (byte) 0, null);
    }

    /**
     * Sends to a client that is online and has its push socket open; others learn on reconnect.
     */
    private void push(int clientNum, List<OpQueuePack> packs) {
        Client client = clients.get(clientNum);
        WebSocket socket = sockets.get(clientNum);
        if (client != null && client.online && socket != null) {
            socket.send(new ServerPushOnly(clientNum, packs).encodeBase64());
        }
    }

    private MockResponse openPush(String clientNumText) {
        final int clientNum;
        try {
            clientNum = Integer.parseInt(clientNumText);
        } catch (NumberFormatException e) {
            return status(404);
        }
        synchronized (lock) {
            if (!clients.containsKey(clientNum)) {
                return status(PrivProtocol.HTTP_CODES.ERR_INVALID_CLIENT_NUM);
            }
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                synchronized (lock) {
                    sockets.put(clientNum, socket);
                    // Catches the client up with what it missed while offline.
                    List<OpQueuePack> packs = new ArrayList<>();
                    for (Data data : byDtuid.values()) {
                        if (data.lastSeq.containsKey(clientNum)) {
                            packs.add(notice(data));
                        }
                    }
                    if (!packs.isEmpty()) {
                        socket.send(new ServerPushOnly(clientNum, packs).encodeBase64());
                    }
                }
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                synchronized (lock) {
                    sockets.remove(clientNum, socket);
                }
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                synchronized (lock) {
                    sockets.remove(clientNum, socket);
                }
            }
        });
    }
}

package com.naver.kaleido;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;

/**
 * Connects a client to the Kaleido server: requests go out as HTTP POSTs, and the server pushes
 * over a WebSocket that a data type has changed. Hand a new SyncAgent to KaleidoClient.connect.
 * Activation, push-pulls and inactivation run one at a time on the agent's own thread.
 */
public class SyncAgent {
    static final Logger log = LoggerFactory.getLogger(SyncAgent.class);
    private static final MediaType BINARY = MediaType.get("application/octet-stream");

    public enum SyncType {
        HTTP((byte) 1);

        private final byte type;

        SyncType(byte type) {
            this.type = type;
        }

        public byte getType() {
            return type;
        }
    }

    private PrivAuthentication authentication;
    private PushPullTask pushPullTask;
    private RequestHandlers requestHandlers;
    private OkHttpClient http;
    private ExecutorService sender;
    private Future<RequestSendResult> requestSendFuture;
    private volatile boolean online = false;
    private volatile WebSocket pushChannel;
    private Thread worker;
    private ClientId cid;
    private int pushPullId = 0;

    public SyncAgent() {
    }

    public SyncType getSyncType() {
        return SyncType.HTTP;
    }

    byte getType() {
        return getSyncType().getType();
    }

    void init(PrivAuthentication authentication) {
        this.authentication = authentication;
        this.http = newHttpClient(Config.Kaleido.getTimeout());
        this.sender = Executors.newSingleThreadExecutor(r -> daemon(r, "kaleido-sync-agent"));
    }

    void setAuthentication(PrivAuthentication authentication) {
        this.authentication = authentication;
    }

    void setPushPullTask(PushPullTask pushPullTask) {
        this.pushPullTask = pushPullTask;
    }

    void setRequestHandlers(RequestHandlers requestHandlers) {
        this.requestHandlers = requestHandlers;
    }

    /**
     * True from the activation request on, until the server refuses it or setOffline, so a second
     * connect meanwhile keeps this agent.
     */
    boolean isOnline() {
        return online;
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    static OkHttpClient newHttpClient(int timeoutMs) {
        return new OkHttpClient.Builder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
    }

    private static Request.Builder withHeaders(Request.Builder builder, PrivAuthentication authentication) {
        for (Map.Entry<String, String> header : authentication.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        return builder;
    }

    /**
     * Posts one request and decodes a 200 answer. 401 gives ERR_AUTHENTICATION, 404
     * ERR_CLIENT_CORRUPTED, no answer ERR_NETWORK_UNREACHABLE and anything else ERR_UNKNOWN.
     */
    static RequestSendResult send(OkHttpClient http, PrivAuthentication authentication, PrivProtocol.Request req) {
        String url = String.format(Config.Kaleido.getRequestURL(), req.getPath());
        Request request = withHeaders(new Request.Builder().url(url), authentication)
                .post(RequestBody.create(BINARY, req.toBytes()))
                .build();
        log.debug("sends {} to {}", req, url);
        try (Response response = http.newCall(request).execute()) {
            switch (response.code()) {
                case PrivProtocol.HTTP_CODES.OK:
                    byte[] body = response.body().bytes();
                    PrivProtocol.Request reply = body.length == 0 ? null : PrivProtocol.Request.decode(body);
                    log.debug("receives {}", reply);
                    return new RequestSendResult(OnSync.OK, reply);
                case PrivProtocol.HTTP_CODES.ERR_INVALID_AUTHENTICATION:
                    return new RequestSendResult(OnSync.ERR_AUTHENTICATION, null);
                case PrivProtocol.HTTP_CODES.ERR_INVALID_CLIENT_NUM:
                    return new RequestSendResult(OnSync.ERR_CLIENT_CORRUPTED, null);
                default:
                    return new RequestSendResult(OnSync.ERR_UNKNOWN, null);
            }
        } catch (IOException e) {
            log.info("fails to send {}: {}", req, e.toString());
            return new RequestSendResult(OnSync.ERR_NETWORK_UNREACHABLE, null);
        }
    }

    RequestSendResult synchronouslySendRequest(PrivProtocol.Request req) {
        return send(http, authentication, req);
    }

    /**
     * Activates the client in the background; getRequestSendFuture() gives the result. On code 1
     * the agent goes online, opens the push channel and starts the push-pull worker.
     */
    void setOnline(final ClientId cid) {
        this.cid = cid;
        online = true;
        requestSendFuture = sender.submit(() -> {
            RequestSendResult result = synchronouslySendRequest(
                    new PrivProtocol.ClientActivate(cid.getNum(), cid.getCuid(), getType(), cid.getOwner()));
            if (result.reply instanceof PrivProtocol.ClientActivateReply
                    && ((PrivProtocol.ClientActivateReply) result.reply).code == PrivProtocol.ClientActivateReply.CODES.OK) {
                goOnline();
            } else {
                online = false;
            }
            return result;
        });
    }

    Future<RequestSendResult> getRequestSendFuture() {
        return requestSendFuture;
    }

    /**
     * Nothing starts when the agent went offline while it was being activated.
     */
    private synchronized void goOnline() {
        if (online && worker == null) {
            openPushChannel();
            worker = daemon(this::work, "kaleido-push-pull");
            worker.start();
        }
    }

    /**
     * Sends ClientInactivate and stops the push channel and the worker.
     */
    void setOffline() {
        synchronized (this) {
            online = false;
            if (worker != null) {
                worker.interrupt();
                worker = null;
            }
            if (pushChannel != null) {
                pushChannel.close(1000, "offline");
                pushChannel = null;
            }
        }
        if (cid != null) {
            try {
                sender.submit(() -> synchronouslySendRequest(new PrivProtocol.ClientInactivate(cid.getNum()))).get();
            } catch (Exception e) {
                log.info("fails to inactivate {}: {}", cid, e.toString());
            }
        }
    }

    /**
     * Releases the agent's threads and connections; init() makes new ones.
     */
    void dispose() {
        sender.shutdownNow();
        http.dispatcher().executorService().shutdown();
        http.connectionPool().evictAll();
    }

    /**
     * Runs one push-pull of every queued data type now.
     */
    Future<OnSync> sync(final BasicHandler<OnSync> handler) {
        return sender.submit(() -> {
            OnSync code = pushPull(pushPullTask.take(0));
            if (handler != null) {
                FixedExecutorService.execute(() -> handler.handle(code));
            }
            return code;
        });
    }

    /**
     * Takes the queued data types in batches. A failed batch is put back and retried after the
     * initial retrial delay, doubled after each failure up to the maximum.
     */
    private void work() {
        int delay = Config.Kaleido.getInitialRetrialDelay();
        try {
            while (online) {
                final List<KaleidoDataTypeImpl> batch = pushPullTask.take(1000);
                if (batch.isEmpty()) {
                    continue;
                }
                if (sender.submit(() -> pushPull(batch)).get().isOk()) {
                    delay = Config.Kaleido.getInitialRetrialDelay();
                } else {
                    Thread.sleep(delay);
                    delay = Math.min(delay * 2, Config.Kaleido.getMaxRetrialDelay());
                }
            }
        } catch (Exception e) {
            log.debug("push-pull worker stops: {}", e.toString());
        }
    }

    /**
     * Sends the packs of a batch and hands the reply to the client. An empty batch, or one with
     * nothing to send, is OK at once.
     */
    private OnSync pushPull(List<KaleidoDataTypeImpl> batch) {
        List<OpQueuePack> packs = new ArrayList<>();
        for (KaleidoDataTypeImpl datatype : batch) {
            OpQueuePack pack = datatype.createOpQueuePack();
            if (pack != null) {
                packs.add(pack);
            }
        }
        if (packs.isEmpty()) {
            return OnSync.OK;
        }
        RequestSendResult result = synchronouslySendRequest(
                new PrivProtocol.ClientPushPull(pushPullTask.getClientId().getNum(), ++pushPullId, packs));
        if (result.reply instanceof PrivProtocol.ClientPushPullReply) {
            requestHandlers.handleClientPushPullReply((PrivProtocol.ClientPushPullReply) result.reply);
            return OnSync.OK;
        }
        pushPullTask.putBack(batch);
        return result.code.isOk() ? OnSync.ERR_UNKNOWN : result.code;
    }

    /**
     * Each text frame is a base64 ServerPushOnly. A channel that fails while online is opened
     * again after the initial retrial delay.
     */
    private void openPushChannel() {
        Request request = withHeaders(new Request.Builder().url(String.format(Config.Kaleido.getPushURL(), cid.getNum())),
                authentication).build();
        pushChannel = http.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                PrivProtocol.Request push = PrivProtocol.Request.decode(PrivProtocol.ServerPushOnly.decodeBase64(text));
                if (push instanceof PrivProtocol.ServerPushOnly) {
                    requestHandlers.handleServerPushOnly((PrivProtocol.ServerPushOnly) push);
                }
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                log.info("push channel of {} fails: {}", cid, t.toString());
                try {
                    Thread.sleep(Config.Kaleido.getInitialRetrialDelay());
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (SyncAgent.this) {
                    if (online && pushChannel == webSocket) {
                        openPushChannel();
                    }
                }
            }
        });
    }

    @Override
    public String toString() {
        return getSyncType().name() + " SyncAgent" + (online ? " (online)" : "");
    }
}

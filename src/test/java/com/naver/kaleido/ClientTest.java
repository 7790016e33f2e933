/*
 * Tests the client end to end against a fresh temporary folder, with KaleidoManager initialized on
 * that folder before each test and the server environment reset after it. The store tests create
 * clients by workspace and name, destroy them and get them again to check what the database keeps.
 * The connect tests point Config at a MockWebServer, either queueing fixed answers that
 * consecutive connects use up in order, or using a dispatcher that decodes each request and
 * answers by its type. The retry test also loads a config file to shorten the retrial delay, and
 * sets it back at the end.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;

/**
 * The client's start, its store, its authentication and its connect without a real server.
 */
public class ClientTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void init() {
        // A workspace's database then lands in the temporary folder as the workspace name plus
        // ".db", which the connect test opens directly as ws.db.
        KaleidoManager.init(folder.getRoot().getPath(), null);
    }

    @After
    public void pointBack() {
        // Clears the environment that pointAt set, so a later test does not talk to a mock server
        // that has already shut down.
        Config.Kaleido.setEnvironment(null);
        Config.Kaleido.setEnvironmentInfo(null);
    }

    @Test
    public void storedClientComesBackWithItsDataTypes() throws Exception {
        KaleidoClient client = KaleidoManager.getClient("ws", "alice-phone", Authentication.normal("alice"));
        // Created with 2 and incremented once, so the reloaded counter must read 3.
        KaleidoIntCnt.create(client, "visits", null, 2).inc();
        String cuid = ((KaleidoClientImpl) client).getClientId().getStringCuid();

        assertEquals(Arrays.asList("alice-phone"), KaleidoManager.getClientList("ws"));
        assertEquals("NONE", client.getSyncType());
        assertFalse(client.isConnected());
        // With no server connected, the user query gives null instead of a user.
        assertNull(client.queryUser("bob"));
        BlockingQueue<OnSync> told = new ArrayBlockingQueue<>(1);
        // Syncing without a connection fails with ERR_UNKNOWN, both through the returned future
        // and through the callback.
        assertEquals(OnSync.ERR_UNKNOWN, client.sync(told::add).get(5, TimeUnit.SECONDS));
        assertEquals(OnSync.ERR_UNKNOWN, told.poll(5, TimeUnit.SECONDS));

        KaleidoManager.destroyClient(client);
        // Destroying the client clears its name on the instance the caller still holds.
        assertNull(client.getName());

        KaleidoClient again = KaleidoManager.getClient("ws", "alice-phone", Authentication.normal("alice"));
        // The same cuid shows the client was read back from the store rather than created anew.
        assertEquals(cuid, ((KaleidoClientImpl) again).getClientId().getStringCuid());
        assertEquals(3, ((KaleidoIntCnt) again.getDataType("visits")).get());
        KaleidoManager.destroyClient(again);
    }

    @Test
    public void authenticationMustFitTheOwner() {
        KaleidoClient client = KaleidoManager.getClient("ws", "alice-phone", Authentication.normal("alice"));
        // A null authentication and a master one are both rejected for a client owned by a normal
        // user.
        for (Authentication wrong : new Authentication[]{null, Authentication.master("key")}) {
            try {
                client.setAuthentication(wrong);
                fail("accepted " + wrong);
            } catch (KaleidoRuntimeException expected) {
            }
        }
        // A normal authentication is accepted here even with another user id.
        client.setAuthentication(Authentication.normal("alice2"));
        KaleidoManager.destroyClient(client);
        try {
            // The stored client belongs to a normal user, so getting it with anonymous
            // authentication must throw.
            KaleidoManager.getClient("ws", "alice-phone", Authentication.anonymous());
            fail("a stored normal client is got for an anonymous user");
        } catch (KaleidoRuntimeException expected) {
        }

        KaleidoClient anonymous = KaleidoManager.getClient("ws", "guest", Authentication.anonymous());
        try {
            KaleidoIntCnt.create(anonymous, "visits", null);
            fail("an anonymous user creates a data type");
        } catch (KaleidoRuntimeException expected) {
        }
        KaleidoManager.destroyClient(anonymous);
    }

    @Test
    public void clientsOfOneWorkspaceShareTheStore() {
        KaleidoClient first = KaleidoManager.getClient("ws", "first", Authentication.normal("alice"));
        KaleidoClient second = KaleidoManager.getClient("ws", "second", Authentication.normal("alice"));
        KaleidoManager.destroyClient(first);
        // The store stays open for the client still using it.
        KaleidoIntCnt.create(second, "visits", null).inc();
        assertTrue(second.contains("visits"));
        KaleidoManager.destroyClient(second);
        // Destroying a client keeps its row, so both names are still listed, in the order they
        // were created.
        assertEquals(Arrays.asList("first", "second"), KaleidoManager.getClientList("ws"));
    }

    @Test
    public void connectReportsWhatTheServerAnswered() throws Exception {
        MockWebServer server = new MockWebServer();
        // The queued answers are used up one per connect: 401, then 404, then an unreadable body,
        // then a create reply used by the connect that meets the disk error.
        server.enqueue(new MockResponse().setResponseCode(401));
        server.enqueue(new MockResponse().setResponseCode(404));
        byte[] unknown = new PrivProtocol.ClientInactivate(5).toBytes();
        unknown[3] = 99; // no such request number
        server.enqueue(new MockResponse().setBody(new Buffer().write(unknown)));
        server.enqueue(reply(new PrivProtocol.ClientCreateReply(1, (byte) 1, 0L, new PrivUid.Dtuid())));
        server.start();
        pointAt(server);
        KaleidoClient client = KaleidoManager.getClient("ws", "alice-phone", Authentication.normal("alice"));

        OnConnect denied = client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS);
        assertEquals(OnConnect.Code.ERR_AUTHENTICATION, denied.getCode());
        // The first connect posts to the create path built from the "/v1/%s" pattern.
        assertEquals("/v1/clients/create", server.takeRequest().getPath());
        assertEquals(OnConnect.Code.ERR_INTERNAL, client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS).getCode());
        // An answer that cannot be read fails that connect, not the next one.
        try {
            client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS);
            fail("an unreadable answer connects");
        } catch (ExecutionException expected) {
        }
        // A client number that cannot be stored is a disk error, and the client stays offline.
        SQLiteLogger raw = new SQLiteLogger(new File(folder.getRoot(), "ws.db").getPath());
        // With CLIENTS renamed, the server's create reply arrives but the client number cannot be
        // written.
        raw.execute("ALTER TABLE CLIENTS RENAME TO CLIENTS_AWAY");
        assertEquals(OnConnect.Code.ERR_DISK_EXCEPTION, client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS).getCode());
        assertFalse(client.isConnected());
        // The table gets its name back so that destroyClient can still work on the client's row.
        raw.execute("ALTER TABLE CLIENTS_AWAY RENAME TO CLIENTS");
        raw.close();

        server.shutdown();
        OnConnect unreachable = client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS);
        assertEquals("unreachable network", unreachable.getMessage());
        // A failed connect leaves the client offline and drops the agent.
        assertFalse(client.isConnected());
        assertEquals("NONE", client.getSyncType());
        KaleidoManager.destroyClient(client);
    }

    private void pointAt(MockWebServer server) {
        Config.Kaleido.setEnvironment("local");
        // The sync and push addresses both point at the mock server's host and port.
        Config.Kaleido.setEnvironmentInfo(new EnvironmentInformation("localhost", server.getPort(), "/v1/%s",
                "localhost", server.getPort(), "/v1/push/%d"));
    }

    private static MockResponse reply(PrivProtocol.Request reply) {
        return new MockResponse().setBody(new Buffer().write(reply.toBytes()));
    }

    /**
     * Writes a JSON file holding only InitialRetrialDelay and loads it into Config through its
     * file URI.
     */
    private void setRetrialDelay(int delay) throws Exception {
        File json = folder.newFile();
        Files.write(json.toPath(), ("{\"Kaleido\": {\"InitialRetrialDelay\": " + delay + "}}").getBytes("UTF-8"));
        Config.load(Config.class, json.toURI().toString());
    }

    @Test
    public void failedPushPullIsSentAgainAfterTheRetrialDelay() throws Exception {
        final List<Long> pushPulls = new CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                PrivProtocol.Request req = PrivProtocol.Request.decode(request.getBody().readByteArray());
                if (req instanceof PrivProtocol.ClientCreate) {
                    return reply(new PrivProtocol.ClientCreateReply(1, (byte) 1, 0L, new PrivUid.Dtuid()));
                } else if (req instanceof PrivProtocol.ClientActivate) {
                    return reply(new PrivProtocol.ClientActivateReply(1, (byte) 1));
                } else if (!(req instanceof PrivProtocol.ClientPushPull)) {
                    return new MockResponse().setResponseCode(404);
                }
                pushPulls.add(System.currentTimeMillis());
                // The first push-pull gets HTTP 500, which forces a second one after the retrial
                // delay.
                if (pushPulls.size() == 1) {
                    return new MockResponse().setResponseCode(500);
                }
                // Takes the pushed operations: the server's sseq moves by their count.
                PrivProtocol.ClientPushPull pushPull = (PrivProtocol.ClientPushPull) req;
                OpQueuePack p = pushPull.opQueuePacks.get(0);
                // The reply's checkpoint takes the number of pushed operations as its first value
                // and echoes the client's cseq back, with an empty operation queue.
                return reply(new PrivProtocol.ClientPushPullReply(1, pushPull.pushPullId, new OpQueuePack(p.getDtuid(),
                        p.getKey(), p.getTypeCode(), p.getEpoch(), new OpQueue(),
                        new CheckPoint(p.getOpQueue().size(), p.getCheckPoint().getCseq()), (byte) 0, p.getTypeSpec())));
            }
        });
        server.start();
        pointAt(server);
        // A 300 ms delay keeps the test short while leaving a gap the timing check can measure.
        setRetrialDelay(300);
        try {
            KaleidoClient client = KaleidoManager.getClient("retry", "alice-phone", Authentication.normal("alice"));
            BlockingQueue<OnState.Code> states = new ArrayBlockingQueue<>(4);
            KaleidoIntCnt.create(client, "visits", null, new DataHandler<KaleidoIntCnt>() {
                @Override
                public void onStateChanged(OnState<KaleidoIntCnt> state) {
                    states.add(state.getCode());
                }

                @Override
                public void onRemoteOperations(OnRemote<KaleidoIntCnt> remote) {
                }
            });
            // Created offline, the data type waits in one batch for the connect.
            assertEquals(OnConnect.Code.OK, client.connect(new SyncAgent()).get(10, TimeUnit.SECONDS).getCode());
            // Attach is reported only after the retried push-pull succeeds.
            assertEquals(OnState.Code.OK_ATTACH, states.poll(10, TimeUnit.SECONDS));
            assertEquals(2, pushPulls.size());
            // Exactly one retry, sent no sooner than 300 ms after the failed attempt.
            assertTrue(pushPulls.get(1) - pushPulls.get(0) >= 300);
            KaleidoManager.destroyClient(client);
        } finally {
            // Runs even when an assertion fails, so later tests get the 3000 ms delay and the
            // server is shut down.
            setRetrialDelay(3000);
            server.shutdown();
        }
    }
}

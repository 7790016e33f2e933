/*
 * Runs the networked client against KaleidoServerStub started in this process. startServer saves
 * the environment settings, points both the request and push endpoints at localhost on the stub's
 * port, and initialises the manager once for the class; stopServer shuts the stub and puts the
 * settings back. Clients made by client() use the test method's name as workspace and are
 * destroyed after each test. Asynchronous results are awaited within ten seconds: futures through
 * get, and handler callbacks through the Recorder queues and events via await, which consumes
 * items until one matches.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestName;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The online jobs, run with two clients of two users (alice on A, bob on B) against the server
 * stand-in started in-process. Each test uses a workspace of its own.
 */
public class OnlineTest {
    /**
     * One folder for the whole class, since the manager is initialised once in startServer; tests
     * are kept apart by workspace name instead.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public TestName name = new TestName();

    /**
     * Bound in seconds for every future and every await.
     */
    private static final long WAIT_SECONDS = 10;
    /** Kept so that the quieted logger is not collected with its level. */
    private static final Logger MOCK_LOG = Logger.getLogger(MockWebServer.class.getName());
    /**
     * Started once before all tests and shared by them.
     */
    private static KaleidoServerStub stub;
    /**
     * Settings put back in stopServer, so the configuration after this class is as it was before.
     */
    private static String savedEnvironment;
    private static EnvironmentInformation savedInfo;

    private final List<KaleidoClient> clients = new ArrayList<>();
    /** What the operation handlers were told, as "&lt;client&gt; &lt;type&gt; ...". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private KaleidoClient a;
    private KaleidoClient b;

    @BeforeClass
    public static void startServer() {
        // Raising the level to WARNING keeps MockWebServer's lower-level messages out of the test
        // output.
        MOCK_LOG.setLevel(Level.WARNING);
        stub = new KaleidoServerStub();
        // The port the stub listens on is read back with getPort and used for both endpoints.
        stub.start(0);
        savedEnvironment = Config.Kaleido.getEnvironment();
        // A null environment is treated as dev; the environment info is saved only for
        // environments other than dev and real, and null is saved otherwise.
        String env = savedEnvironment == null ? "dev" : savedEnvironment.toLowerCase();
        savedInfo = env.equals("dev") || env.equals("real") ? null : Config.Kaleido.getEnvironmentInfo();
        int port = stub.getPort();
        Config.Kaleido.setEnvironment("local");
        // Both the request endpoint and the push endpoint go to the stub, each with its own path
        // template.
        Config.Kaleido.setEnvironmentInfo(new EnvironmentInformation("localhost", port, "/v1/%s",
                "localhost", port, "/v1/push/%d"));
        KaleidoManager.init(tmp.getRoot().getPath(), null);
    }

    @AfterClass
    public static void stopServer() {
        stub.shutdown();
        Config.Kaleido.setEnvironment(savedEnvironment);
        Config.Kaleido.setEnvironmentInfo(savedInfo);
    }

    @After
    public void destroyClients() {
        // Destroys every client the test opened, connected or not.
        for (KaleidoClient client : clients) {
            KaleidoManager.destroyClient(client);
        }
    }

    /** Records the codes and remote operations a data type's handler is given. */
    static class Recorder implements DataHandler<KaleidoDataType> {
        /**
         * Only the codes are kept, in arrival order.
         */
        final BlockingQueue<OnState.Code> states = new LinkedBlockingQueue<>();
        /**
         * The operations of each callback, as the replayer's list of strings.
         */
        final BlockingQueue<List<String>> remotes = new LinkedBlockingQueue<>();

        @Override
        public void onStateChanged(OnState<KaleidoDataType> state) {
            states.add(state.getCode());
        }

        @Override
        public void onRemoteOperations(OnRemote<KaleidoDataType> remote) {
            remotes.add(remote.getReplayer().getOperations());
        }
    }

    /**
     * Items that do not match are taken off the queue and kept only for the failure message. So
     * awaiting a code twice needs it to arrive twice, and anything skipped is gone for later
     * awaits.
     */
    private static <T> T await(BlockingQueue<T> queue, Predicate<T> wanted, String what) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(WAIT_SECONDS);
        List<T> seen = new ArrayList<>();
        // The remaining time is recomputed on each pass, so the whole wait stays within
        // WAIT_SECONDS however many unwanted items arrive.
        for (long left; (left = end - System.nanoTime()) > 0; ) {
            T item = queue.poll(left, TimeUnit.NANOSECONDS);
            if (item != null && wanted.test(item)) {
                return item;
            }
            if (item != null) {
                seen.add(item);
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no " + what + " within " + WAIT_SECONDS + " s; saw " + seen);
        return null;
    }

    private static void awaitState(Recorder rec, OnState.Code code) throws InterruptedException {
        // Waits for one state callback with exactly this code.
        await(rec.states, c -> c == code, code.name());
    }

    /** Waits for onRemoteOperations with an operation of that name. */
    private static void awaitRemote(Recorder rec, String opName) throws InterruptedException {
        // Operations are matched by prefix, e.g. "INTCNT_INC" matches any operation string
        // starting with that name.
        await(rec.remotes, ops -> ops.stream().anyMatch(op -> op.startsWith(opName)), "remote " + opName);
    }

    /** Waits for these operation handler calls, in any order. */
    private void awaitEvents(String... wanted) throws InterruptedException {
        List<String> missing = new ArrayList<>(Arrays.asList(wanted));
        // Each event removes one matching entry from missing, and the wait ends when the last one
        // goes. Events not wanted are skipped, and a wanted event arriving twice counts once.
        await(events, event -> missing.remove(event) && missing.isEmpty(), "operation handler calls " + missing);
    }

    private static <T> T get(Future<T> future) throws Exception {
        // Fails with a TimeoutException instead of hanging when the future is not done in time.
        return future.get(WAIT_SECONDS, TimeUnit.SECONDS);
    }

    private KaleidoClient client(String clientName, String user) {
        // The test method's name is the workspace, so the stored clients and data types of one
        // test are not seen by another.
        KaleidoClient client = KaleidoManager.getClient(name.getMethodName(), clientName, Authentication.normal(user));
        assertNotNull(client);
        clients.add(client);
        return client;
    }

    /** Connects alice's client A and bob's B; shareA lets logged-in users read and write A's new data types. */
    private void connectBoth(boolean shareA) throws Exception {
        a = client("a", "alice");
        b = client("b", "bob");
        assertEquals(OnConnect.Code.OK, get(a.connect(new SyncAgent())).getCode());
        assertEquals(OnConnect.Code.OK, get(b.connect(new SyncAgent())).getCode());
        if (shareA) {
            // Only A's client gets this default ACL; data types B creates keep the default
            // permission unless given their own.
            a.setDefaultAcl(KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_READ_WRITE));
        }
    }

    private static int clientNum(KaleidoClient client) {
        // The client number the server gave this client, read through the implementation class.
        return ((KaleidoClientImpl) client).getClientId().getNum();
    }

    /** Gives the data type an operation handler that reports to events, tagged with the client. */
    @SuppressWarnings("unchecked")
    private void listen(KaleidoDataType data, String tag) {
        // Each branch installs a handler whose change callback writes one event string; snapshot
        // and other callbacks are left empty so they never count. Any other type fails the test.
        switch (data.getType()) {
            case INTCNT:
                data.setRemoteOperationHandler(new KaleidoIntCnt.OperationHandler() {
                    public void onValueChanged(KaleidoIntCnt cnt, int oldValue, int newValue) {
                        // E.g. "B int 5->8" when B learns of A's inc(3).
                        events.add(tag + " int " + oldValue + "->" + newValue);
                    }

                    public void onSnapshot(KaleidoIntCnt cnt, int oldValue, int newValue) {
                    }
                });
                break;
            case REALCNT:
                data.setRemoteOperationHandler(new KaleidoRealCnt.OperationHandler() {
                    public void onValueChanged(KaleidoRealCnt cnt, double oldValue, double newValue) {
                        events.add(tag + " real " + oldValue + "->" + newValue);
                    }

                    public void onSnapshot(KaleidoRealCnt cnt, double oldValue, double newValue) {
                    }
                });
                break;
            case VARIABLE:
                data.setRemoteOperationHandler(new KaleidoVariable.OperationHandler<String>() {
                    public void onSet(KaleidoVariable<String> var, String oldValue, String newValue) {
                        events.add(tag + " var " + oldValue + "->" + newValue);
                    }

                    public void onSnapshot(KaleidoVariable<String> var, String oldValue, String newValue) {
                    }
                });
                break;
            case ARRAY:
                data.setRemoteOperationHandler(new KaleidoArray.OperationHandler<Integer>() {
                    public void onSet(KaleidoArray<Integer> array, int index, Integer oldValue, Integer newValue) {
                        // Index, then old and new value: "B arr 1 2->20".
                        events.add(tag + " arr " + index + " " + oldValue + "->" + newValue);
                    }

                    public void onSetAll(KaleidoArray<Integer> array, int index, List<Integer> o, List<Integer> n) {
                    }

                    public void onSnapshot(KaleidoArray<Integer> array, Integer[] o, Integer[] n) {
                    }
                });
                break;
            case HASHMAP:
                data.setRemoteOperationHandler(new KaleidoHashMap.OperationHandler<String, Integer>() {
                    public void onPut(KaleidoHashMap<String, Integer> map, String key, Integer oldValue, Integer newValue) {
                        // A new key has old value null, which gives "B map b null->2".
                        events.add(tag + " map " + key + " " + oldValue + "->" + newValue);
                    }

                    public void onRemove(KaleidoHashMap<String, Integer> map, String key, Integer oldValue) {
                    }

                    public void onPutAll(KaleidoHashMap<String, Integer> map, HashMap<String, Integer> o, HashMap<String, Integer> n) {
                    }

                    public void onClear(KaleidoHashMap<String, Integer> map, HashMap<String, Integer> o) {
                    }

                    public void onSnapshot(KaleidoHashMap<String, Integer> map, HashMap<String, Integer> o, HashMap<String, Integer> n) {
                    }
                });
                break;
            case LINKEDLIST:
                data.setRemoteOperationHandler(new KaleidoLinkedList.OperationHandler<String>() {
                    public void onAdd(KaleidoLinkedList<String> list, KaleidoLinkedList.Cursor<String> cursor, String element) {
                        // Only the added element is recorded, not its position.
                        events.add(tag + " list " + element);
                    }

                    public void onRemove(KaleidoLinkedList<String> list, KaleidoLinkedList.Cursor<String> cursor, String element) {
                    }

                    public void onSet(KaleidoLinkedList<String> list, KaleidoLinkedList.Cursor<String> cursor, String o, String n) {
                    }

                    public void onAddAll(KaleidoLinkedList<String> list, KaleidoLinkedList.Cursor<String> cursor, List<String> e) {
                    }

                    public void onClear(KaleidoLinkedList<String> list, List<String> removed) {
                    }

                    public void onSnapshot(KaleidoLinkedList<String> list, String[] o, String[] n) {
                    }
                });
                break;
            default:
                throw new AssertionError(data.getType());
        }
    }

    @Test
    public void connectDisconnectReconnectAndStoredClient() throws Exception {
        a = client("a", "alice");
        // A fresh client is not connected and reports sync type NONE until connect.
        assertFalse(a.isConnected());
        assertEquals("NONE", a.getSyncType());

        BlockingQueue<OnConnect> told = new LinkedBlockingQueue<>();
        // The connect future and the listener both get the same OnConnect.
        OnConnect created = get(a.connect(new SyncAgent(), told::add));
        assertEquals(OnConnect.Code.OK, created.getCode());
        assertEquals(created, told.poll(WAIT_SECONDS, TimeUnit.SECONDS));
        assertEquals(a, created.getClient());
        assertTrue(a.isConnected());
        assertEquals("HTTP", a.getSyncType());
        // The agent being activated keeps the client; a second agent is not installed.
        assertTrue(get(a.connect(new SyncAgent())).getMessage().contains("already connected"));
        // Connecting gave the client a number, so it is no longer Integer.MIN_VALUE.
        int num = clientNum(a);
        assertNotEquals(Integer.MIN_VALUE, num);
        // The sync runs after the activation that the create sent in the background.
        assertEquals(OnSync.OK, get(a.sync()));

        // After disconnect, sync gives ERR_UNKNOWN.
        a.disconnect();
        assertFalse(a.isConnected());
        assertEquals("NONE", a.getSyncType());
        assertEquals(OnSync.ERR_UNKNOWN, get(a.sync()));

        // Reconnecting reports OK through both the future and the listener, and keeps the client
        // number.
        assertEquals(OnConnect.Code.OK, get(a.reconnect(new SyncAgent(), told::add)).getCode());
        assertEquals(OnConnect.Code.OK, told.poll(WAIT_SECONDS, TimeUnit.SECONDS).getCode());
        assertTrue(a.isConnected());
        assertEquals(num, clientNum(a));

        // A stored client is only activated: it keeps its number (a second create would get a new one).
        KaleidoManager.destroyClient(a);
        // Taken out so destroyClients does not destroy it again; the stored client stays listed
        // for the workspace.
        clients.remove(a);
        assertEquals(Collections.singletonList("a"), KaleidoManager.getClientList(name.getMethodName()));
        a = client("a", "alice");
        assertFalse(a.isConnected());
        // Reopened from the store, it has its number even before connecting.
        assertEquals(num, clientNum(a));
        assertEquals(OnConnect.Code.OK, get(a.connect(new SyncAgent())).getCode());
        assertTrue(a.isConnected());
        assertEquals(num, clientNum(a));

        // Another user of its own client connects; a stored client opened by another user is refused.
        b = client("b", "bob");
        assertEquals(OnConnect.Code.OK, get(b.connect(new SyncAgent())).getCode());
        // bob's own client gets a different number.
        assertNotEquals(num, clientNum(b));
        KaleidoManager.destroyClient(a);
        clients.remove(a);
        // The stored client a opens locally for another user, but connect is refused with
        // ERR_NOT_MATCHED_OWNER.
        a = client("a", "mallory");
        assertEquals(OnConnect.Code.ERR_NOT_MATCHED_OWNER, get(a.connect(new SyncAgent())).getCode());
        assertFalse(a.isConnected());
    }

    /**
     * A creates one data type of each type with a Recorder and syncs. B attaches each by key and
     * reads A's initial values, A's changes then reach B's data handlers and operation handlers,
     * and one change goes back from B to A.
     */
    @Test
    public void operationsOfSixTypesReachTheOtherClient() throws Exception {
        // shareA lets bob attach and write A's data types.
        connectBoth(true);
        Map<String, Integer> map = new HashMap<>();
        map.put("a", 1);
        List<KaleidoDataType> onA = Arrays.asList(
                KaleidoIntCnt.create(a, "int", null, 5, new Recorder()),
                KaleidoRealCnt.create(a, "real", null, 1.5, new Recorder()),
                KaleidoVariable.create(a, "var", null, String.class, "x", new Recorder()),
                KaleidoArray.create(a, "arr", null, Integer.class, new Integer[] {1, 2, 3}, new Recorder()),
                KaleidoHashMap.create(a, "map", null, String.class, Integer.class, map, new Recorder()),
                KaleidoLinkedList.create(a, "list", null, String.class, Arrays.asList("p", "q"), new Recorder()));
        assertEquals(OnSync.OK, get(a.sync()));
        for (KaleidoDataType data : onA) {
            awaitState((Recorder) data.getDataHandler(), OnState.Code.OK_ATTACH);
            assertEquals(DataTypeState.ATTACHED, data.getState());
        }

        List<KaleidoDataType> onB = Arrays.asList(
                KaleidoIntCnt.attach(b, "int", null, new Recorder()),
                KaleidoRealCnt.attach(b, "real", null, new Recorder()),
                KaleidoVariable.attach(b, "var", null, String.class, new Recorder()),
                KaleidoArray.attach(b, "arr", null, Integer.class, 3, new Recorder()),
                KaleidoHashMap.attach(b, "map", null, String.class, Integer.class, new Recorder()),
                KaleidoLinkedList.attach(b, "list", null, String.class, new Recorder()));
        // listen is set only after attaching, so only later remote changes become events.
        for (KaleidoDataType data : onB) {
            awaitState((Recorder) data.getDataHandler(), OnState.Code.OK_ATTACH);
            assertEquals(DataTypeState.ATTACHED, data.getState());
            listen(data, "B");
        }
        assertEquals(5, ((KaleidoIntCnt) onB.get(0)).get());
        assertEquals(1.5, ((KaleidoRealCnt) onB.get(1)).get(), 0);
        assertEquals("x", ((KaleidoVariable<?>) onB.get(2)).get());
        assertArrayEquals(new Integer[] {1, 2, 3}, ((KaleidoArray<?>) onB.get(3)).getAsNativeObject());
        assertEquals(map, ((KaleidoHashMap<?, ?>) onB.get(4)).getAsNativeObject());
        assertArrayEquals(new String[] {"p", "q"}, ((KaleidoLinkedList<?>) onB.get(5)).getAsNativeObject());

        // A's worker pushes; the server tells B, and B pulls without being asked to sync.
        ((KaleidoIntCnt) onA.get(0)).inc(3);
        ((KaleidoRealCnt) onA.get(1)).multi(4);
        ((KaleidoVariable<String>) onA.get(2)).set("y");
        ((KaleidoArray<Integer>) onA.get(3)).set(1, 20);
        ((KaleidoHashMap<String, Integer>) onA.get(4)).put("b", 2);
        ((KaleidoLinkedList<String>) onA.get(5)).addLast("r");
        // Operation names B waits for; the multiply on the real counter arrives as REALCNT_INC.
        String[] ops = {"INTCNT_INC", "REALCNT_INC", "VARIABLE_SET", "ARRAY_SET", "HASHMAP_PUT", "LIST_ADD"};
        for (int i = 0; i < ops.length; i++) {
            awaitRemote((Recorder) onB.get(i).getDataHandler(), ops[i]);
        }
        // 5 + 3 = 8, 1.5 × 4 = 6.0, slot 1 from 2 to 20, new key b, and r appended.
        awaitEvents("B int 5->8", "B real 1.5->6.0", "B var x->y", "B arr 1 2->20", "B map b null->2", "B list r");
        assertEquals(8, ((KaleidoIntCnt) onB.get(0)).get());
        assertEquals(6.0, ((KaleidoRealCnt) onB.get(1)).get(), 0);
        assertEquals("y", ((KaleidoVariable<?>) onB.get(2)).get());
        assertArrayEquals(new Integer[] {1, 20, 3}, ((KaleidoArray<?>) onB.get(3)).getAsNativeObject());
        assertEquals(Integer.valueOf(2), ((KaleidoHashMap<?, ?>) onB.get(4)).get("b"));
        assertArrayEquals(new String[] {"p", "q", "r"}, ((KaleidoLinkedList<?>) onB.get(5)).getAsNativeObject());

        // And back: B writes and syncs, A is told.
        listen(onA.get(0), "A");
        ((KaleidoIntCnt) onB.get(0)).dec(10);
        assertEquals(OnSync.OK, get(b.sync()));
        // A's recorder sees dec(10) as an INTCNT_INC operation, and its handler reports 8 to -2.
        awaitRemote((Recorder) onA.get(0).getDataHandler(), "INTCNT_INC");
        awaitEvents("A int 8->-2");
        assertEquals(-2, ((KaleidoIntCnt) onA.get(0)).get());
    }

    @Test
    public void attachOrCreateAttachOfMissingKeyAndKeyConflict() throws Exception {
        connectBoth(true);
        Recorder recA = new Recorder();
        // No data type has this key yet, so attachOrCreate creates it, and it ends attached after
        // sync.
        KaleidoIntCnt cntA = KaleidoIntCnt.attachOrCreate(a, "k", null, recA);
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA, OnState.Code.OK_ATTACH);
        cntA.inc(4);
        assertEquals(OnSync.OK, get(a.sync()));

        Recorder recB = new Recorder();
        // B's attachOrCreate finds A's data type: the same dtuid and A's value 4.
        KaleidoIntCnt cntB = KaleidoIntCnt.attachOrCreate(b, "k", null, recB);
        awaitState(recB, OnState.Code.OK_ATTACH);
        assertEquals(4, cntB.get());
        assertEquals(cntA.getDtuid(), cntB.getDtuid());

        Recorder missing = new Recorder();
        // An attach of a key nobody made fails and leaves the data type MEMORY_ONLY, outside the
        // client.
        KaleidoIntCnt none = KaleidoIntCnt.attach(b, "missing", null, missing);
        awaitState(missing, OnState.Code.ERR_ATTACH_FAIL);
        assertEquals(DataTypeState.MEMORY_ONLY, none.getState());
        assertFalse(b.contains("missing"));

        KaleidoIntCnt.create(a, "used", null);
        assertEquals(OnSync.OK, get(a.sync()));
        // B's client has no default ACL, so this create carries one that lets logged-in users,
        // alice included, read and write the data type later.
        DataTypeOptions shared = new DataTypeOptions();
        shared.setAcl(KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_READ_WRITE));
        Recorder conflict = new Recorder();
        // A created this key first, so B's create is reported as a key conflict.
        KaleidoIntCnt second = KaleidoIntCnt.create(b, "used", shared, 9, conflict);
        awaitState(conflict, OnState.Code.ERR_CREATE_KEY_CONFLICT);
        assertEquals(OnState.Code.ERR_CREATE_KEY_CONFLICT, second.getStateCode());
        // The new key retries the create, which then ends attached.
        assertTrue(second.changeConflictKey("used2"));
        assertEquals("used2", second.getKey());
        awaitState(conflict, OnState.Code.OK_ATTACH);
        assertTrue(b.contains("used2"));

        Recorder other = new Recorder();
        KaleidoIntCnt seen = KaleidoIntCnt.attach(a, "used2", null, other);
        awaitState(other, OnState.Code.OK_ATTACH);
        // A sees B's initial value 9 under the new key.
        assertEquals(9, seen.get());
    }

    /**
     * A delete on A is reported OK_DELETE to both clients; a detach on B affects only B.
     */
    @Test
    public void deleteReachesBothClientsAndDetach() throws Exception {
        connectBoth(true);
        Recorder recA = new Recorder();
        KaleidoVariable<String> varA = KaleidoVariable.create(a, "d", null, String.class, "v", recA);
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA, OnState.Code.OK_ATTACH);
        Recorder recB = new Recorder();
        KaleidoVariable<String> varB = KaleidoVariable.attach(b, "d", null, String.class, recB);
        awaitState(recB, OnState.Code.OK_ATTACH);

        assertTrue(varA.delete());
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA, OnState.Code.OK_DELETE);
        awaitState(recB, OnState.Code.OK_DELETE);
        assertEquals(DataTypeState.MEMORY_ONLY, varA.getState());
        assertEquals(DataTypeState.MEMORY_ONLY, varB.getState());
        assertFalse(a.contains("d"));
        assertFalse(b.contains("d"));

        Recorder recA2 = new Recorder();
        KaleidoIntCnt.create(a, "e", null, recA2);
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA2, OnState.Code.OK_ATTACH);
        Recorder recB2 = new Recorder();
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "e", null, recB2);
        awaitState(recB2, OnState.Code.OK_ATTACH);
        assertTrue(cntB.detach());
        assertEquals(OnSync.OK, get(b.sync()));
        awaitState(recB2, OnState.Code.OK_DETACH);
        assertEquals(DataTypeState.MEMORY_ONLY, cntB.getState());
        assertFalse(b.contains("e"));
        // The data type is already detached, so a second detach is refused.
        assertFalse(cntB.detach());
    }

    /**
     * Without the shared ACL, A's data type starts at ALL_NONE_LOGIN_NONE, so bob's attach fails
     * until A opens it.
     */
    @Test
    public void publicPermissionOpensADataTypeToAnotherUser() throws Exception {
        connectBoth(false);
        Recorder recA = new Recorder();
        KaleidoIntCnt cntA = KaleidoIntCnt.create(a, "p", null, 1, recA);
        assertEquals(PublicPermission.ALL_NONE_LOGIN_NONE, cntA.getPublicPermission());
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA, OnState.Code.OK_ATTACH);

        Recorder refused = new Recorder();
        KaleidoIntCnt none = KaleidoIntCnt.attach(b, "p", null, refused);
        awaitState(refused, OnState.Code.ERR_ATTACH_FAIL);
        assertEquals(DataTypeState.MEMORY_ONLY, none.getState());

        cntA.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_READ);
        assertEquals(OnSync.OK, get(a.sync()));
        Recorder recB = new Recorder();
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "p", null, recB);
        awaitState(recB, OnState.Code.OK_ATTACH);
        assertEquals(PublicPermission.ALL_NONE_LOGIN_READ, cntB.getPublicPermission());
        // With read permission only, inc returns the unchanged 1 and the value stays 1.
        assertEquals(1, cntB.inc(5));
        assertEquals(1, cntB.get());

        cntA.setPublicPermission(PublicPermission.ALL_NONE_LOGIN_READ_WRITE);
        assertEquals(OnSync.OK, get(a.sync()));
        // The predicate ignores the operations and checks B's permission each time B is told of a
        // remote change, until READ_WRITE has arrived.
        await(recB.remotes, ops -> cntB.getPublicPermission() == PublicPermission.ALL_NONE_LOGIN_READ_WRITE,
                "remote public permission READ_WRITE");
        assertEquals(PublicPermission.ALL_NONE_LOGIN_READ_WRITE, cntA.getKaleidoAcl().getPublicPermission());
        listen(cntA, "A");
        // Now the write is accepted, 1 + 5 = 6, and A is told after B's sync.
        assertEquals(6, cntB.inc(5));
        assertEquals(OnSync.OK, get(b.sync()));
        awaitEvents("A int 1->6");
    }

    /**
     * A grants bob READ_WRITE as a user rather than through the public permission, so B can attach
     * and write although the public permission stays ALL_NONE_LOGIN_NONE.
     */
    @Test
    public void permittedUserMayAttachAndWrite() throws Exception {
        connectBoth(false);
        Recorder recA = new Recorder();
        KaleidoIntCnt cntA = KaleidoIntCnt.create(a, "q", null, 10, recA);
        assertEquals(OnSync.OK, get(a.sync()));
        awaitState(recA, OnState.Code.OK_ATTACH);

        // bob's user is looked up through A's client.
        KaleidoUser bob = get(a.queryUserForMasterUser("bob", false, null)).getUser();
        assertNotNull(bob);
        cntA.addPermittedUserPermission(bob, Permission.READ_WRITE);
        assertEquals(Permission.READ_WRITE, cntA.getKaleidoAcl().getPermission(bob));
        assertEquals(OnSync.OK, get(a.sync()));

        Recorder recB = new Recorder();
        KaleidoIntCnt cntB = KaleidoIntCnt.attach(b, "q", null, recB);
        awaitState(recB, OnState.Code.OK_ATTACH);
        assertEquals(10, cntB.get());
        assertEquals(Permission.READ_WRITE, cntB.getKaleidoAcl().getPermission(bob));
        assertEquals(PublicPermission.ALL_NONE_LOGIN_NONE, cntB.getPublicPermission());
        listen(cntA, "A");
        // 10 + 1 = 11, reported to A after B's sync.
        assertEquals(11, cntB.inc());
        assertEquals(OnSync.OK, get(b.sync()));
        awaitEvents("A int 10->11");
    }

    /**
     * A known id gives the user that owns A's client, to both the future and the listener. An
     * unknown id gives OK with a null user.
     */
    @Test
    public void queryUserOfKnownAndUnknownId() throws Exception {
        connectBoth(false);
        BlockingQueue<UserQueryResult> told = new LinkedBlockingQueue<>();
        UserQueryResult alice = get(b.queryUser("alice", told::add));
        assertEquals(OnSync.OK, alice.getCode());
        assertEquals(((KaleidoClientImpl) a).getOwner().toString(), alice.getUser().toString());
        assertEquals(alice, told.poll(WAIT_SECONDS, TimeUnit.SECONDS));

        UserQueryResult nobody = get(b.queryUser("nobody"));
        assertNull(nobody.getUser());
        assertEquals(OnSync.OK, nobody.getCode());

        b.disconnect();
        // On a disconnected client, queryUser returns null itself rather than a future.
        assertNull(b.queryUser("alice"));
    }
}

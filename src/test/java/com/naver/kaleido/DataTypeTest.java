/*
 * Checks the six data types without a server. Each test takes a client from KaleidoManager set up
 * on a fresh temporary folder, runs local operations, and asserts values, capacities and states,
 * often after reopen so the values are read back from the store. Remote traffic comes in through
 * apply, which wraps operations in an OpQueuePack and hands it to the client's push-pull reply
 * handler as a server reply would arrive. applyError does the same with an ErrorOperation first
 * and the ERROR flag set. Handler callbacks are collected by Told and read with a timeout, and
 * every client obtained is destroyed in tearDown.
 */
package com.naver.kaleido;

import static com.naver.kaleido.DataTypeState.ATTACHING;
import static com.naver.kaleido.DataTypeState.LOCALLY_STORED;
import static com.naver.kaleido.DataTypeState.MEMORY_ONLY;
import static com.naver.kaleido.PrivDataResult.FullDataResult.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * The six data types offline: local operations, reload from the store, remote packs applied
 * through the client's reply handler, and the error packs DataManager handles.
 */
public class DataTypeTest {
    /**
     * A new folder per test, so no store written by one test is seen by the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Operation seqs are checked as offsets from this value: in refusedOperationLeavesNoGapInSeq
     * the pending operations are expected at MIN + 1, MIN + 2 and MIN + 3.
     */
    private static final int MIN = Integer.MIN_VALUE;
    /**
     * Clients still open; reopen takes a client out before destroying it so tearDown does not
     * destroy it a second time.
     */
    private final List<KaleidoClient> clients = new ArrayList<>();

    @Before
    public void setUp() {
        // Runs before each test so the manager's store is the folder the rule has just created.
        KaleidoManager.init(tmp.getRoot().getPath(), null);
    }

    @After
    public void tearDown() {
        for (KaleidoClient c : clients) {
            KaleidoManager.destroyClient(c);
        }
    }

    private KaleidoClient client() {
        // Workspace, client name and user are fixed, so after a client is destroyed the next call
        // opens the same stored client with its data types.
        KaleidoClient c = KaleidoManager.getClient("ws", "c", Authentication.normal("alice"));
        clients.add(c);
        return c;
    }

    /** Destroys the client and gets it again from the same store. */
    private KaleidoClient reopen(KaleidoClient c) {
        // Destroying before getting again lets the new client load what the old one stored;
        // client() then tracks the new instance.
        clients.remove(c);
        KaleidoManager.destroyClient(c);
        return client();
    }

    /** Stamps op as another client's, with the given lamport. */
    private static <T extends Operation> T remote(T op, int clientNum, long lamport) {
        // The operation id is what the timestamp comparisons use: in lastWriterWinsByTimestamp a
        // higher lamport wins, and at equal lamport the higher client number wins.
        OperationId id = new OperationId();
        id.setClientNum(clientNum);
        id.setLamport(lamport);
        op.setOpId(id);
        return op;
    }

    /** A remote list add right after head; built from its stored form because HashKey is private. */
    private static Operation listAddFirst(Object e, int clientNum, long lamport) {
        // The op is stamped first, then given a snapshot holding the encoded element, the position
        // to insert after and the op's own ts, written in that order as the operation's stored
        // form; the position is serialised on its own and embedded as bytes.
        KaleidoLinkedList.AddOperation op = remote(new KaleidoLinkedList.AddOperation(), clientNum, lamport);
        Serializer pos = SerializerBuilder.getDefault();
        pos.write(Timestamp.oldest);
        Serializer s = SerializerBuilder.getDefault();
        GenericUtil.encode(s, e);
        s.write(pos.finish());
        s.write(op.ts);
        op.setSnapshot(s.finish());
        return op;
    }

    /** Applies one pack of ops as the server's reply, with the sseq moved past them. */
    private static void apply(KaleidoClient c, KaleidoDataTypeImpl data, int flags, Operation... ops) {
        // The pack is addressed with the data type's own dtuid, key, type code, epoch and type
        // spec, so the reply is taken as one for this data type. The new checkpoint moves sseq by
        // the number of ops and keeps cseq: from sseq 4, a pack of two ops carries sseq 6.
        CheckPoint cp = data.getCheckPoint();
        // Tests read the data type right after this call, so they rely on the reply handler having
        // applied the pack before it returns; data handler callbacks are instead read through Told
        // with a timeout.
        OpQueuePack pack = new OpQueuePack(data.getDtuid(), data.getKey(), data.getFullType().code, data.getEpoch(),
                new OpQueue(new LinkedList<>(Arrays.asList(ops))),
                new CheckPoint(cp.getSseq() + ops.length, cp.getCseq()), (byte) flags, data.getFullTypeSpec());
        ((KaleidoClientImpl) c).requestHandlers.handleClientPushPullReply(
                new PrivProtocol.ClientPushPullReply(7, 1, pack));
    }

    /** A data handler that queues the OnState and OnRemote objects it is given. */
    private static class Told implements DataHandler<KaleidoDataType> {
        /**
         * Unbounded blocking queue, so the test thread can wait for callbacks that have not
         * arrived yet.
         */
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        @Override
        public void onStateChanged(OnState<KaleidoDataType> state) {
            queue.add(state);
        }

        @Override
        public void onRemoteOperations(OnRemote<KaleidoDataType> remote) {
            queue.add(remote);
        }

        Object next() throws InterruptedException {
            // Waits at most five seconds and gives null if nothing came.
            return queue.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Applies an error pack (result, then more) and returns the state the data handler is told. */
    private static OnState<?> applyError(KaleidoClient c, KaleidoDataTypeImpl data, int flags, FullDataResult result,
            Operation... more) throws InterruptedException {
        // A new Told is installed first so the returned state is the one caused by this pack and
        // not an earlier one.
        Told told = new Told();
        data.setDataHandler(told);
        List<Operation> ops = new ArrayList<>(Arrays.asList(more));
        // The error result leads the pack, ahead of any extra operations such as the server
        // snapshot in the write-refusal tests.
        ops.add(0, new ErrorOperation(result));
        // ERROR is OR-ed with the caller's flags, so SNAPSHOT can travel with it.
        apply(c, data, OpQueuePack.ERROR | flags, ops.toArray(new Operation[0]));
        // Returns the first object the handler is given, cast to OnState.
        return (OnState<?>) told.next();
    }

    /**
     * Trace from 5: inc gives 6, inc(4) 10, dec 9, dec(2) 7, multi(3) 21, and div(2) 10 because
     * int division truncates 21 / 2. zero starts at 0 and dec(3) gives -3.
     */
    @Test
    public void intCnt() {
        KaleidoClient c = client();
        KaleidoIntCnt zero = KaleidoIntCnt.create(c, "zero", null);
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "cnt", null, 5);
        assertEquals(0, zero.get());
        assertEquals(6, cnt.inc());
        assertEquals(10, cnt.inc(4));
        assertEquals(9, cnt.dec());
        assertEquals(7, cnt.dec(2));
        assertEquals(21, cnt.multi(3));
        assertEquals(10, cnt.div(2));
        assertEquals(-3, zero.dec(3));

        c = reopen(c);
        // The destroyed client disconnected its data types; they can still be unloaded.
        cnt.unload();
        // The old instance is only unloaded; the values below come from the reopened client's
        // store.
        assertEquals(DataTypeState.UNLOADED, cnt.getState());
        // getDataType on the new client loads the stored data type, which comes back
        // LOCALLY_STORED rather than attached.
        assertEquals(10, ((KaleidoIntCnt) c.getDataType("cnt")).get());
        assertEquals(-3, ((KaleidoIntCnt) c.getDataType("zero")).get());
        assertEquals(LOCALLY_STORED, c.getDataType("cnt").getState());
    }

    /**
     * Trace from 1.5: 2.5, 4.0, 3.0, 2.5, 10.0, 2.5. Every value is made of halves and quarters,
     * exact in binary, so the asserts compare with zero tolerance.
     */
    @Test
    public void realCnt() {
        KaleidoClient c = client();
        KaleidoRealCnt zero = KaleidoRealCnt.create(c, "zero", null);
        KaleidoRealCnt cnt = KaleidoRealCnt.create(c, "cnt", null, 1.5);
        assertEquals(0.0, zero.get(), 0);
        assertEquals(2.5, cnt.inc(), 0);
        assertEquals(4.0, cnt.inc(1.5), 0);
        assertEquals(3.0, cnt.dec(), 0);
        assertEquals(2.5, cnt.dec(0.5), 0);
        assertEquals(10.0, cnt.multi(4), 0);
        assertEquals(2.5, cnt.div(4), 0);
        zero.dec(0.25);

        c = reopen(c);
        // Loads every stored data type of the reopened client, keyed by name.
        Map<String, KaleidoDataType> all = c.getAndLoadAllDataTypes();
        assertEquals(2.5, ((KaleidoRealCnt) all.get("cnt")).get(), 0);
        assertEquals(-0.25, ((KaleidoRealCnt) all.get("zero")).get(), 0);
    }

    /**
     * set returns the value it replaced, null when there was none. The capacity asserted is 5 for
     * "hello" and 3 for "abc", the same before and after reopen.
     */
    @Test
    public void variable() {
        KaleidoClient c = client();
        KaleidoVariable<String> empty = KaleidoVariable.create(c, "empty", null, String.class);
        KaleidoVariable<String> var = KaleidoVariable.create(c, "var", null, String.class, "hi");
        assertNull(empty.get());
        assertEquals("hi", var.get());
        assertEquals("hi", var.set("hello"));
        assertEquals("hello", var.getAsNativeObject());
        assertNull(empty.set("abc"));
        assertEquals(5, var.getCapacityInBytes());

        c = reopen(c);
        KaleidoVariable<String> again = c.getDataType("var");
        assertEquals("hello", again.get());
        assertEquals(5, again.getCapacityInBytes());
        KaleidoVariable<String> empty2 = c.getDataType("empty");
        assertEquals("abc", empty2.get());
        assertEquals(3, empty2.getCapacityInBytes());
    }

    /**
     * setAll from index 2 on four slots stores "x" and "y" and leaves out "dropped", which would
     * fall past the end. Capacity counts the stored strings: "a", "bb", "x", "y" give 5, and the
     * sized array with two nulls and "zz" gives 2.
     */
    @Test
    public void array() {
        KaleidoClient c = client();
        KaleidoArray<String> sized = KaleidoArray.create(c, "sized", null, String.class, 3);
        KaleidoArray<String> arr = KaleidoArray.create(c, "arr", null, String.class, new String[] {"a", "b", "c", "d"});
        assertArrayEquals(new String[3], sized.getAsNativeObject());
        assertEquals("b", arr.set(1, "bb"));
        arr.setAll(2, Arrays.asList("x", "y", "dropped"));
        assertEquals("x", arr.get(2));
        assertArrayEquals(new String[] {"a", "bb", "x", "y"}, arr.getAsNativeObject());
        sized.set(2, "zz");
        assertEquals(5, arr.getCapacityInBytes());

        c = reopen(c);
        Map<String, KaleidoDataType> all = c.getAndLoadAllDataTypes();
        KaleidoArray<?> again = (KaleidoArray<?>) all.get("arr");
        assertArrayEquals(new String[] {"a", "bb", "x", "y"}, again.getAsNativeObject());
        assertEquals(5, again.getCapacityInBytes());
        assertArrayEquals(new String[] {null, null, "zz"}, ((KaleidoArray<?>) all.get("sized")).getAsNativeObject());
        assertEquals(2, ((KaleidoArray<?>) all.get("sized")).getCapacityInBytes());
    }

    /**
     * put returns the replaced value and remove the removed one. After put b twice, putAll of c
     * and d and removing a, three entries remain with capacity 15. The cleared map is still empty
     * after reopen, with capacity 0.
     */
    @Test
    public void hashMap() {
        KaleidoClient c = client();
        KaleidoHashMap<String, Integer> empty = KaleidoHashMap.create(c, "empty", null, String.class, Integer.class);
        Map<String, Integer> init = new HashMap<>();
        init.put("a", 1);
        KaleidoHashMap<String, Integer> map = KaleidoHashMap.create(c, "map", null, String.class, Integer.class, init);
        assertTrue(empty.isEmpty());
        assertEquals(Integer.valueOf(1), map.get("a"));
        assertNull(map.put("b", 2));
        assertEquals(Integer.valueOf(2), map.put("b", 3));
        Map<String, Integer> more = new HashMap<>();
        more.put("c", 4);
        more.put("d", 5);
        map.putAll(more);
        assertEquals(Integer.valueOf(1), map.remove("a"));
        assertFalse(map.containsKey("a"));
        assertEquals(3, map.size());
        empty.putAll(more);
        empty.clear();
        assertTrue(empty.isEmpty());
        assertEquals(15, map.getCapacityInBytes());

        c = reopen(c);
        KaleidoHashMap<String, Integer> again = c.getDataType("map");
        assertEquals("{b=3, c=4, d=5}", again.getAsNativeObject().toString());
        assertEquals(15, again.getCapacityInBytes());
        KaleidoHashMap<String, Integer> empty2 = c.getDataType("empty");
        assertTrue(empty2.isEmpty());
        assertEquals(0, empty2.getCapacityInBytes());

        // Initial values are kept in their stored form, as put keeps them.
        KaleidoHashMap<String, Point> points = KaleidoHashMap.create(c, "points", null, String.class, Point.class,
                Collections.singletonMap("p", new Point(2)));
        // Point has no serialisation code of its own, yet its field reads back both from memory
        // and after reopen.
        assertEquals(2, points.get("p").x);
        assertEquals(2, ((KaleidoHashMap<String, Point>) reopen(c).getDataType("points")).get("p").x);
    }

    /**
     * Plain value class used as the map's value type in hashMap.
     */
    static class Point {
        int x;

        Point(int x) {
            this.x = x;
        }
    }

    @Test
    public void linkedList() throws Exception {
        // b,c becomes a,b,c,e after addFirst and addLast, add(3,"d") puts d before e, and addAll
        // appends f and g. Then set(0) replaces a, remove(1) drops b, pollLast drops g and
        // removeFirstOccurrence drops d. That leaves A,c,e,f, with e at index 2 and capacity 4.
        KaleidoClient c = client();
        KaleidoLinkedList<String> other = KaleidoLinkedList.create(c, "other", null, String.class);
        KaleidoLinkedList<String> list = KaleidoLinkedList.create(c, "list", null, String.class,
                Arrays.asList("b", "c"));
        assertTrue(other.isEmpty());
        list.addFirst("a");
        list.addLast("e");
        list.add(3, "d");
        list.addAll(Arrays.asList("f", "g"));
        assertEquals(Arrays.asList("a", "b", "c", "d", "e", "f", "g"), Arrays.asList(list.getAsNativeObject()));
        assertEquals("a", list.set(0, "A"));
        assertEquals("b", list.remove(1));
        assertEquals("g", list.pollLast());
        assertTrue(list.removeFirstOccurrence("d"));
        assertEquals(2, list.indexOf("e"));
        assertEquals("A", list.get(0));
        assertEquals(4, list.getCapacityInBytes());
        other.addAll(0, Arrays.asList("x", "y"));
        other.clear();
        assertTrue(other.isEmpty());

        c = reopen(c);
        Map<String, KaleidoDataType> all = c.getAndLoadAllDataTypes();
        KaleidoLinkedList<String> again = (KaleidoLinkedList<String>) all.get("list");
        assertEquals(Arrays.asList("A", "c", "e", "f"), Arrays.asList(again.getAsNativeObject()));
        assertEquals(4, again.getCapacityInBytes());
        assertTrue(((KaleidoLinkedList<?>) all.get("other")).isEmpty());
    }

    @Test
    public void cursorWorksWhereItStands() throws Exception {
        KaleidoClient c = client();
        KaleidoLinkedList<String> list = KaleidoLinkedList.create(c, "l", null, String.class,
                Arrays.asList("a", "b", "a", "c"));
        KaleidoLinkedList.Cursor<String> cursor = list.cursor();
        // gotoNext looks after the cursor, so it goes from one match to the next.
        assertTrue(cursor.gotoNext("a"));
        // next returns the match and moves past it, so the second gotoNext must find the a at
        // index 2.
        assertEquals("a", cursor.next());
        assertTrue(cursor.gotoNext("a"));
        assertEquals(2, cursor.nextIndex());
        // addPreviousAll inserts at the cursor and steps over what it added.
        cursor.addPreviousAll(Arrays.asList("x", "y"));
        assertEquals(Arrays.asList("a", "b", "x", "y", "a", "c"), Arrays.asList(list.getAsNativeObject()));
        // The list is now a,b,x,y,a,c and the cursor is past y, so next returns the a at index 4.
        assertEquals("a", cursor.next());
        // The element before the cursor is removed: the cursor stands where it was.
        list.remove(4);
        // With that a gone, the cursor stands between y and c, so searching backwards finds x just
        // behind it.
        assertTrue(cursor.gotoPrevious("x"));
        assertEquals("x", cursor.previous());

        KaleidoLinkedList<byte[]> bytes = KaleidoLinkedList.create(c, "bytes", null, byte[].class,
                Arrays.asList(new byte[] {1}, new byte[] {2}));
        // indexOf compares byte arrays by content: a new array {2} is found at index 1 although it
        // is another instance.
        assertEquals(1, bytes.indexOf(new byte[] {2}));
    }

    /**
     * create stores locally at once, while attach and attachOrCreate wait in ATTACHING for the
     * server.
     */
    @Test
    public void attachAndAttachOrCreateStartAttaching() {
        KaleidoClient c = client();
        KaleidoIntCnt created = KaleidoIntCnt.create(c, "cnt", null, 2);
        KaleidoVariable<String> attached = KaleidoVariable.attach(c, "var", null, String.class);
        KaleidoHashMap<String, Integer> either = KaleidoHashMap.attachOrCreate(c, "map", null, String.class,
                Integer.class);
        assertEquals(LOCALLY_STORED, created.getState());
        assertEquals(ATTACHING, attached.getState());
        assertEquals(ATTACHING, either.getState());
        // A refused CREATE is reported as such.
        assertFalse(attached.create());
        // The pack tells the server which: ATTACH alone, or ATTACH with CREATE.
        assertEquals(OpQueuePack.ATTACH, attached.createOpQueuePack().getFlags());
        assertEquals(OpQueuePack.ATTACH | OpQueuePack.CREATE, either.createOpQueuePack().getFlags());
        // A key the client already holds gives that instance back.
        assertSame(created, KaleidoIntCnt.attach(c, "cnt", null));

        c = reopen(c);
        // The ATTACHING state is stored and comes back after reopen.
        assertEquals(ATTACHING, c.getDataType("var").getState());
        assertEquals(ATTACHING, c.getDataType("map").getState());
    }

    /**
     * Each of the six data types gets one remote operation through apply. The calls of a proxy
     * operation handler and the data handler's OnState and OnRemote objects go into one list,
     * which is sorted so arrival order does not matter.
     */
    @Test
    public void remoteOperationsReachBothHandlers() throws Exception {
        KaleidoClient c = client();
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        // Six countdowns, one per data type, each taken by one operation handler call.
        final CountDownLatch latch = new CountDownLatch(6);
        // One proxy implements all six nested OperationHandler interfaces and records the method
        // name and arguments. The cast to the package-level OperationHandler, which
        // setRemoteOperationHandler takes, succeeds only because these interfaces extend it.
        com.naver.kaleido.OperationHandler recorder = (com.naver.kaleido.OperationHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(),
                new Class<?>[] {KaleidoIntCnt.OperationHandler.class, KaleidoRealCnt.OperationHandler.class,
                        KaleidoVariable.OperationHandler.class, KaleidoArray.OperationHandler.class,
                        KaleidoHashMap.OperationHandler.class, KaleidoLinkedList.OperationHandler.class},
                (proxy, m, args) -> {
                    StringBuilder sb = new StringBuilder(m.getName());
                    for (Object a : args) {
                        // Data types and cursors are skipped so only plain values go into the
                        // record, e.g. "onSet 1 y z" for the array.
                        if (!(a instanceof KaleidoDataType || a instanceof KaleidoLinkedList.Cursor)) {
                            sb.append(' ').append(a);
                        }
                    }
                    calls.add(sb.toString());
                    latch.countDown();
                    return null;
                });
        Told told = new Told();
        Map<String, Integer> init = new HashMap<>();
        init.put("k", 1);
        KaleidoDataTypeImpl[] data = {
                KaleidoIntCnt.create(c, "i", null, 5),
                KaleidoRealCnt.create(c, "r", null, 1.5),
                KaleidoVariable.create(c, "v", null, String.class, "a"),
                KaleidoArray.create(c, "a", null, String.class, new String[] {"x", "y"}),
                KaleidoHashMap.create(c, "m", null, String.class, Integer.class, init),
                KaleidoLinkedList.create(c, "l", null, String.class, Arrays.asList("x"))};
        Operation[] ops = {
                new KaleidoIntCnt.IncOperation(3),
                new KaleidoRealCnt.IncOperation(1.0),
                new KaleidoVariable.SetOperation("b"),
                new KaleidoArray.SetOperation(1, "z"),
                new KaleidoHashMap.PutOperation("k", 2),
                listAddFirst("w", 9, 100)};
        for (int i = 0; i < data.length; i++) {
            data[i].setRemoteOperationHandler(recorder);
            data[i].setDataHandler(told);
            // The first five ops are stamped here as client 9 at lamport 100; the list add is
            // already stamped by listAddFirst.
            apply(c, data[i], 0, i < 5 ? remote(ops[i], 9, 100) : ops[i]);
        }
        assertTrue(latch.await(5, TimeUnit.SECONDS));
        // The test expects two objects per data type: an OnState with OK_ATTACH and an OnRemote
        // with one operation, twelve in all.
        for (int i = 0; i < 12; i++) {
            Object o = told.next();
            calls.add(o instanceof OnState ? ((OnState<?>) o).getData().getKey() + " " + ((OnState<?>) o).getCode()
                    : ((OnRemote<?>) o).getData().getKey() + " remote "
                            + ((OnRemote<?>) o).getReplayer().getOperations().size());
        }
        Collections.sort(calls);
        // Expected values: int 5 + 3 = 8, real 1.5 + 1.0 = 2.5, variable a to b, array slot 1 y to
        // z, map k 1 to 2, and w added before x.
        assertEquals(Arrays.asList("a OK_ATTACH", "a remote 1", "i OK_ATTACH", "i remote 1", "l OK_ATTACH",
                "l remote 1", "m OK_ATTACH", "m remote 1", "onAdd w", "onPut k 1 2", "onSet 1 y z", "onSet a b",
                "onValueChanged 1.5 2.5", "onValueChanged 5 8", "r OK_ATTACH", "r remote 1", "v OK_ATTACH",
                "v remote 1"), calls);
        assertEquals(Arrays.asList("w", "x"), Arrays.asList(((KaleidoLinkedList<?>) data[5]).getAsNativeObject()));
    }

    /**
     * A remote set at lamport 1 loses to the local set, one at lamport 50 wins, and another at
     * lamport 50 from client 6 loses to client 7.
     */
    @Test
    public void lastWriterWinsByTimestamp() {
        KaleidoClient c = client();
        KaleidoVariable<String> var = KaleidoVariable.create(c, "v", null, String.class);
        var.set("local");
        apply(c, var, 0, remote(new KaleidoVariable.SetOperation("old"), 7, 1));
        assertEquals("local", var.get());
        apply(c, var, 0, remote(new KaleidoVariable.SetOperation("new"), 7, 50));
        assertEquals("new", var.get());
        // At the same lamport the lower client number is older.
        apply(c, var, 0, remote(new KaleidoVariable.SetOperation("tie"), 6, 50));
        assertEquals("new", var.get());

        // Array: each slot keeps its own timestamp.
        KaleidoArray<String> arr = KaleidoArray.create(c, "a", null, String.class, 3);
        arr.set(0, "local");
        // Slot 0 keeps its newer local value, while slot 1, never set, takes old1.
        apply(c, arr, 0, remote(new KaleidoArray.MSetOperation(0, Arrays.<Object>asList("old0", "old1")), 7, 1));
        assertArrayEquals(new String[] {"local", "old1", null}, arr.getAsNativeObject());
        apply(c, arr, 0, remote(new KaleidoArray.SetOperation(0, "new"), 7, 200));
        // (7,200) overwrites slot 0, and (6,1) loses to the (7,1) value already in slot 1.
        apply(c, arr, 0, remote(new KaleidoArray.SetOperation(1, "older"), 6, 1));
        assertArrayEquals(new String[] {"new", "old1", null}, arr.getAsNativeObject());

        // HashMap: puts and removes by key, and a removal keeps its timestamp as a tombstone.
        KaleidoHashMap<String, String> map = KaleidoHashMap.create(c, "m", null, String.class, String.class);
        map.put("k", "local");
        apply(c, map, 0, remote(new KaleidoHashMap.PutOperation("k", "old"), 7, 1));
        // The put and the remove at (7,1) are both older than the local put, so neither changes k.
        apply(c, map, 0, remote(new KaleidoHashMap.RemoveOperation("k"), 7, 1));
        assertEquals("local", map.get("k"));
        apply(c, map, 0, remote(new KaleidoHashMap.PutOperation("k", "new"), 7, 300));
        assertEquals("new", map.get("k"));
        apply(c, map, 0, remote(new KaleidoHashMap.RemoveOperation("k"), 7, 320));
        // The remove at 320 leaves a tombstone, and the put at 310 that arrives after it is older,
        // so k stays absent.
        apply(c, map, 0, remote(new KaleidoHashMap.PutOperation("k", "late"), 7, 310));
        assertFalse(map.containsKey("k"));
    }

    /**
     * Among inserts at the same spot the newer one goes first. r at (7,6) is newest, and q at
     * (8,5) beats p at (7,5) on client number, so both arrival orders give r,q,p,x.
     */
    @Test
    public void concurrentListInsertsEndInSameOrder() {
        KaleidoClient c = client();
        KaleidoLinkedList<String> a = KaleidoLinkedList.create(c, "a", null, String.class, Arrays.asList("x"));
        KaleidoLinkedList<String> b = KaleidoLinkedList.create(c, "b", null, String.class, Arrays.asList("x"));
        // Three inserts at the front from two other clients, received in opposite orders.
        apply(c, a, 0, listAddFirst("p", 7, 5));
        apply(c, a, 0, listAddFirst("q", 8, 5));
        apply(c, a, 0, listAddFirst("r", 7, 6));
        apply(c, b, 0, listAddFirst("r", 7, 6));
        apply(c, b, 0, listAddFirst("q", 8, 5));
        apply(c, b, 0, listAddFirst("p", 7, 5));
        assertEquals(Arrays.asList("r", "q", "p", "x"), Arrays.asList(a.getAsNativeObject()));
        assertEquals(Arrays.asList("r", "q", "p", "x"), Arrays.asList(b.getAsNativeObject()));
    }

    @Test
    public void capacityOverflowIsRefusedAndReported() throws Exception {
        // The limit is global configuration, so it is saved here and restored in finally.
        int limit = Config.Kaleido.getCapacityLimit();
        Config.Kaleido.setCapacityLimit(8);
        try {
            KaleidoClient c = client();
            Told handler = new Told();
            // One handler is shared by the four data types, so it receives four overflow codes.
            KaleidoVariable<String> var = KaleidoVariable.create(c, "v", null, String.class, "1234", handler);
            // "1234" takes 4; replacing it with nine characters would exceed 8, so set is refused
            // and returns null.
            assertNull(var.set("123456789"));
            KaleidoArray<String> arr = KaleidoArray.create(c, "a", null, String.class, new String[] {"1234", null},
                    handler);
            // 4 for the existing slot plus 5 would be 9, over 8.
            assertNull(arr.set(1, "12345"));
            KaleidoHashMap<String, String> map = KaleidoHashMap.create(c, "m", null, String.class, String.class,
                    handler);
            // k with "1234567" comes to 8, exactly the limit, and is accepted; the second entry
            // would exceed it.
            map.put("k", "1234567");
            assertNull(map.put("j", "1"));
            KaleidoLinkedList<String> list = KaleidoLinkedList.create(c, "l", null, String.class,
                    Arrays.asList("12345678"), handler);
            // The list already holds 8, so adding "x" would make 9.
            list.add("x");
            for (int i = 0; i < 4; i++) {
                // Each refusal is reported once, with ERR_CAPACITY_OVERFLOW.
                assertEquals(Code.ERR_CAPACITY_OVERFLOW, ((OnState<?>) handler.next()).getCode());
            }
            // Refused operations leave values and capacities as they were.
            assertEquals("1234", var.get());
            assertEquals(4, var.getCapacityInBytes());
            assertArrayEquals(new String[] {"1234", null}, arr.getAsNativeObject());
            assertEquals(4, arr.getCapacityInBytes());
            assertFalse(map.containsKey("j"));
            assertEquals(8, map.getCapacityInBytes());
            assertEquals(1, list.size());
            assertEquals(8, list.getCapacityInBytes());
        } finally {
            Config.Kaleido.setCapacityLimit(limit);
        }
    }

    @Test
    public void refusedOperationLeavesNoGapInSeq() {
        KaleidoClient c = client();
        KaleidoHashMap<String, Integer> map = KaleidoHashMap.create(c, "m", null, String.class, Integer.class);
        map.put("a", 1);
        int seq = map.getSeq();
        long lamport = map.getLamport();
        assertNull(map.remove("missing"));
        assertEquals(seq, map.getSeq());
        assertEquals(lamport, map.getLamport());
        map.put("b", 2);
        List<Integer> seqs = new ArrayList<>();
        // createOpQueuePack gives the operations waiting to be sent, and each seq is turned into
        // its offset from MIN.
        for (Operation op : map.createOpQueuePack().getOperations()) {
            seqs.add(op.getSeq() - MIN);
        }
        assertEquals(Arrays.asList(1, 2, 3), seqs);
    }

    @Test
    public void notExistFailsAttachOrMarksDeleted() throws Exception {
        KaleidoClient c = client();
        KaleidoIntCnt attaching = KaleidoIntCnt.attach(c, "a", null);
        assertEquals(Code.ERR_ATTACH_FAIL, applyError(c, attaching, 0, ERR_NOT_EXIST).getCode());
        assertEquals(MEMORY_ONLY, attaching.getState());
        assertFalse(c.contains("a"));

        KaleidoIntCnt created = KaleidoIntCnt.create(c, "b", null);
        assertEquals(Code.ERR_DELETED_UNTRACEABLY, applyError(c, created, 0, ERR_NOT_EXIST).getCode());
        assertEquals(MEMORY_ONLY, created.getState());
        assertFalse(c.contains("b"));
    }

    /**
     * apply is called directly rather than through applyError, so the KaleidoRuntimeException
     * reaches the test; the data type is still dropped to MEMORY_ONLY.
     */
    @Test
    public void notAttachedThrowsAndDropsToMemoryOnly() {
        KaleidoClient c = client();
        KaleidoIntCnt cnt = KaleidoIntCnt.attach(c, "a", null);
        try {
            apply(c, cnt, OpQueuePack.ERROR, new ErrorOperation(ERR_NOT_ATTACHED));
            fail();
        } catch (KaleidoRuntimeException expected) {
        }
        assertEquals(MEMORY_ONLY, cnt.getState());
    }

    /**
     * The first two results are tried on attaching data types and the others on created ones. Each
     * case uses its result's name as key, so no two cases share a data type and the key labels a
     * failing assert.
     */
    @Test
    public void refusalsDropToMemoryOnlyWithTheirCode() throws Exception {
        KaleidoClient c = client();
        FullDataResult[] results = {ERR_NOT_ATTACHED_NO_AUTHORTY, ERR_ATTACH_WRONG_TYPE,
                ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE, ERR_PROTOCOL_VIOLATION};
        Code[] codes = {Code.ERR_ATTACH_FAIL, Code.ERR_ATTACH_FAIL, Code.ERR_NO_PROPER_AUTHORITY,
                Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION};
        for (int i = 0; i < results.length; i++) {
            String key = results[i].name();
            KaleidoIntCnt cnt = i < 2 ? KaleidoIntCnt.attach(c, key, null) : KaleidoIntCnt.create(c, key, null);
            assertEquals(key, codes[i], applyError(c, cnt, 0, results[i]).getCode());
            assertEquals(key, MEMORY_ONLY, cnt.getState());
            assertFalse(key, c.contains(key));
        }
    }

    /**
     * changeConflictKey is refused before any key conflict. After ERR_CREATE_KEY_USED, a key the
     * client already holds is refused, and an accepted one moves the data type to it in the client
     * and in the store.
     */
    @Test
    public void createKeyUsedAllowsChangeConflictKey() throws Exception {
        KaleidoClient c = client();
        KaleidoIntCnt.create(c, "taken", null);
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "k", null, 3);
        assertFalse(cnt.changeConflictKey("k2"));
        assertEquals(Code.ERR_CREATE_KEY_CONFLICT, applyError(c, cnt, 0, ERR_CREATE_KEY_USED).getCode());
        // No pack is made while the key conflict stands.
        assertNull(cnt.createOpQueuePack());
        assertFalse(cnt.changeConflictKey("taken"));
        assertTrue(cnt.changeConflictKey("k2"));
        assertEquals("k2", cnt.getKey());
        assertSame(cnt, c.getDataType("k2"));
        assertFalse(c.contains("k"));
        assertEquals("k2", cnt.createOpQueuePack().getKey());
        assertEquals(LOCALLY_STORED, cnt.getState());
        assertEquals(3, ((KaleidoIntCnt) reopen(c).getDataType("k2")).get());
    }

    /**
     * The error makes the data type take a new dtuid, which the next pack carries and the store
     * keeps along with the value 4.
     */
    @Test
    public void duplicateDtuidGetsNewOne() {
        KaleidoClient c = client();
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "k", null, 4);
        Dtuid old = cnt.getDtuid();
        apply(c, cnt, OpQueuePack.ERROR, new ErrorOperation(ERR_CREATE_DUPLICATE_DTUID));
        Dtuid fresh = cnt.getDtuid();
        assertNotEquals(old, fresh);
        assertEquals(fresh, cnt.createOpQueuePack().getDtuid());

        c = reopen(c);
        KaleidoIntCnt again = c.getDataType("k");
        assertEquals(fresh, again.getDtuid());
        assertEquals(4, again.get());
    }

    /**
     * The snapshot after the error carries the server's property. The data type takes its public
     * permission from it, then drops to MEMORY_ONLY and leaves the client.
     */
    @Test
    public void noAuthorityToReadTakesServerPropertyAndDropsToMemoryOnly() throws Exception {
        KaleidoClient c = client();
        KaleidoIntCnt cnt = KaleidoIntCnt.create(c, "k", null, 1);
        OnState<?> state = applyError(c, cnt, 0, ERR_NO_AUTHORITY_TO_READ,
                new SnapshotOperation(DataProperty.createForTest(), 1));
        assertEquals(Code.ERR_NO_PROPER_AUTHORITY, state.getCode());
        assertEquals(PublicPermission.ALL_READ_WRITE_LOGIN_READ_WRITE, cnt.getPublicPermission());
        assertEquals(MEMORY_ONLY, cnt.getState());
        assertFalse(c.contains("k"));
    }

    /**
     * The local value is 1 plus inc(4), so 5, and the server's snapshot holds 2 at sseq 3.
     */
    @Test
    public void writeRefusalsResetToServerSnapshot() throws Exception {
        KaleidoClient c = client();
        FullDataResult[] results = {ERR_NO_AUTHORITY_TO_WRITE, ERR_OPERATION_SIZE_LIMIT_EXCEEDED};
        Code[] codes = {Code.ERR_NO_PROPER_AUTHORITY, Code.ERR_OPERATION_SIZE_LIMIT_EXCEEDED};
        for (int i = 0; i < results.length; i++) {
            KaleidoIntCnt cnt = KaleidoIntCnt.create(c, results[i].name(), null, 1);
            cnt.inc(4);
            // A separate instance serves as the server's copy, initialised to 2 and sent inside a
            // SnapshotOperation with sseq 3.
            KaleidoIntCnt server = new KaleidoIntCnt(new Dtuid(), "s", 7, DataProperty.createForTest());
            server.init(2);
            OnState<?> state = applyError(c, cnt, OpQueuePack.SNAPSHOT, results[i], new SnapshotOperation(server, 3));
            // The handler gets the state before the reset, marked MEMORY_ONLY.
            assertEquals(codes[i], state.getCode());
            assertEquals(5, ((KaleidoIntCnt) state.getData()).get());
            assertEquals(MEMORY_ONLY, state.getData().getState());
            // The data type itself takes the server's snapshot and drops its local operations.
            assertEquals(2, cnt.get());
            // The 3 comes from the snapshot, not from the pack's checkpoint, which apply moved by
            // two operations.
            assertEquals(3, cnt.getCheckPoint().getSseq());
            // The local inc is discarded, so nothing is left to send.
            assertTrue(cnt.createOpQueuePack().getOperations().isEmpty());
        }
    }
}

/*
 * Exercises the SQLite-backed workspace storage against real database files in a temporary folder.
 * Clients, datatypes and their operation logs are written, the file is closed and reopened, and
 * the stored state is read back through several query paths. Helpers build IntCnt increments whose
 * seqs are offsets from Integer.MIN_VALUE and convert them back, so assertions can use small
 * numbers. Further tests cover table layout changes on open, rollback in the transaction executor,
 * closing under several references, and history queries across packs, resets and snapshot
 * replacement.
 */
package com.naver.kaleido;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Dtuid;

public class StorageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Stored seqs are MIN + n: op(3, ...) carries seq MIN + 3, and seqs() turns that back into 3.
     */
    private static final int MIN = Integer.MIN_VALUE;

    /**
     * Each open takes one reference and makes sure the workspace tables exist. Callers balance it
     * with close, and an extra ref needs an extra close.
     */
    private StorageQueriesSQLiteImpl open(File file) {
        StorageQueriesSQLiteImpl s = new StorageQueriesSQLiteImpl(new SQLiteLogger(file.getPath()));
        s.ref();
        s.initWorkspaceTables();
        return s;
    }

    /** An IntCnt increment with the given own seq offset, lamport and client number. */
    private static Operation op(int seq, long lamport, int clientNum) {
        OperationId id = new OperationId();
        id.setSeq(MIN + seq);
        id.setLamport(lamport);
        id.setClientNum(clientNum);
        Operation op = new KaleidoIntCnt.IncOperation(seq);
        op.setOpId(id);
        return op;
    }

    /**
     * Subtracts MIN from each seq and keeps the order the storage returned, which is what the list
     * assertions compare.
     */
    private static List<Integer> seqs(List<Operation> ops) {
        List<Integer> ret = new ArrayList<>();
        for (Operation o : ops) {
            ret.add(o.getSeq() - MIN);
        }
        return ret;
    }

    /**
     * Loads only the record's snapshot into a fresh KaleidoIntCnt and reads its value back through
     * get().
     */
    private static int intCntValue(RecordKaleidoData record) {
        KaleidoIntCnt c = new KaleidoIntCnt(new Dtuid(), "x", 1, DataProperty.createForTest());
        c.setSnapshot(record.snapshot);
        return c.get();
    }

    /**
     * Registers an anonymous local client under the given name, so datatypes and operations can be
     * keyed to it.
     */
    private ClientId storedClient(StorageQueriesSQLiteImpl s, String name) {
        ClientId cid = ClientId.createLocal(name, UserType.ANONYMOUS);
        s.insertClient(cid, 1L, 1L, 0);
        return cid;
    }

    @Test
    public void storeSurvivesReopen() {
        File file = new File(tmp.getRoot(), "w.db");
        StorageQueriesSQLiteImpl s = open(file);
        ClientId cid = storedClient(s, "c1");
        // Num and owner are set after the insert and written with updateClient, so the reload
        // checks that the update reaches the file. The access time of 2 is asserted after
        // reopening.
        cid.setNum(5);
        cid.setOwner(new Dtuid());
        s.updateClient(cid, 2L, cid.getOwner().toBytes());

        KaleidoIntCnt data = new KaleidoIntCnt(new Dtuid(), "k", 5, DataProperty.createForTest());
        data.init(7);
        data.setCheckPoint(new CheckPoint(3, MIN + 1));
        int key = s.insertDatatype(cid, data);
        s.insertLocalOperation(cid, key, op(1, 1, 5));
        // This close releases the only reference open took, so everything asserted after the
        // reopen had to come from the file.
        s.close();

        s = open(file);
        assertEquals(Arrays.asList("c1"), s.getClientList());
        assertFalse(s.existClient("nope"));
        assertNull(s.loadClient("nope"));
        RecordClient rc = s.loadClient("c1");
        assertEquals(cid, rc.cid);
        // Identity is num and cuid; the local key is left out of the hash as out of equals.
        assertTrue(new HashSet<>(Arrays.asList(cid)).contains(new ClientId(cid.getCuid(), 5, "", UserType.NORMAL)));
        // Fields outside equals are checked one by one, because assertEquals on the ClientId alone
        // would still pass if they were lost.
        assertEquals(cid.getKey(), rc.cid.getKey());
        assertEquals(cid.getOwner(), rc.cid.getOwner());
        assertEquals(UserType.ANONYMOUS, rc.cid.getOwnerType());
        assertEquals(2L, rc.accessTime);

        // The map is keyed by the integer key insertDatatype returned and holds an instance of the
        // concrete datatype class.
        Map<Integer, KaleidoDataTypeImpl> prefetched = s.prefetchAllDatatypes(rc.cid);
        KaleidoDataTypeImpl loaded = prefetched.get(key);
        assertTrue(loaded instanceof KaleidoIntCnt);
        assertEquals("k", loaded.getKey());
        assertEquals(data.getDtuid(), loaded.getDtuid());
        assertEquals(key, (int) s.loadDatatype(rc.cid, "k").getKey());

        // The raw record gives the snapshot, checkpoint and state without building a datatype.
        // Here 7 comes from init(7) and sseq 3 from the CheckPoint set before the insert.
        RecordKaleidoData record = s.getRawDataType(rc.cid, key);
        assertEquals(7, intCntValue(record));
        assertEquals(3, record.cp.getSseq());
        assertEquals(FullDataState.LOCALLY_STORED, record.state);
        List<Operation> ops = s.getAllOperations(rc.cid, key);
        assertEquals(Arrays.asList(1), seqs(ops));
        assertEquals(5, ops.get(0).getClientNum());
        // The replayer lists each stored operation's toString, so its list must equal the one
        // operation read directly.
        assertEquals(Arrays.asList(ops.get(0).toString()),
                new ReplayerImpl<KaleidoIntCnt>(s, rc.cid, key).getOperations());

        // Deleting the datatype also empties its operation list, and the client can then be
        // deleted by itself.
        s.deleteDatatype(rc.cid, key, "k");
        assertTrue(s.prefetchAllDatatypes(rc.cid).isEmpty());
        assertTrue(s.getAllOperations(rc.cid, key).isEmpty());
        s.deleteClient(rc.cid);
        assertFalse(s.existClient("c1"));
        s.close();
    }

    @Test
    public void migrationRunsOnceAndEndsInMigratedLayout() {
        File file = new File(tmp.getRoot(), "m.db");
        StorageQueriesSQLiteImpl s = open(file);
        // initWorkspaceTables runs three times across this call and the two opens. The single
        // SCHEMA_VERSION row asserted below shows the migration ran once.
        s.initWorkspaceTables();
        storedClient(s, "a");
        s.close();
        open(file).close();

        // A plain SQLiteLogger reads the file outside the storage layer, so the assertions see the
        // table layout on disk.
        SQLiteLogger raw = new SQLiteLogger(file.getPath());
        final List<String> columns = new ArrayList<>();
        raw.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    columns.add(cursor.getString("name"));
                }
            }
        }, "PRAGMA table_info(CLIENTS)");
        assertTrue(columns.contains("OwnerType"));
        assertFalse(columns.contains("Anonymous"));
        assertEquals(1, count(raw, "SELECT COUNT(*) AS n FROM SCHEMA_VERSION"));
        // The anonymous client stored earlier appears in OwnerType as the lowercase text
        // anonymous.
        assertEquals(1, count(raw, "SELECT COUNT(*) AS n FROM CLIENTS WHERE OwnerType = 'anonymous'"));
        raw.close();

        // A failing step is logged with its cause and rolled back.
        File broken = new File(tmp.getRoot(), "b.db");
        raw = new SQLiteLogger(broken.getPath());
        // This CLIENTS table has only a key column, so a step that reads other columns fails with
        // no such column.
        raw.execute("CREATE TABLE CLIENTS (ClientKey INTEGER PRIMARY KEY)");
        raw.close();
        // Captures what Table4Schema logs while the broken file is opened. The appender is
        // detached afterwards so it does not affect other tests.
        ListAppender<ILoggingEvent> events = new ListAppender<>();
        events.start();
        ((Logger) Table4Schema.log).addAppender(events);
        open(broken).close();
        ((Logger) Table4Schema.log).detachAppender(events);
        assertTrue(events.list.get(0).getThrowableProxy().getMessage().contains("no such column"));
        raw = new SQLiteLogger(broken.getPath());
        // A leftover CLIENTS_ORIG table would show that the failed step's work survived.
        assertEquals(0, count(raw, "SELECT COUNT(*) AS n FROM sqlite_master WHERE name = 'CLIENTS_ORIG'"));
        raw.close();
    }

    /**
     * Expects one row with a column named n and returns it. The one-element array lets the
     * anonymous callback hand the value out.
     */
    private static int count(SQLiteLogger logger, String sql) {
        final int[] n = new int[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                cursor.next();
                n[0] = cursor.getInt("n");
            }
        }, sql);
        return n[0];
    }

    @Test
    public void failedTransactionLeavesNothing() {
        SQLiteLogger logger = new SQLiteLogger(new File(tmp.getRoot(), "t.db").getPath());
        SQLiteLoggerSafeExecutor executor = new SQLiteLoggerSafeExecutor(logger);
        logger.execute("CREATE TABLE T (A INTEGER)");
        // A task returning false makes withTransaction return false, and its insert of 1 is not
        // kept, as the count of 0 below shows.
        assertFalse(executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger l) {
                l.execute("INSERT INTO T (A) VALUES (?)", 1);
                return false;
            }
        }));
        // A failing statement surfaces as KaleidoStorageException, and the insert of 2 earlier in
        // the same task is undone too.
        try {
            executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
                @Override
                public boolean execute(SQLiteLogger l) {
                    l.execute("INSERT INTO T (A) VALUES (?)", 2);
                    l.execute("INSERT INTO NOPE (A) VALUES (?)", 3);
                    return true;
                }
            });
            fail();
        } catch (KaleidoStorageException expected) {
        }
        assertEquals(0, count(logger, "SELECT COUNT(*) AS n FROM T"));
        // After both failures the executor still commits: a task returning true gives true and
        // leaves exactly one row.
        assertTrue(executor.withTransaction(new SQLiteLoggerSafeExecutor.SQLiteTask() {
            @Override
            public boolean execute(SQLiteLogger l) {
                l.execute("INSERT INTO T (A) VALUES (?)", 4);
                return true;
            }
        }));
        assertEquals(1, count(logger, "SELECT COUNT(*) AS n FROM T"));
        executor.close();
    }

    @Test
    public void closeClosesOnlyAtLastRef() {
        StorageQueriesSQLiteImpl s = open(new File(tmp.getRoot(), "r.db"));
        // With the second ref, the first close only drops a reference, so the store stays open and
        // queries still work.
        s.ref();
        s.close();
        assertTrue(s.isOpened());
        s.getClientList();
        s.close();
        assertFalse(s.isOpened());
        // Once the last reference is gone, queries throw KaleidoStorageException.
        try {
            s.getClientList();
            fail();
        } catch (KaleidoStorageException expected) {
        }
    }

    @Test
    public void historyFollowsPacksAndResets() {
        StorageQueriesSQLiteImpl s = open(new File(tmp.getRoot(), "h.db"));
        ClientId cid = storedClient(s, "c");
        KaleidoIntCnt data = new KaleidoIntCnt(new Dtuid(), "k", 1, DataProperty.createForTest());
        int key = s.insertDatatype(cid, data);
        // Three local increments from client 1, with seqs 1 to 3 and lamports 1 to 3.
        for (int i = 1; i <= 3; i++) {
            s.insertLocalOperation(cid, key, op(i, i, 1));
        }
        // From-seq is inclusive, ascending, and returns only local rows.
        Operation remote = op(10, 10, 9);
        // The remote operation from client 9 gets local lamport 4, after the three local ones, and
        // arrives in a pack with sseq 5.
        remote.setLocalLamport(4);
        s.insertOpQueuePack(cid, key, new CheckPoint(5, MIN + 3), Arrays.asList(remote), false);
        // Starting from MIN + 2 returns local seqs 2 and 3 but not the remote seq 10, even though
        // 10 is larger.
        assertEquals(Arrays.asList(2, 3), seqs(s.getLocalOperationsFromSeq(cid, key, MIN + 2)));
        // The lamport range 1 to 3 yields only seq 2.
        assertEquals(Arrays.asList(2), seqs(s.getOperationsBetweenLocalLamports(cid, key, 1, 3)));
        // getAllOperations returns local and remote rows together, in the order 1, 2, 3, 10.
        assertEquals(Arrays.asList(1, 2, 3, 10), seqs(s.getAllOperations(cid, key)));
        // The pack's checkpoint replaces the stored one, so sseq reads 5.
        assertEquals(5, s.getRawDataType(cid, key).cp.getSseq());

        // With reset the pack replaces the history.
        s.insertOpQueuePack(cid, key, new CheckPoint(6, MIN + 3), Arrays.asList(op(11, 11, 9)), true);
        assertEquals(Arrays.asList(11), seqs(s.getAllOperations(cid, key)));
        assertEquals(6, s.getRawDataType(cid, key).cp.getSseq());

        // resetToSnapshot stores the datatype and keeps only the queue, as local operations.
        data.init(42);
        s.resetToSnapshot(cid, key, data, new OpQueue(new LinkedList<>(Arrays.asList(op(4, 20, 1), op(5, 21, 1)))));
        assertEquals(42, intCntValue(s.getRawDataType(cid, key)));
        // Seqs 4 and 5 come back from a local scan starting at MIN. The total of 2 shows that
        // remote seq 11 is gone.
        assertEquals(Arrays.asList(4, 5), seqs(s.getLocalOperationsFromSeq(cid, key, MIN)));
        assertEquals(2, s.getAllOperations(cid, key).size());
        s.close();
    }
}

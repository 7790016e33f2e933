/*
 * Persists the operation history of each client in a SQLite table HISTORY_<client key>, with one
 * row per operation keyed by data key and local Lamport number and the encoded operation kept in
 * the Snapshot blob. Every method looks up a named SQL text from the static QueryMap, which
 * initializeQueries fills once. It then runs that text through the given SQLiteLogger: execute for
 * writes, or query with a QueryTask callback for reads. Read callbacks store their result in a
 * one-element array, because the anonymous class can only capture effectively final locals; if the
 * cursor is null, the method returns that array's default of null or 0. createTable must run for a
 * client before any other call on its table.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.Operation;

class Table4History {

    /**
     * Shared by all methods; the static block below fills it before any method can run.
     */
    private static QueryMap queries = new QueryMap();

    static {
        initializeQueries();
    }

    /**
     * IF NOT EXISTS in the DDL lets this be called again for the same client key without failing.
     */
    public static void createTable(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
        logger.execute(queries.get("@create-table", clientKey));
    }

    public static void dropTable(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
        logger.execute(queries.get("@drop-table", clientKey));
    }

    /**
     * Remote operations keep their own LocalLamport and ClientNum, and cursorToOperation returns
     * them unchanged when they are read back.
     */
    public static void insertRemoteOperation(SQLiteLogger logger, int clientKey, int dataIntKey, Operation op) throws KaleidoStorageException {
        insertOperation(logger, clientKey, dataIntKey, op.getLocalLamport(), op.getEpoch(), op.getLamport(),
                op.getClientNum(), op.getSeq(), op.getType().getCode(), op.toBytes());
    }

    // local operations are stored with ClientNum Integer.MIN_VALUE
    public static void insertLocalOperation(SQLiteLogger logger, int clientKey, int dataIntKey, Operation op) throws KaleidoStorageException {
        // For local operations the Lamport number doubles as LocalLamport, so local rows share the
        // (DataIntKey, LocalLamport) primary key space. The sentinel ClientNum lets queries select
        // local rows with ClientNum = Integer.MIN_VALUE, and cursorToOperation later swaps it for
        // the real client number.
        insertOperation(logger, clientKey, dataIntKey, op.getLamport(), op.getEpoch(), op.getLamport(),
                Integer.MIN_VALUE, op.getSeq(), op.getType().getCode(), op.toBytes());
    }

    /**
     * Removes at most one row, since DataIntKey and LocalLamport together form the primary key.
     */
    public static void deleteOperation(SQLiteLogger logger, int clientKey, int dataIntKey, long localLamport) throws KaleidoStorageException {
        logger.execute(queries.get("@delete-operation", clientKey), dataIntKey, localLamport);
    }

    private static void insertOperation(SQLiteLogger logger, int clientKey, int dataIntKey, long localLamport, short epoch,
                                         long lamport, int clientNum, int seq, byte type, byte[] bytes) throws KaleidoStorageException {
        logger.execute(queries.get("@insert-operation", clientKey), dataIntKey, localLamport, epoch, lamport, clientNum, seq, type, bytes);
    }

    /**
     * Returns every stored operation of one data item ordered by Seq, with local rows given back
     * the client's number; unlike transformListOfOperations it does not copy LocalLamport onto the
     * operations.
     */
    public static List<Operation> getAllOperationsOfDatatype(SQLiteLogger logger, ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        // One-slot holder written by the callback; it stays null when the cursor is null.
        final List<Operation>[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                List<Operation> opList = new ArrayList<>();
                while(cursor.next()) {
                    opList.add(cursorToOperation(cid.getNum(), cursor));
                }

                ret[0] = opList;
            }
        }, queries.get("@get-all-operations-of-kaleidodata", cid.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Returns only local operations whose Seq is at least seq, in ascending order; for example,
     * seq 5 over local Seq values 3, 5 and 6 yields the operations with Seq 5 and 6. Its query
     * does not select LocalLamport, so rows are decoded with cursorToOperation rather than
     * transformListOfOperations.
     */
    public static LinkedList<Operation> getLocalOperationsFromSeq(SQLiteLogger logger, ClientId cid, int dataIntKey, int seq)
            throws KaleidoStorageException {
        final LinkedList<Operation>[] ret = new LinkedList[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                LinkedList<Operation> opList = new LinkedList<>();
                while(cursor.next()) {
                    opList.add(cursorToOperation(cid.getNum(), cursor));
                }

                ret[0] = opList;
            }
        }, queries.get("@get-local-operations-from-seq", cid.getKey()), dataIntKey, Integer.MIN_VALUE, seq);
        return ret[0];
    }

    /**
     * Reads all rows of Type 6 for the data item, newest LocalLamport first, each with
     * LocalLamport set from its column; deleteOpQueuePackOperations removes that same set of rows.
     */
    public static List<Operation> getOpQueuePackOpFromLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        final List<Operation>[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-opqueuepack-operations", cid.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Returns operations with LocalLamport strictly greater than clientLamport, ascending; passing
     * 10 skips the row at 10 itself.
     */
    public static List<Operation> getOperationsFromLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey, long clientLamport)
            throws KaleidoStorageException {
        final List<Operation>[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-from-local-lamport", cid.getKey()), dataIntKey, clientLamport);
        return ret[0];
    }

    /**
     * Both bounds are exclusive: from 10 and to 15 return rows with LocalLamport 11 through 14,
     * ascending, and the list is empty when to is at most from + 1.
     */
    public static List<Operation> getOperationsBetweenClientLamports(SQLiteLogger logger, ClientId cid, int dataIntKey, long from, long to)
        throws KaleidoStorageException {
        final List<Operation>[] ret = new List[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                ret[0] = transformListOfOperations(cid.getNum(), cursor);
            }
        }, queries.get("@get-operations-between-local-lamports", cid.getKey()), dataIntKey, from, to);
        return ret[0];
    }

    /**
     * Summarizes the Seq values of local rows as runs of consecutive numbers written as a~b inside
     * [ ... ], with each value printed after subtracting Integer.MIN_VALUE in int arithmetic.
     */
    public static String getAllSeqOfLocalOperations(SQLiteLogger logger, ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        final String[] ret = new String[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }

                StringBuilder sb = new StringBuilder();
                sb.append("[ ");

                // start marks the first row, which opens the first run; previous holds the last
                // Seq seen so that a gap can be detected.
                boolean start = true;
                int current = Integer.MIN_VALUE;
                int previous = Integer.MIN_VALUE;
                while(cursor.next()) {
                    current = cursor.getInt("Seq");
                    if (start) {
                        sb.append((current - Integer.MIN_VALUE)).append("~");
                        start = false;
                    }
                    else if (previous + 1 != current) {
                        sb.append((previous - Integer.MIN_VALUE)).append(" ").append((current - Integer.MIN_VALUE)).append("~");
                    }
                    previous = current;
                }
                // Closes the last run with the final Seq that was read.
                sb.append((current - Integer.MIN_VALUE)).append(" ]");

                ret[0] = sb.toString();
            }
        }, queries.get("@get-all-seq-of-local-operations", cid.getKey()), dataIntKey, Integer.MIN_VALUE);
        return ret[0];
    }

    /**
     * Reads the single MAX(Seq) row for the data item; the result stays 0 when the cursor is null.
     */
    public static int getMaxSeq(SQLiteLogger logger, ClientId cid, int dataIntKey) throws KaleidoStorageException {
        final int[] ret = new int[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                while (cursor.next()) {
                    ret[0] = cursor.getInt("MaxSeq");
                }
            }
        }, queries.get("@get-max-seq-of-kaleidodata", cid.getKey()), dataIntKey);
        return ret[0];
    }

    /**
     * Returns MIN(LocalLamport) for the data item, which is the smallest stored local Lamport; the
     * result stays 0 when the cursor is null.
     */
    public static long getMinLocalLamport(SQLiteLogger logger, ClientId cid, int dataIntKey) throws KaleidoStorageException {
        final long[] ret = new long[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                while (cursor.next()) {
                    ret[0] = cursor.getLong("MinLocalLamport");
                }
            }
        }, queries.get("@get-min-localLamport", cid.getKey()), dataIntKey);
        return ret[0];
    }

    //------------------------------------------------------------------cursor to operation
    private static List<Operation> transformListOfOperations(int clientNum, SQLiteCursor cursor) {
        List<Operation> ret = new ArrayList<>();
        while(cursor.next()) {
            Operation op = cursorToOperation(clientNum, cursor);
            op.setLocalLamport(cursor.getLong("LocalLamport"));
            ret.add(op);
        }
        return ret;
    }

    /**
     * The operation is decoded entirely from the Snapshot blob, and only its client number is
     * patched. The Integer.MIN_VALUE marker of local rows is replaced with localClientNum, so
     * callers see the real number.
     */
    private static Operation cursorToOperation(int localClientNum, SQLiteCursor cursor) {
        int clientNum = cursor.getInt("ClientNum");

        Operation op = Operation.decode(cursor.getBlob("Snapshot"));
        if (clientNum == Integer.MIN_VALUE) {
            op.setClientNum(localClientNum);
        }

        return op;
    }

    /**
     * Counts all history rows of the data item; unlike the reads above, it takes the raw client
     * key instead of a ClientId.
     */
    public static int count(SQLiteLogger logger, int clientKey, int dataIntKey) throws KaleidoStorageException {
        final int[] ret = new int[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                while (cursor.next()) {
                    ret[0] = cursor.getInt("count");
                }
            }
        }, queries.get("@count-operations", clientKey), dataIntKey);
        return ret[0];
    }

    public static void deleteOpQueuePackOperations(SQLiteLogger logger, int clientKey, int dataIntKey)
        throws KaleidoStorageException {
        logger.execute(queries.get("@delete-opqueuepack-operations", clientKey), dataIntKey);
    }

    public static void deleteAllOperations(SQLiteLogger logger, int clientKey, int dataIntKey) throws KaleidoStorageException {
        logger.execute(queries.get("@delete-all-operations", clientKey), dataIntKey);
    }

    /**
     * Rewrites the owner stored inside every create operation of the data item to cid's owner.
     * Rows are decoded and collected while the cursor is read, and the updates run only after the
     * query has finished. Each update re-encodes the operation into the Snapshot column of the row
     * matched by the LocalLamport that the decoded operation carries.
     */
    public static void updateOwnerOfCreateOperation(SQLiteLogger logger, ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        List<CreateOperation> copList = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                while (cursor.next()) {
                    // The query filters on the code of OperationType.CREATE, which is what makes
                    // this cast hold.
                    CreateOperation cop = (CreateOperation) cursorToOperation(cid.getNum(), cursor);
                    DataProperty prop = cop.getProperty();
                    prop.setOwner(cid.getOwner());
                    cop.setProperty(prop);
                    copList.add(cop);
                }
            }
        }, queries.get("@get-create-operations", cid.getKey()), OperationType.CREATE.getCode(), dataIntKey);

        if (copList.size() == 0) {
            return;
        }

        for (CreateOperation cop : copList) {
            logger.execute(queries.get("@update-snapshot", cid.getKey()), cop.toBytes(), dataIntKey, cop.getLocalLamport());
        }
    }

    /**
     * Every SQL text here names HISTORY_%s, and the clientKey passed to queries.get picks the
     * table, so each client key has its own history table.
     */
    private static void initializeQueries() {

        queries.addQuery("@create-table",
                "CREATE TABLE IF NOT EXISTS HISTORY_%s (\n" +
                        "DataIntKey     INTEGER     NOT NULL,\n" +
                        "LocalLamport   BIGINT      NOT NULL,\n" +
                        "Epoch          SMALLINT    NOT NULL,\n" +
                        "Lamport        BIGINT      NOT NULL,\n" +
                        "ClientNum      INTEGER     NOT NULL,\n" +
                        "Seq            INTEGER     NOT NULL,\n" +
                        "Type           INTEGER     NOT NULL,\n" +
                        "Snapshot       BLOB,\n" +
                        "PRIMARY KEY (DataIntKey, LocalLamport))");

        queries.addQuery("@drop-table", "DROP TABLE HISTORY_%s");

        queries.addQuery("@insert-operation", "INSERT INTO HISTORY_%s" +
                "(DataIntKey, LocalLamport, Epoch, Lamport, ClientNum, Seq, Type, Snapshot)" +
                " VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

        queries.addQuery("@get-all-operations-of-kaleidodata", "SELECT * FROM HISTORY_%s " +
                "WHERE DataIntKey = ? " +
                "ORDER BY Seq ASC");

        queries.addQuery("@get-operations-from-local-lamport", "SELECT ClientNum, LocalLamport, Snapshot FROM HISTORY_%s " +
                "WHERE DataIntKey = ? AND LocalLamport > ? " +
                "ORDER BY LocalLamport ASC");

        // Type 6 is matched literally here and in @delete-opqueuepack-operations rather than bound
        // as a parameter, so both must change together.
        queries.addQuery("@get-opqueuepack-operations", "SELECT ClientNum, Snapshot, LocalLamport FROM HISTORY_%s " +
                "WHERE DataIntKey = ? AND Type = 6 ORDER BY LocalLamport DESC");

        queries.addQuery("@delete-opqueuepack-operations",
                "DELETE FROM HISTORY_%s WHERE DataIntKey = ? AND TYPE = 6");

        queries.addQuery("@get-max-seq-of-kaleidodata", "SELECT MAX(Seq) as MaxSeq FROM HISTORY_%s " +
                "WHERE DataIntKey = ?");

        queries.addQuery("@get-operations-between-local-lamports",  "SELECT ClientNum, Snapshot, LocalLamport FROM HISTORY_%s " +
                "WHERE DataIntKey = ? AND LocalLamport > ? AND LocalLamport < ? " +
                "ORDER BY LocalLamport ASC");

        // The ClientNum placeholder receives Integer.MIN_VALUE from getLocalOperationsFromSeq,
        // which limits results to local rows.
        queries.addQuery("@get-local-operations-from-seq", "SELECT ClientNum, Snapshot FROM HISTORY_%s " +
                "WHERE DataIntKey = ? AND ClientNum = ? AND Seq >= ? " +
                "ORDER BY Seq ASC");

        queries.addQuery("@count-operations", "SELECT COUNT(*) AS count FROM HISTORY_%s" +
                " WHERE DataIntKey = ?");

        queries.addQuery("@delete-operation", "DELETE from HISTORY_%s WHERE DataIntKey = ? AND LocalLamport = ?");

        queries.addQuery("@delete-all-operations", "DELETE from HISTORY_%s WHERE DataIntKey = ?");

        queries.addQuery("@get-create-operations", "SELECT * FROM HISTORY_%s WHERE Type = ? AND DataIntKey = ?");

        queries.addQuery("@update-snapshot",
                "UPDATE HISTORY_%s SET Snapshot = ? WHERE DataIntKey = ? AND LocalLamport = ?");

        queries.addQuery("@get-min-localLamport", "SELECT MIN(LocalLamport) as MinLocalLamport FROM HISTORY_%s " +
                "WHERE DataIntKey = ?");

        queries.addQuery("@get-all-seq-of-local-operations", "SELECT Seq FROM HISTORY_%s " +
                "WHERE DataIntKey = ? AND ClientNum = ? ORDER BY Seq ASC");
    }

}

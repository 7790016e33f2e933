/*
 * Stores and reads the workspace's client rows through SQL text held in a QueryMap, which the
 * static initializer fills before any method can run. Every method takes an SQLiteLogger and looks
 * its statement up by an "@" tag. Writes go through execute or insert. Reads go through query with
 * an anonymous QueryTask, which copies its result into a final one-element array or list that the
 * method then returns. insertClient gives the ClientKey that the update methods take, while the
 * existence check, delete, list and load go by local key.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One CLIENTS row per client of the workspace, found by its local key (the client's name).
 * createTable makes the layout migration 001 starts from, with an Anonymous flag; every other
 * statement uses the migrated layout, whose OwnerType is the lower-case UserType name.
 */
class Table4Client {
    /**
     * Each tag names one statement registered in initializeQueries, and the methods below fetch
     * their SQL only through these tags.
     */
    private static final String CREATE_TABLE = "@create-table";
    private static final String INSERT_CLIENT = "@insert-client";
    private static final String UPDATE_CLIENT = "@update-client";
    private static final String UPDATE_CUID = "@update-cuid";
    private static final String UPDATE_CLIENT_STATE = "@update-client-state";
    private static final String EXIST_CLIENT = "@exist-client";
    private static final String DELETE_CLIENT = "@delete-client";
    private static final String GET_CLIENT_LIST = "@get-client-list";
    private static final String LOAD_CLIENT = "@load-client";

    /**
     * Shared by every method of the class and filled once, by the static block below, when the
     * class is loaded.
     */
    private static QueryMap queries = new QueryMap();

    static {
        initializeQueries();
    }

    public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
        logger.execute(queries.get(CREATE_TABLE));
    }

    /**
     * Returns the ClientKey of the new row.
     */
    public static int insertClient(SQLiteLogger logger, ClientId cid, long createTime, long accessTime, int state)
            throws KaleidoStorageException {
        // The arguments bind in the column order of INSERT_CLIENT: ClientNum, Cuid, LocalKey,
        // Owner, OwnerType, CreateTime, AccessTime, State. The owner type is stored lower-cased,
        // so UserType.NORMAL becomes "normal", which loadClient upper-cases back for valueOf. The
        // row id from insert is narrowed to int.
        return (int) logger.insert(queries.get(INSERT_CLIENT), cid.getNum(), cid.getBytesCuid(), cid.getLocalKey(),
                cid.getOwner().toBytes(), cid.getOwnerType().name().toLowerCase(Locale.ROOT), createTime, accessTime, state);
    }

    public static void updateClient(SQLiteLogger logger, int clientKey, long accessTime, byte[] uid, int clientNum)
            throws KaleidoStorageException {
        // The arguments follow the SET order AccessTime, Owner, ClientNum, then the ClientKey of
        // the WHERE clause, so uid is written into the Owner column.
        logger.execute(queries.get(UPDATE_CLIENT), accessTime, uid, clientNum, clientKey);
    }

    public static void updateCuid(SQLiteLogger logger, int clientKey, byte[] cuid) throws KaleidoStorageException {
        logger.execute(queries.get(UPDATE_CUID), cuid, clientKey);
    }

    public static void updateClientState(SQLiteLogger logger, int clientKey, long accessTime, int state)
            throws KaleidoStorageException {
        // The access time is written together with the new state, so a state change also counts as
        // an access.
        logger.execute(queries.get(UPDATE_CLIENT_STATE), accessTime, state, clientKey);
    }

    public static boolean existClient(SQLiteLogger logger, String localKey) throws KaleidoStorageException {
        // The anonymous QueryTask can only read final locals, so the answer travels back through
        // this one-element array; it stays false unless handle sees a row.
        final boolean[] ret = new boolean[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                // LocalKey is UNIQUE, so at most one row matches and any row at all means the
                // client exists.
                ret[0] = cursor.next();
            }
        }, queries.get(EXIST_CLIENT), localKey);
        return ret[0];
    }

    public static void deleteClient(SQLiteLogger logger, String localKey) throws KaleidoStorageException {
        // Only the CLIENTS row goes; this statement leaves rows of other tables under the same
        // ClientKey in place.
        logger.execute(queries.get(DELETE_CLIENT), localKey);
    }

    /**
     * The local keys of all clients, oldest client first.
     */
    public static List<String> getClientList(SQLiteLogger logger) throws KaleidoStorageException {
        final List<String> ret = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    // The rows arrive in ascending ClientKey, and each local key is added as it is
                    // read, so the list keeps that order.
                    ret.add(cursor.getString("LocalKey"));
                }
            }
        }, queries.get(GET_CLIENT_LIST));
        return ret;
    }

    /**
     * Rebuilds the stored client, its ClientKey set; null when no client has this local key. A
     * row with no owner gets Dtuid.nullOne, the owner of a new ClientId.
     */
    public static RecordClient loadClient(SQLiteLogger logger, String localKey) throws KaleidoStorageException {
        final RecordClient[] ret = new RecordClient[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                // Without a matching row ret[0] stays null, which is what loadClient then returns.
                if (!cursor.next()) {
                    return;
                }
                byte[] owner = cursor.getBlob("Owner");
                RecordClient record = new RecordClient();
                // OwnerType is upper-cased for valueOf, so a stored "normal" gives
                // UserType.NORMAL; text that names no constant makes valueOf throw
                // IllegalArgumentException.
                record.cid = new ClientId(new PrivUid.Cuid(cursor.getBlob("Cuid")), cursor.getInt("ClientNum"),
                        cursor.getString("LocalKey"), cursor.getInt("ClientKey"),
                        owner == null ? PrivUid.Dtuid.nullOne : new PrivUid.Dtuid(owner),
                        UserType.valueOf(cursor.getString("OwnerType").toUpperCase(Locale.ROOT)));
                record.createTime = cursor.getLong("CreateTime");
                record.accessTime = cursor.getLong("AccessTime");
                record.state = cursor.getInt("State");
                ret[0] = record;
            }
        }, queries.get(LOAD_CLIENT), localKey);
        return ret[0];
    }

    /**
     * Registers each statement under its tag; the static block runs this once, before any method
     * reads queries.
     */
    private static void initializeQueries() {
        // Migration 001 renames this table and copies its rows into the layout with OwnerType.
        queries.addQuery(CREATE_TABLE, "CREATE TABLE IF NOT EXISTS CLIENTS (\n"
                + "ClientKey      INTEGER     PRIMARY KEY,\n"
                + "ClientNum      INTEGER     NOT NULL,\n"
                + "Cuid           BLOB        NOT NULL,\n"
                + "LocalKey       VARCHAR     UNIQUE,\n"
                + "Owner          BLOB        NULL,\n"
                + "Anonymous      INTEGER     NOT NULL,\n"
                + "CreateTime     BIGINT      NOT NULL,\n"
                + "AccessTime     BIGINT      NULL,\n"
                + "State          INTEGER     NOT NULL)");

        queries.addQuery(INSERT_CLIENT, "INSERT INTO CLIENTS "
                + "(ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)");

        // Owner is rewritten here together with the access time and client number, while Cuid has
        // its own statement.
        queries.addQuery(UPDATE_CLIENT, "UPDATE CLIENTS SET AccessTime = ?, Owner = ?, ClientNum = ? WHERE ClientKey = ?");

        queries.addQuery(UPDATE_CUID, "UPDATE CLIENTS SET Cuid = ? WHERE ClientKey = ?");

        queries.addQuery(UPDATE_CLIENT_STATE, "UPDATE CLIENTS SET AccessTime = ?, State = ? WHERE ClientKey = ?");

        queries.addQuery(EXIST_CLIENT, "SELECT ClientKey FROM CLIENTS WHERE LocalKey = ?");

        queries.addQuery(DELETE_CLIENT, "DELETE FROM CLIENTS WHERE LocalKey = ?");

        queries.addQuery(GET_CLIENT_LIST, "SELECT LocalKey FROM CLIENTS ORDER BY ClientKey ASC");

        queries.addQuery(LOAD_CLIENT, "SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, "
                + "AccessTime, State FROM CLIENTS WHERE LocalKey = ?");
    }
}

/*
 * Stores one serialized snapshot per data item in the shared SNAPSHOT table, keyed by DataIntKey.
 * Inserts and updates address rows by that key directly. The per-client delete and count go
 * through the DATATYPES table, which maps a client key, and optionally a data key, to its
 * DataIntKey values.
 */
package com.naver.kaleido;

class Table4Snapshot {
    private static final String CREATE_TABLE = "@create-table";
    private static final String DROP_TABLE = "@drop-table";
    private static final String INSERT_SNAPSHOT = "@insert-snapshot";
    private static final String DELETE_SNAPSHOT = "@delete-snapshot";
    private static final String DELETE_ALL_SNAPSHOT_IN_CLIENT = "@delete-all-snapshot-in-client";
    private static final String UPDATE_SNAPSHOT = "@update-snapshot";
    private static final String LOAD_SNAPSHOT = "@load-snapshot";
    private static final String COUNT_ALL_SNAPSHOTS_IN_CLIENT = "@count-all-snapshots";

    /**
     * Filled once by the static block with the statements named by the constants above.
     */
    private static QueryMap queries = new QueryMap();

    static {
        initializeQueries();
    }

    public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
        logger.execute(queries.get(CREATE_TABLE));
    }

    public static void dropTable(SQLiteLogger logger) throws KaleidoStorageException {
        logger.execute(queries.get(DROP_TABLE));
    }

    /**
     * Narrows the long returned by logger.insert to int; DataIntKey is an INTEGER PRIMARY KEY, so
     * a second insert for the same key violates it.
     */
    public static int insertSnapshot(SQLiteLogger logger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException {
        return (int) logger.insert(queries.get(INSERT_SNAPSHOT), dataIntKey, snapshot);
    }

    /**
     * Arguments follow the placeholder order of the UPDATE, snapshot first and then the key; a key
     * with no row changes nothing.
     */
    public static void updateSnapshot(SQLiteLogger logger, int dataIntKey, byte[] snapshot) throws KaleidoStorageException {
        logger.execute(queries.get(UPDATE_SNAPSHOT), snapshot, dataIntKey);
    }

    /**
     * Deletes the snapshot of the data item whose DATATYPES entry has this client key and key, so
     * that entry must still exist when this runs.
     */
    public static void deleteSnapshot(SQLiteLogger logger, int clientKey, String key) throws KaleidoStorageException {
        logger.execute(queries.get(DELETE_SNAPSHOT), clientKey, key);
    }

    /**
     * Uses the same subquery without the key filter, removing the snapshots of every data item of
     * the client.
     */
    public static void deleteAllSnapshotInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
        logger.execute(queries.get(DELETE_ALL_SNAPSHOT_IN_CLIENT), clientKey);
    }

    /**
     * Reads the single row that COUNT returns; the number counts the client's DATATYPES entries,
     * not rows of SNAPSHOT.
     */
    public static int countAllSnapshotsInClient(SQLiteLogger logger, final int clientKey) throws KaleidoStorageException {
        final int[] ret = { 0 };
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    ret[0] = cursor.getInt("COUNT");
                }
            }
        }, queries.get(COUNT_ALL_SNAPSHOTS_IN_CLIENT), clientKey);

        return ret[0];
    }

    private static void initializeQueries() {
        queries.addQuery(CREATE_TABLE, "CREATE TABLE IF NOT EXISTS SNAPSHOT (\n"
                + "DataIntKey      INTEGER     PRIMARY KEY,\n"
                + "Snapshot        BLOB        NOT NULL\n"
                + ")");

        queries.addQuery(DROP_TABLE, "DROP TABLE SNAPSHOT");

        queries.addQuery(INSERT_SNAPSHOT, "INSERT INTO SNAPSHOT (DataIntKey, Snapshot) VALUES (?, ?)");

        queries.addQuery(DELETE_SNAPSHOT, "DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ? AND Key = ?)");

        queries.addQuery(DELETE_ALL_SNAPSHOT_IN_CLIENT, "DELETE FROM SNAPSHOT WHERE DataIntKey IN (SELECT DataIntKey FROM DATATYPES WHERE ClientKey = ?)");

        queries.addQuery(UPDATE_SNAPSHOT, "UPDATE SNAPSHOT SET Snapshot = ? WHERE DataIntKey = ?");

        queries.addQuery(LOAD_SNAPSHOT, "SELECT Snapshot FROM SNAPSHOT WHERE DataIntKey = ?");

        queries.addQuery(COUNT_ALL_SNAPSHOTS_IN_CLIENT, "SELECT COUNT(DataIntKey) AS COUNT FROM DATATYPES WHERE ClientKey = ?");
    }

}

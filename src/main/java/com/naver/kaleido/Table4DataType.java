/*
 * Maps data types to DATATYPES rows and back, with the SQL kept in a QueryMap filled once at class
 * load. Writes flatten a KaleidoDataTypeImpl into type and state codes plus toBytes blobs. Reads
 * come in two shapes: cursorToRecord rebuilds the operation id, checkpoint, state, property bytes
 * and a snapshot joined from SNAPSHOT, while cursorToDatatype builds a fresh instance through
 * DataFactory from the type, dtuid, key, spec and property. Reads by DataIntKey also match the
 * client's key, so a key belonging to another client finds nothing. insertDatatype gives the
 * DataIntKey that the update, checkpoint and owner methods take.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * One DATATYPES row per data type of a client, keyed by DataIntKey; its snapshot lives in the
 * SNAPSHOT table under the same key.
 */
class Table4DataType {
    private static final String CREATE_TABLE = "@create-table";
    private static final String INSERT_DATATYPE = "@insert-datatype";
    private static final String UPDATE_DATATYPE = "@update-datatype";
    private static final String LOAD_DATATYPE = "@load-datatype";
    private static final String GET_RAW_DATATYPE = "@get-raw-datatype";
    private static final String PREFETCH_ALL_DATATYPES = "@prefetch-all-datatypes";
    private static final String PREFETCH_DATATYPE = "@prefetch-datatype";
    private static final String DELETE_DATATYPE = "@delete-datatype";
    private static final String DELETE_ALL_DATATYPES_IN_CLIENT = "@delete-all-datatypes-in-client";
    private static final String UPDATE_CHECKPOINT = "@update-checkpoint";
    private static final String UPDATE_OWNER = "@update-owner";

    /**
     * Shared by every method and filled once by the static block before any of them can run.
     */
    private static QueryMap queries = new QueryMap();

    static {
        initializeQueries();
    }

    public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
        logger.execute(queries.get(CREATE_TABLE));
    }

    /**
     * Returns the DataIntKey of the new row.
     */
    public static int insertDatatype(SQLiteLogger logger, int clientKey, KaleidoDataTypeImpl datatype)
            throws KaleidoStorageException {
        // The arguments bind in the column order of INSERT_DATATYPE. Type gets the FullDataType
        // code and State the FullDataState code. The property is written with toBytes(false), and
        // its owner also goes into the Owner column, where ownerBytes turns a null owner into SQL
        // NULL. The row id is narrowed to int.
        return (int) logger.insert(queries.get(INSERT_DATATYPE), clientKey, datatype.getKey(),
                datatype.getDtuid().toBytes(), datatype.getFullType().code, datatype.getFullTypeSpec().toBytes(),
                datatype.getOpId().toBytes(), datatype.getCheckPoint().toBytes(), datatype.getFullState().getCode(),
                datatype.getProperty().toBytes(false), ownerBytes(datatype.getProperty().getOwner()));
    }

    /**
     * Rewrites everything but the client and type, which never change; the key changes after a
     * create key conflict.
     */
    public static void updateDatatype(SQLiteLogger logger, int dataIntKey, KaleidoDataTypeImpl datatype)
            throws KaleidoStorageException {
        // The arguments follow the SET order of UPDATE_DATATYPE, with dataIntKey last for the
        // WHERE clause; ClientKey and Type are absent from the statement and so keep their
        // inserted values.
        logger.execute(queries.get(UPDATE_DATATYPE), datatype.getKey(), datatype.getDtuid().toBytes(),
                datatype.getFullTypeSpec().toBytes(), datatype.getOpId().toBytes(), datatype.getCheckPoint().toBytes(),
                datatype.getFullState().getCode(), datatype.getProperty().toBytes(false),
                ownerBytes(datatype.getProperty().getOwner()), dataIntKey);
    }

    /**
     * The DataIntKey and record of the client's data type with this key, or null.
     */
    public static AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(SQLiteLogger logger, ClientId cid,
            String dataKey) throws KaleidoStorageException {
        // Java does not allow creating an array of a generic type, so a raw SimpleEntry array is
        // made and the unchecked assignment is silenced.
        @SuppressWarnings("unchecked")
        final AbstractMap.SimpleEntry<Integer, RecordKaleidoData>[] ret = new AbstractMap.SimpleEntry[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                // The client's key and the data key select at most the first row; with none,
                // ret[0] stays null and the method returns null.
                if (cursor.next()) {
                    // The DataIntKey comes from the same row as the record, so the caller can use
                    // it for later updates of this data type.
                    ret[0] = new AbstractMap.SimpleEntry<>(cursor.getInt("DataIntKey"), cursorToRecord(cursor));
                }
            }
        }, queries.get(LOAD_DATATYPE), cid.getKey(), dataKey);
        return ret[0];
    }

    /**
     * The record of the client's data type under dataIntKey, or null.
     */
    public static RecordKaleidoData getRawDatatype(SQLiteLogger logger, ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        final RecordKaleidoData[] ret = new RecordKaleidoData[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor.next()) {
                    // The same query also matches the client's key, so a DataIntKey of another
                    // client gives null here.
                    ret[0] = cursorToRecord(cursor);
                }
            }
        }, queries.get(GET_RAW_DATATYPE), dataIntKey, cid.getKey());
        return ret[0];
    }

    /**
     * New instances of every data type of the client, by DataIntKey. They carry the stored type,
     * spec, key, dtuid and property with the client's number; their contents are loaded later.
     */
    public static Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(SQLiteLogger logger, final ClientId cid)
            throws KaleidoStorageException {
        // A HashMap, so callers get no order among the data types.
        final Map<Integer, KaleidoDataTypeImpl> ret = new HashMap<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                while (cursor.next()) {
                    // DataIntKey is the primary key, so each row gives its own entry and none
                    // overwrites another.
                    ret.put(cursor.getInt("DataIntKey"), cursorToDatatype(cid, cursor));
                }
            }
        }, queries.get(PREFETCH_ALL_DATATYPES), cid.getKey());
        return ret;
    }

    /**
     * Like prefetchAllDatatypes for one data type; null when it is not stored.
     */
    public static KaleidoDataTypeImpl prefetchDatatype(SQLiteLogger logger, final ClientId cid, int dataIntKey)
            throws KaleidoStorageException {
        final KaleidoDataTypeImpl[] ret = new KaleidoDataTypeImpl[1];
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor.next()) {
                    // Only the first row is read; the DataIntKey and client's key together select
                    // at most one.
                    ret[0] = cursorToDatatype(cid, cursor);
                }
            }
        }, queries.get(PREFETCH_DATATYPE), dataIntKey, cid.getKey());
        return ret[0];
    }

    public static void deleteDatatype(SQLiteLogger logger, int clientKey, String key) throws KaleidoStorageException {
        // Removes by client and data key rather than DataIntKey; this statement does not touch the
        // SNAPSHOT row stored under the same DataIntKey.
        logger.execute(queries.get(DELETE_DATATYPE), clientKey, key);
    }

    public static void deleteAllDatatypesInClient(SQLiteLogger logger, int clientKey) throws KaleidoStorageException {
        // Removes every data type of the client in one statement and leaves SNAPSHOT rows alone.
        logger.execute(queries.get(DELETE_ALL_DATATYPES_IN_CLIENT), clientKey);
    }

    public static void updateCheckPoint(SQLiteLogger logger, int dataIntKey, CheckPoint cp)
            throws KaleidoStorageException {
        // Only the CheckPoint column is rewritten; OpId, State and Property keep their stored
        // values.
        logger.execute(queries.get(UPDATE_CHECKPOINT), cp.toBytes(), dataIntKey);
    }

    /**
     * Only the Owner column changes; the property blob keeps its owner until the next update.
     */
    public static void updateOwner(SQLiteLogger logger, int dataIntKey, Dtuid owner) throws KaleidoStorageException {
        logger.execute(queries.get(UPDATE_OWNER), ownerBytes(owner), dataIntKey);
    }

    private static byte[] ownerBytes(Dtuid owner) {
        // A null owner becomes SQL NULL, which the nullable Owner column accepts; any other owner
        // is stored in its toBytes form.
        return owner == null ? null : owner.toBytes();
    }

    private static RecordKaleidoData cursorToRecord(SQLiteCursor cursor) {
        RecordKaleidoData record = new RecordKaleidoData();
        // The column names are the aliases given in LOAD_DATATYPE and GET_RAW_DATATYPE, which use
        // the same names, so one helper serves both queries.
        record.opId = OperationId.fromBytes(cursor.getBlob("OpId"));
        record.cp = CheckPoint.fromBytes(cursor.getBlob("CheckPoint"));
        // State is read as an int and narrowed to byte, because FullDataState codes are bytes.
        record.state = FullDataState.fromCode((byte) cursor.getInt("State"));
        // Null when the data type has no SNAPSHOT row, since both queries use a LEFT JOIN.
        record.snapshot = cursor.getBlob("Snapshot");
        record.property = cursor.getBlob("Property");
        return record;
    }

    private static KaleidoDataTypeImpl cursorToDatatype(ClientId cid, SQLiteCursor cursor) {
        // The client number comes from cid rather than from the row. The property is read with the
        // same false flag that the writes pass to toBytes, and the spec and dtuid are rebuilt from
        // their stored blobs.
        return DataFactory.create(FullDataType.fromCode((byte) cursor.getInt("Type")),
                new Dtuid(cursor.getBlob("Dtuid")), cursor.getString("Key"), cid.getNum(),
                FullDataTypeSpec.fromBytes(cursor.getBlob("TypeSpec")),
                DataProperty.fromBytes(cursor.getBlob("Property"), false));
    }

    private static void initializeQueries() {
        // Type and State hold the FullDataType and FullDataState codes; the blobs hold the
        // toBytes form of the spec, operation id, checkpoint, property and owner.
        queries.addQuery(CREATE_TABLE, "CREATE TABLE IF NOT EXISTS DATATYPES (\n"
                + "DataIntKey     INTEGER     PRIMARY KEY,\n"
                + "ClientKey      INTEGER     NOT NULL,\n"
                + "Key            VARCHAR     NOT NULL,\n"
                + "Dtuid          BLOB        NOT NULL,\n"
                + "Type           INTEGER     NOT NULL,\n"
                + "TypeSpec       BLOB        NOT NULL,\n"
                + "OpId           BLOB        NOT NULL,\n"
                + "CheckPoint     BLOB        NOT NULL,\n"
                + "State          INTEGER     NOT NULL,\n"
                + "Property       BLOB        NOT NULL,\n"
                + "Owner          BLOB        NULL)");

        queries.addQuery(INSERT_DATATYPE, "INSERT INTO DATATYPES "
                + "(ClientKey, Key, Dtuid, Type, TypeSpec, OpId, CheckPoint, State, Property, Owner) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        queries.addQuery(UPDATE_DATATYPE, "UPDATE DATATYPES SET Key = ?, Dtuid = ?, TypeSpec = ?, OpId = ?, CheckPoint = ?, "
                + "State = ?, Property = ?, Owner = ? WHERE DataIntKey = ?");

        // The LEFT JOIN keeps a data type that has no SNAPSHOT row, and yields a null Snapshot for
        // it.
        queries.addQuery(LOAD_DATATYPE, "SELECT D.DataIntKey AS DataIntKey, D.OpId AS OpId, D.CheckPoint AS CheckPoint, "
                + "D.State AS State, D.Property AS Property, S.Snapshot AS Snapshot "
                + "FROM DATATYPES D LEFT JOIN SNAPSHOT S ON S.DataIntKey = D.DataIntKey "
                + "WHERE D.ClientKey = ? AND D.Key = ?");

        queries.addQuery(GET_RAW_DATATYPE, "SELECT D.OpId AS OpId, D.CheckPoint AS CheckPoint, D.State AS State, "
                + "D.Property AS Property, S.Snapshot AS Snapshot "
                + "FROM DATATYPES D LEFT JOIN SNAPSHOT S ON S.DataIntKey = D.DataIntKey "
                + "WHERE D.DataIntKey = ? AND D.ClientKey = ?");

        // The prefetch reads only what DataFactory.create needs, leaving out OpId, CheckPoint,
        // State and the snapshot.
        queries.addQuery(PREFETCH_ALL_DATATYPES, "SELECT DataIntKey, Key, Dtuid, Type, TypeSpec, Property "
                + "FROM DATATYPES WHERE ClientKey = ?");

        queries.addQuery(PREFETCH_DATATYPE, "SELECT DataIntKey, Key, Dtuid, Type, TypeSpec, Property "
                + "FROM DATATYPES WHERE DataIntKey = ? AND ClientKey = ?");

        queries.addQuery(DELETE_DATATYPE, "DELETE FROM DATATYPES WHERE ClientKey = ? AND Key = ?");

        queries.addQuery(DELETE_ALL_DATATYPES_IN_CLIENT, "DELETE FROM DATATYPES WHERE ClientKey = ?");

        queries.addQuery(UPDATE_CHECKPOINT, "UPDATE DATATYPES SET CheckPoint = ? WHERE DataIntKey = ?");

        // Only the Owner column is set here, while the Property blob keeps whatever it was last
        // written with.
        queries.addQuery(UPDATE_OWNER, "UPDATE DATATYPES SET Owner = ? WHERE DataIntKey = ?");
    }
}

package com.naver.kaleido;

import java.util.List;

/**
 * Storage queries of a workspace: its clients, on top of the datatype queries. One instance is
 * shared by the clients of a workspace, so it is reference counted.
 */
interface StorageQueries extends StorageQueries4DataType {
    /**
     * Creates the tables that do not exist yet and runs the migrations not yet recorded.
     */
    void initWorkspaceTables() throws KaleidoStorageException;

    /**
     * Returns the key the new client row is stored under.
     */
    int insertClient(ClientId cid, long createTime, long accessTime, int state)
            throws KaleidoStorageException;

    int updateClient(ClientId cid, long accessTime, byte[] uid) throws KaleidoStorageException;

    void changeCuid(ClientId cid) throws KaleidoStorageException;

    /**
     * Removes the client with its history, snapshots and datatypes.
     */
    void deleteClient(ClientId cid) throws KaleidoStorageException;

    /**
     * The names (local keys) of the stored clients.
     */
    List<String> getClientList() throws KaleidoStorageException;

    boolean existClient(String name) throws KaleidoStorageException;

    /**
     * The stored client of this name, or null.
     */
    RecordClient loadClient(String name) throws KaleidoStorageException;

    void updateClientState(int key, long accessTime, int state) throws KaleidoStorageException;

    /**
     * Releases one reference; the last one closes the store.
     */
    void close() throws KaleidoStorageException;

    /**
     * Takes one reference and returns the new count.
     */
    int ref();

    /**
     * Releases one reference and returns the new count.
     */
    int unref();

    /**
     * True while at least one reference is held.
     */
    boolean isOpened();
}

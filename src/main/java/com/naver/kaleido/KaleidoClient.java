package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

/**
 * A client of one workspace: it holds the client's data types in the local store and syncs them
 * with the Kaleido server through a SyncAgent. Get one from KaleidoManager.getClient.
 */
public interface KaleidoClient {
    /**
     * The data type stored under the key, loaded from the local store if needed, or null.
     */
    <T extends KaleidoDataType> T getDataType(@Nonnull String key);

    <T extends KaleidoDataType> T getDataType(@Nonnull String key, DataHandler<? extends KaleidoDataType> handler);

    int sizeOfDataTypes();

    boolean contains(@Nonnull String key);

    boolean contains(@Nonnull KaleidoDataType data);

    Future<OnSync> sync(BasicHandler<OnSync> handler);

    Future<OnSync> sync();

    Set<String> getKeySetOfAttachedDataTypes();

    /**
     * Loads every stored data type; null when the local store fails.
     */
    Map<String, KaleidoDataType> getAndLoadAllDataTypes();

    boolean isConnected();

    String getName();

    String getWorkspaceKey();

    Authentication getAuthentication();

    void setAuthentication(Authentication authentication);

    /**
     * The agent's sync type, or "NONE" without an agent.
     */
    String getSyncType();

    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent);

    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler);

    Future<OnConnect> connect(@Nonnull SyncAgent syncAgent);

    /**
     * Null while the client is not connected.
     */
    Future<UserQueryResult> queryUser(String userId);

    Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler);

    Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExists, BasicHandler<UserQueryResult> handler);

    void disconnect();

    KaleidoAcl getDefaultAcl();

    void setDefaultAcl(KaleidoAcl kaleidoAcl);
}

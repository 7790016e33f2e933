package com.naver.kaleido;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's start. Call init once, then get a client per workspace and name. Each workspace keeps
 * its clients and data types in its own store, &lt;storageDirectory&gt;/&lt;workspaceKey&gt;.db, shared
 * by the clients of that workspace.
 */
public final class KaleidoManager {
    private static String storageDirectory;
    private static String initializedClassName;
    private static final Map<String, StorageQueries> stores = new HashMap<>();

    private KaleidoManager() {
    }

    /**
     * Loads the settings JSON at configPath (a URL or a class-path resource; null keeps the
     * current settings) and keeps the stores under storageDirectory.
     */
    public static synchronized void init(String storageDirectory, String configPath) {
        if (configPath != null) {
            Config.load(Config.class, configPath);
        }
        new File(storageDirectory).mkdirs();
        KaleidoManager.storageDirectory = storageDirectory;
        initializedClassName = new Throwable().getStackTrace()[1].getClassName();
    }

    /**
     * The class that called init, reported to the server when a client is created.
     */
    static String getInitializedClassName() {
        return initializedClassName;
    }

    private static StorageQueries openStore(String workspaceKey) {
        if (storageDirectory == null) {
            throw new KaleidoRuntimeException("KaleidoManager is not initialized.");
        }
        StorageQueries storage = stores.get(workspaceKey);
        if (storage == null) {
            File file = new File(storageDirectory, workspaceKey + ".db");
            storage = new StorageQueriesSQLiteImpl(new SQLiteLogger(file.getPath()));
            storage.initWorkspaceTables();
            stores.put(workspaceKey, storage);
        }
        storage.ref();
        return storage;
    }

    private static void closeStore(String workspaceKey) {
        StorageQueries storage = stores.get(workspaceKey);
        storage.close();
        if (!storage.isOpened()) {
            stores.remove(workspaceKey);
        }
    }

    /**
     * The stored client of this name, or a new one stored now; null when the store fails. An
     * authentication of another user type than the stored client's is refused.
     */
    public static synchronized KaleidoClient getClient(String workspaceKey, String name, Authentication auth) {
        StorageQueries storage = openStore(workspaceKey);
        try {
            ClientId cid = storage.existClient(name)
                    ? storage.loadClient(name).cid
                    : ClientId.createLocal(name, auth.getOwnerType());
            if (!AuthValidator.checkAuthType(cid.getOwnerType(), auth)) {
                throw new KaleidoRuntimeException("improper authentication is set.");
            }
            KaleidoClientImpl client = new KaleidoClientImpl(cid, new PrivAuthentication(auth), workspaceKey, storage);
            if (client.init()) {
                return client;
            }
        } catch (KaleidoStorageException e) {
            KaleidoClientImpl.log.error("Failed to get KaleidoClient.", e);
        } catch (RuntimeException e) {
            closeStore(workspaceKey);
            throw e;
        }
        closeStore(workspaceKey);
        return null;
    }

    /**
     * Disconnects and releases the client, stores its state and releases its store.
     */
    public static synchronized void destroyClient(KaleidoClient client) {
        KaleidoClientImpl impl = (KaleidoClientImpl) client;
        StorageQueries storage = stores.get(impl.getWorkspaceKey());
        int clientKey = impl.getClientId().getKey();
        try {
            impl.destroy().get();
            storage.updateClientState(clientKey, System.currentTimeMillis(), impl.getState().getCode());
        } catch (Exception e) {
            KaleidoClientImpl.log.error("Failed to destroy KaleidoClient.", e);
        } finally {
            closeStore(impl.getWorkspaceKey());
        }
    }

    /**
     * Names of the clients stored for the workspace.
     */
    public static synchronized List<String> getClientList(String workspaceKey) {
        openStore(workspaceKey);
        try {
            return stores.get(workspaceKey).getClientList();
        } finally {
            closeStore(workspaceKey);
        }
    }
}

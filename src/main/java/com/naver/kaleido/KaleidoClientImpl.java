/*
 * Runs one local client of a workspace. It keeps the client id, a DataManager over stored data, a
 * PushPullTask shared by the DataManager and the sync agent, and a sync agent that is attached
 * while connecting or connected. connect goes through the single ConnectCall, which runs on
 * FixedExecutorService. It sends ClientCreate when no client number is assigned and ClientActivate
 * otherwise, then returns the outcome the reply handlers record through finishWithCode. The
 * request handlers apply server data only while useCount shows the client available, and destroy
 * waits for that count to reach zero before tearing the client down.
 */
package com.naver.kaleido;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class KaleidoClientImpl implements KaleidoClient {
  final static Logger log = LoggerFactory.getLogger(KaleidoClientImpl.class);
  private SyncAgent syncAgent;
  private KaleidoUser owner;
  private PrivAuthentication privAuthentication;
  private String workspaceKey;
  private ClientId cid;
  /**
   * Volatile because reconnect, disconnect and isConnected read it without a lock while the
   * connect thread writes it through setState.
   */
  private volatile ClientState state;
  private StorageQueries storageQueries;
  private DataManager dataManager;
  private KaleidoAcl defaultAcl;
  private LogUtils.LogHeader header;
  /**
   * Counts request handlers currently applying server data. destroy swaps 0 for Integer.MIN_VALUE,
   * so every later increment stays negative, for example MIN_VALUE + 1, and accquireAvailability
   * returns false from then on.
   */
  private AtomicInteger useCount = new AtomicInteger(0);
  private PushPullTask pushPullTask = null;
  private ConnectCall connectCall;

  /**
   * Callbacks installed on each attached sync agent by setSyncAgent.
   */
  RequestHandlers requestHandlers = new RequestHandlers() {
    @Override
    public void handleServerPushOnly(PrivProtocol.ServerPushOnly spo) {
      try {
        // The increment in accquireAvailability happens even when it returns false, so the finally
        // block must still release to keep the count balanced.
        if (accquireAvailability() == false) {
          return;
        }
        dataManager.applyServerPushOnly(spo.opQueuePackMap);
      } finally {
        releaseAvailability();
      }
    }

    @Override
    public void handleClientActivateReply(PrivProtocol.ClientActivateReply reply) {
      log.info("{}{} receives REQ: {}", header, cid, reply);
      // Going OFFLINE first means every code except OK leaves the client offline.
      setState(ClientState.OFFLINE);
      switch (reply.code) {
        case PrivProtocol.ClientActivateReply.CODES.OK:
          setState(ClientState.ONLINE);
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.OK, "client is successfully activated"));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_CUID:
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.ERR_NOT_MATCHED_CUID, "Encountered internal error."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_CUID:
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.ERR_INVALID_CUID, "Client \"" + cid.getLocalKey() + "\" has been deleted in the Kaleido Cloud."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_INVALID_SYNCAGENT:
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.ERR_INVALID_SYNCAGENT, syncAgent.getSyncType().name() + " syncAgent is invalid."));
          break;
        case PrivProtocol.ClientActivateReply.CODES.ERR_NOT_MATCHED_OWNER:
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.ERR_NOT_MATCHED_OWNER, "Authenticated user is invalid"));
          break;
        default:
          connectCall.finishWithCode(new OnConnect(getClient(), OnConnect.Code.ERR_INTERNAL, "Unexpected case."));
          break;
      }
    }

    @Override
    public void handleClientPushPullReply(PrivProtocol.ClientPushPullReply cppr) {
      try {
        if (accquireAvailability() == false) {
          return;
        }
        dataManager.applyOpQueuePackList(cppr.opQueuePacks);
      } finally {
        releaseAvailability();
      }
    }
  };

  /**
   * A new client starts OFFLINE with no sync agent. The DataManager, and later the sync agent,
   * share the same PushPullTask, and the log header is built from the cid just set.
   */
  KaleidoClientImpl(ClientId cid,
                    PrivAuthentication authentication,
                    String workspaceKey,
                    StorageQueries storageQueries) {
    this.cid = cid;
    this.state = ClientState.OFFLINE;

    this.pushPullTask = new PushPullTask(cid);
    this.storageQueries = storageQueries;
    this.dataManager = new DataManager(cid, storageQueries, this.pushPullTask);
    this.connectCall = new KaleidoClientImpl.ConnectCall();
    this.workspaceKey = workspaceKey;
    this.owner = new KaleidoUser();
    this.privAuthentication = authentication;
    this.defaultAcl = KaleidoAcl.create(PublicPermission.ALL_NONE_LOGIN_NONE);
    setHeader();
  }

  /**
   * Prepares storage and binds the client to its authentication and owner, returning false before
   * any binding if a storage call fails. When the id has no key yet, any stored row for it is
   * deleted and a fresh one inserted, with the current time as both timestamps and the current
   * state code.
   */
  boolean init() {
    try {
      if (cid.getKey() == null) {
        storageQueries.deleteClient(cid);
        storageQueries.insertClient(cid, System.currentTimeMillis(), System.currentTimeMillis(), state.getCode());
      }
      dataManager.prefetchAllDatatypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to init KaleidoClient.", e);
      return false;
    }
    setState(ClientState.OFFLINE);
    privAuthentication.setClient(this);
    owner.setUid(cid.getOwner());

    return true;
  }

  /**
   * Replaces the cuid in memory and in storage. Only an id that already has a key is changed, and
   * false comes back for an id without one or when the storage update fails.
   */
  boolean changeCuid(PrivUid.Cuid cuid) {
    if (cid.getKey() != null) {
      cid.setCuid(cuid);
      try {
        storageQueries.changeCuid(cid);
        return true;
      } catch (KaleidoStorageException e) {
        log.error("Failed to change client id.", e);
      }
    }
    return false;
  }

  void setHeader() {
    // Logs show NOT_ASSIGNED until the server gives a client number; handleClientCreateReply calls
    // this again after storing that number.
    int client = (cid != null) ? cid.getNum() : ClientId.NOT_ASSIGNED;
    header = new LogUtils.LogHeader(null, client);
  }

  KaleidoClient getClient() {
    return this;
  }

  /**
   * Spins on FixedExecutorService until no handler holds availability, then locks the count at
   * Integer.MIN_VALUE for good and tears down. The future yields true once this finishes.
   */
  Future<Boolean> destroy() {
    return FixedExecutorService.submit(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        while (useCount.compareAndSet(0, Integer.MIN_VALUE) == false) {
          continue;
        }
        doDestroy();
        return true;
      }
    });
  }

  /**
   * Disconnects first so the agent is detached and disposed before the DataManager and
   * PushPullTask it was given are ended. Methods that use cid or dataManager must not be called
   * afterwards, since both are nulled here.
   */
  private void doDestroy() {
    disconnect();
    dataManager.destroy();
    dataManager = null;
    pushPullTask.finish();
    pushPullTask = null;
    storageQueries = null;
    cid = null;
  }

  /**
   * Always increments, even when it returns false, so each call must be paired with
   * releaseAvailability.
   */
  boolean accquireAvailability() {
    return (useCount.incrementAndGet() > 0);
  }

  void releaseAvailability() {
    useCount.decrementAndGet();
  }

  /**
   * Blocks on the agent for the reply. A ClientCreateReply decides the outcome; any other reply,
   * or none, is turned into a connect result from the send code.
   */
  void sendClientCreate() {
    PrivProtocol.ClientCreate req = new PrivProtocol.ClientCreate(cid.getCuid(), syncAgent.getType());
    RequestSendResult result = syncAgent.synchronouslySendRequest(req);
    if (result.reply instanceof PrivProtocol.ClientCreateReply) {
      handleClientCreateReply((PrivProtocol.ClientCreateReply) result.reply);
    } else {
      handleOnSyncCodeForOnConnect(result.code);
    }
  }

  /**
   * Marks the agent online for this id and waits on the send future it exposes. Any exception
   * while waiting ends the connect with ERR_INTERNAL and leaves the state as it was.
   */
  void sendClientActivate() {
    syncAgent.setOnline(cid);

    try {
      RequestSendResult result = syncAgent.getRequestSendFuture().get();
      if (result.reply instanceof PrivProtocol.ClientActivateReply) {
        requestHandlers.handleClientActivateReply((PrivProtocol.ClientActivateReply) result.reply);
      } else {
        // Without an activate reply, the send code alone decides: OK goes ONLINE, anything else
        // OFFLINE.
        setState(result.code.isOk() ? ClientState.ONLINE : ClientState.OFFLINE);
        handleOnSyncCodeForOnConnect(result.code);
      }
    } catch (Exception e) {
      log.info("{}Fail to activate client :{}", header, e.getMessage());
      connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_INTERNAL, syncAgent.getSyncType().name() + " syncAgent fail to activate client."));
    }
  }

  /**
   * Maps a sync code to a connect result. Only OK and ERR_AUTHENTICATION keep a code of their own;
   * every other case becomes ERR_INTERNAL with its own message, so ERR_NETWORK_UNREACHABLE yields
   * ERR_INTERNAL with "unreachable network".
   */
  void handleOnSyncCodeForOnConnect(OnSync code)
  {
    OnConnect.Code connectCode = OnConnect.Code.ERR_INTERNAL;
    String msg = null;
    switch(code) {
      case OK:
        connectCode = OnConnect.Code.OK;
        msg = "Connected successfully" + " for " + syncAgent.getSyncType().name() + " syncAgent.";
        break;
      case ERR_CLIENT_CORRUPTED:
        msg = "client is corrupted" + " for ";
        break;
      case ERR_AUTHENTICATION:
        connectCode = OnConnect.Code.ERR_AUTHENTICATION;
        msg = "provided authentication is not matched with the original user";
        break;
      case ERR_NETWORK_UNREACHABLE:
        msg = "unreachable network";
        break;
      case ERR_UNKNOWN:
        msg = "fail to connect due to unknown error";
        break;
      default:
        msg = "internal error";
        break;
    }
    connectCall.finishWithCode(new OnConnect(this, connectCode, msg));
  }

  /**
   * Acts on the server's answer to ClientCreate. Each branch ends the connect through
   * finishWithCode, either directly or through sendClientCreate.
   */
  void handleClientCreateReply(PrivProtocol.ClientCreateReply reply) {
    switch (reply.code) {
      case PrivProtocol.ClientCreateReply.CODES.OK:
        // The assigned client number makes isServerAuthorized true, so later connects activate
        // instead of creating.
        cid.setNum(reply.getClientNum());
        cid.setOwner(reply.owner);
        owner.setUid(reply.owner);
        // A storage failure ends the connect with ERR_DISK_EXCEPTION and skips going ONLINE, while
        // the number and owner set above stay in memory.
        try {
          storageQueries.updateClient(cid, reply.createTime, owner.getUid().toBytes());
          dataManager.updateClientId();
        } catch (KaleidoStorageException e) {
          log.error("Failed to update client.", e);
          connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION, "Disk Exception is occurred while updating client."));
          break;
        }
        setState(ClientState.ONLINE);
        // Rebuilt so the logs carry the new client number.
        setHeader();
        log.info("{}Client Created: {} with {}", header, cid, syncAgent.toString());
        if (syncAgent != null) {
          syncAgent.setOnline(cid);
        }
        connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.OK, "Client is successfully connected"));
        break;
      case PrivProtocol.ClientCreateReply.CODES.ERR_INVALID_SYNCAGENT:
        connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_INVALID_SYNCAGENT, "Invalid sync agent."));
        break;
      // Code -102, logged as a duplicated cuid: a fresh cuid is stored and ClientCreate is sent
      // again. This repeats until the server accepts the cuid or storage fails.
      case -102:
        PrivUid.Cuid cuid = new PrivUid.Cuid();
        log.error("{}duplicated cuid: {} -> {}", header, cid.getStringCuid(), cuid.toString());
        if (changeCuid(cuid)) {
          sendClientCreate();
        } else {
          connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_DISK_EXCEPTION, "Disk Exception is occurred while changing client id."));
        }
        break;
      default:
        connectCall.finishWithCode(new OnConnect(this, OnConnect.Code.ERR_INTERNAL, "Unexpected case."));
        break;
    }
  }

  @Override
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key) {
    return getDataType(key, null);
  }

  @Override
  public <T extends KaleidoDataType> T getDataType(@Nonnull String key,
                                                   DataHandler<? extends KaleidoDataType> handler) {
    // Passes no type or spec, leaving both to the DataManager.
    return doGetDataType(key, null, null, handler);
  }

  <T extends KaleidoDataType> T doGetDataType(@Nonnull String key,
                                              DataType type,
                                              PrivDataTypeSpec.FullDataTypeSpec typeSpec,
                                              DataHandler<? extends KaleidoDataType> handler) {
    // A storage failure yields null. The cast is unchecked, so a caller asking for the wrong T
    // fails at its own assignment, not here.
    try {
      return (T) dataManager.getDatatype(key, type, typeSpec, handler);
    } catch (KaleidoStorageException e) {
      return null;
    }
  }

  @Override
  public int sizeOfDataTypes() {
    return dataManager.sizeOfAttachedData();
  }

  @Override
  public boolean contains(@Nonnull String key) {
    return dataManager.contains(key);
  }

  @Override
  public boolean contains(@Nonnull KaleidoDataType data) {
    return dataManager.contains(data.getKey());
  }

  void createKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl data) {
    try {
      dataManager.createKaleidoData(data);
    } catch (KaleidoStorageException e) {
      log.error("Failed to create DataType.", e);
    }
  }

  void attachKaleidoData(PrivKaleidoData.KaleidoDataTypeImpl data) {
    try {
      dataManager.attachKaleidoData(data);
    } catch (KaleidoStorageException e) {
      log.error("Failed to attach DataType.", e);
    }
  }

  @Override
  public Future<OnSync> sync(BasicHandler<OnSync> handler) {
    if (syncAgent == null) {
      // Without an agent the future completes at once with ERR_UNKNOWN.
      return new SimpleFutureCall<>(OnSync.ERR_UNKNOWN).getFuture(handler);
    }
    return syncAgent.sync(handler);
  }

  @Override
  public Set<String> getKeySetOfAttachedDataTypes() {
    return dataManager.getKeySetOfAttachedDataTypes();
  }

  @Override
  public Map<String, KaleidoDataType> getAndLoadAllDataTypes() {
    try {
      return dataManager.getAndLoadAllDataTypes();
    } catch (KaleidoStorageException e) {
      log.error("Failed to load list of DataType.", e);
    }
    // Reached only after a storage failure.
    return null;
  }

  @Override
  public Future<OnSync> sync() {
    return sync(null);
  }

  @Override
  public boolean isConnected() {
    return (state == ClientState.ONLINE);
  }

  @Override
  public String getName() {
    return (cid != null) ? cid.getLocalKey() : null;
  }

  @Override
  public String getWorkspaceKey() {
    return workspaceKey;
  }

  @Override
  public Authentication getAuthentication() {
    return privAuthentication.getAuthentication();
  }

  @Override
  public void setAuthentication(Authentication authentication) {
    if (authentication == null) {
      throw new KaleidoRuntimeException("the authentication is null.");
    }

    // The authentication must fit the owner type recorded in the client id. Both checks throw
    // before anything changes.
    boolean valid = AuthValidator.checkAuthType(getClientId().getOwnerType() ,authentication);
    if (valid == false) {
      throw new KaleidoRuntimeException("improper authentication is set.");
    }
    privAuthentication.setAuthentication(authentication);

    if (syncAgent != null) {
      // Pushes the new credentials into an attached agent; without one, the next setSyncAgent
      // hands them over through init.
      syncAgent.setAuthentication(privAuthentication);
    }
  }

  @Override
  public String getSyncType() {
    if (syncAgent != null) {
      return syncAgent.getSyncType().name();
    }
    return "NONE";
  }

  @Override
  public String toString() {
    return String.format("Kaleido Client [Workspace key : %s, State : %s] %s", workspaceKey, getState().name(), dataManager);
  }

  boolean isServerAuthorized() {
    // True once handleClientCreateReply has stored a server-assigned number.
    return cid.getNum() != ClientId.NOT_ASSIGNED;
  }

  ClientId getClientId() {
    return cid;
  }

  synchronized ClientState getState() {
    return state;
  }

  /**
   * Not synchronized; the volatile write makes the new state visible to other readers at once.
   */
  void setState(ClientState newState) {
    ClientState previousState = state;
    this.state = newState;
    log.info("{}changes state {} -> {}", header, previousState.name(), state.name());
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // Only an ONLINE client is disconnected first; the agent passed in then goes through the
    // normal connect path.
    if (state == ClientState.ONLINE) {
      disconnect();
    }
    return connect(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> reconnect(@Nonnull SyncAgent syncAgent) {
    return reconnect(syncAgent, null);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
    // An attached agent that is already online short-circuits to an OK result without touching
    // ConnectCall. The message names the type of the agent passed in, not the attached one.
    if (this.syncAgent != null && this.syncAgent.isOnline()) {
      OnConnect result = new OnConnect(this, OnConnect.Code.OK, syncAgent.getSyncType().name() + " syncAgent has already connected.");
      return (new SimpleFutureCall<OnConnect>(result)).getFuture(handler);
    }
    return connectCall.getFuture(syncAgent, handler);
  }

  @Override
  public Future<OnConnect> connect(@Nonnull SyncAgent syncAgent) {
    return connect(syncAgent, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId) {
    return queryUserForMasterUser(userId, false, null);
  }

  @Override
  public Future<UserQueryResult> queryUser(String userId, BasicHandler<UserQueryResult> handler) {
    return queryUserForMasterUser(userId, false, handler);
  }

  @Override
  public Future<UserQueryResult> queryUserForMasterUser(String userId, boolean makeIfNotExists, BasicHandler<UserQueryResult> handler) {
    // Returns null, not a future, when the client is not connected.
    if (isConnected()) {
      return new UserQueryCall().getFuture(userId, makeIfNotExists, handler);
    }
    return null;
  }

  KaleidoUser getOwner() {
    return owner;
  }

  /**
   * Binds the agent to this client's authentication, push-pull task and reply handlers. It is
   * called by the caller that wins ConnectCall's phase.
   */
  private void setSyncAgent(SyncAgent agent) {
    syncAgent = agent;
    syncAgent.init(privAuthentication);
    syncAgent.setPushPullTask(pushPullTask);
    syncAgent.setRequestHandlers(requestHandlers);
  }

  /**
   * Disposes and drops the agent, so the next connect must attach one again.
   */
  private void unsetSyncAgent() {
    syncAgent.dispose();
    syncAgent = null;
  }

  @Override
  public void disconnect() {
    // An OFFLINE client does nothing. Otherwise the agent is taken offline and disposed before the
    // state changes.
    if (state == ClientState.OFFLINE) {
      log.info("{}Client has already been disconnected", header);
      return;
    }

    if (syncAgent != null) {
      syncAgent.setOffline();
      unsetSyncAgent();
    }
    setState(ClientState.OFFLINE);
  }

  @Override
  public KaleidoAcl getDefaultAcl() {
    return new KaleidoAcl(defaultAcl);
  }

  @Override
  public void setDefaultAcl(KaleidoAcl kaleidoAcl) {
    defaultAcl = new KaleidoAcl(kaleidoAcl);
  }

  /**
   * Carries a connect result to its handler so the handler runs on FixedExecutorService, not on
   * the connect thread.
   */
  private static class ClientRunnable implements Runnable {
    final BasicHandler<OnConnect> handler;
    final OnConnect result;

    ClientRunnable(BasicHandler<OnConnect> handler, OnConnect result) {
      this.handler = handler;
      this.result = result;
    }

    @Override
    public void run() {
      handler.handle(result);
    }
  }

  /**
   * One instance per query, created in queryUserForMasterUser; the fields hold the arguments for
   * call.
   */
  private class UserQueryCall implements Callable<UserQueryResult> {
    private String userId;
    private boolean makeIfNotExist;
    private Future<UserQueryResult> future;
    BasicHandler<UserQueryResult> handler = null;

    Future<UserQueryResult> getFuture(String userId, boolean makeIfNotExist, BasicHandler<UserQueryResult> handler) {
      this.handler = handler;
      this.userId = userId;
      this.makeIfNotExist = makeIfNotExist;
      // Each query gets its own single-thread executor, shut down once the query is queued; the
      // handler gets the result on a further one, and the future holds it either way.
      ExecutorService executor = Executors.newSingleThreadExecutor();
      this.future = executor.submit(this);
      executor.shutdown();
      return this.future;
    }

    @Override
    public UserQueryResult call() throws Exception {
      PrivProtocol.ClientUserQuery clientUserQuery = new PrivProtocol.ClientUserQuery(cid.getNum(), userId, makeIfNotExist);
      // Blocks on an HTTP post, using the server-assigned client number and the configured
      // timeout.
      final UserQueryResult result = UserQueryHttpRequest.post(clientUserQuery, privAuthentication, Config.Kaleido.getTimeout().intValue());
      if (handler != null) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
          @Override
          public void run() {
            handler.handle(result);
          }
        });
        executor.shutdown();
      }
      return result;
    }
  }

  // ONLY FOR TEST
  void changeDataTypeDtuidForTest(PrivKaleidoData.KaleidoDataTypeImpl dataType, PrivUid.Dtuid dtuid) {
    try {
      dataManager.changeDataTypeDtuid(dataType, dtuid);
    } catch (KaleidoStorageException e) {
      log.error("Failed to change Dtuid of DataType.", e);
    }
  }

  /**
   * The client's one connect task. phase is 1 while idle and 0 while a connect runs, and onConnect
   * holds the last result recorded by finishWithCode on the connect thread.
   */
  private class ConnectCall implements Callable<OnConnect> {
    OnConnect onConnect;
    /**
     * Volatile so callers spinning in getFuture see the future once it is published, and see it
     * cleared.
     */
    volatile Future<OnConnect> future;
    AtomicInteger phase = new AtomicInteger(1);
    BasicHandler<OnConnect> handler = null;

    Future<OnConnect> getFuture(SyncAgent syncAgent, BasicHandler<OnConnect> handler) {
      // Only the caller that moves phase from 1 to 0 attaches its agent and submits the task.
      if (this.phase.compareAndSet(1, 0)) {
        // The agent and handler passed by later callers are ignored while a connect is running;
        // they share the running future.
        this.handler = handler;
        setSyncAgent(syncAgent);
        this.future = FixedExecutorService.submit(this);
        return this.future;
      }
      // Busy-waits for the winning caller to publish its future. When that call has already ended
      // and reset it, this caller starts the next connect.
      Future<OnConnect> running;
      while((running = this.future) == null) {
        if (this.phase.get() == 1) {
          return getFuture(syncAgent, handler);
        }
      }
      return running;
    }

    /**
     * Each branch of sendClientCreate and sendClientActivate calls this; with the -102 retry, the
     * last call wins.
     */
    void finishWithCode(OnConnect onConnect) {
      this.onConnect = onConnect;
    }

    @Override
    public OnConnect call() throws Exception {
      try {
        if (isServerAuthorized() == false) {
          sendClientCreate();
        } else {
          sendClientActivate();
        }

        // An error result detaches and disposes the agent, so the next connect attaches a fresh
        // one.
        if (onConnect.isError()) { unsetSyncAgent(); }

        if (handler != null) {
          FixedExecutorService.execute(new ClientRunnable(handler, onConnect));
        }
        return onConnect;
      } finally{
        phase.set(1);
        future = null;
      }

    }
  }
}

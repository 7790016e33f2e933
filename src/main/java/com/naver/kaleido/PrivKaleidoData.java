/*
 * Base for replicated data types: each instance keeps an operation id counter, a checkpoint, a
 * buffer of unsent local operations and one read/write lock pair. Local edits go through execute,
 * which stamps the operation, applies it, stores it through the broker and buffers it for sending.
 * createOpQueuePack later reads that buffer from the checkpoint's client sequence onward. Packs
 * that come back are applied by the inner applier in a fixed order: state, snapshot, duplicate
 * trimming, checkpoint, replay, storage, buffer pruning, final state. Handler callbacks are
 * collected in a HandlerCaller during that work and handed to FixedExecutorService once it is
 * done.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.OnState.Code;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoAce.Ace;
import com.naver.kaleido.PrivLogHelper.LogHelper;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.CreateOperation;
import com.naver.kaleido.PrivOperations.DeleteOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.PropertyOperation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivPermission.FullPermission;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock;
import java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outer holder; its one member is the abstract base class below.
 */
class PrivKaleidoData {
    /**
     * Subclasses supply the snapshot encoding, init, unload, the native-object view and snapshot
     * handler runnables. This base keeps the ordering, state and sync bookkeeping that every type
     * shares.
     */
    public static abstract class KaleidoDataTypeImpl implements KaleidoDataType {
        protected static final Logger logger = LoggerFactory.getLogger(KaleidoDataTypeImpl.class);

        /**
         * Sentinel result meaning nothing was applied. execute, create and delete compare against
         * it by reference.
         */
        static final Object NO_OP = new Object();

        private Dtuid dtuid;
        private String key;
        /**
         * Both locks come from the one ReentrantReadWriteLock built in the constructor, so readers
         * and writers exclude each other.
         */
        final WriteLock writeLock;
        final ReadLock  readLock;
        /**
         * Source of client number, sequence, lamport and epoch for every local operation; remote
         * replays also advance its sequence and lamport.
         */
        private OperationId opId;
        private DataProperty prop;
        private DataBroker broker;
        private FullDataType type;
        private FullDataState state;

        /**
         * Local operations whose sequence is above the checkpoint's cseq, held so
         * createOpQueuePack can send them; its size limit comes from
         * Config.Kaleido.getMaxLocalBuffer().
         */
        private OpQueue localOpBuffer;
        /**
         * cseq marks the last local sequence already covered by a pack, so local operations above
         * it are still pending; sseq is compared with snapshot and pack sseq values to tell which
         * remote data is new.
         */
        private CheckPoint checkPoint;

        /**
         * Code of the last OnState delivered by a HandlerCaller, or ERR_DISK_EXCEPTION after a
         * storage failure. ERR_CREATE_KEY_CONFLICT here stops createOpQueuePack until
         * changeConflictKey clears it.
         */
        private Code resultCode;
        private FullDataTypeSpec typeSpec;
        private DataHandler<? extends KaleidoDataType> dataHandler;

        protected LogHelper log;
        protected OperationHandler opHandler;

        /**
         * Starts in LOCALLY_STORED with a fresh id counter set to the given client number and an
         * empty checkpoint. No broker is set yet, so execute cannot store or deliver operations
         * until setDataBroker is called.
         */
        KaleidoDataTypeImpl(Dtuid id,
                            String key,
                            FullDataType type,
                            FullDataTypeSpec typeSpec,
                            int clientNum,
                            DataProperty prop) {
            this.dtuid = id;
            this.key = key;
            this.type = type;
            this.typeSpec = typeSpec;
            this.state = FullDataState.LOCALLY_STORED;
            this.opId = new OperationId();
            this.opId.setClientNum(clientNum);
            this.checkPoint = new CheckPoint();
            this.localOpBuffer = new OpQueue(Config.Kaleido.getMaxLocalBuffer());
            this.resultCode = null;
            this.prop = prop;
            ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            this.readLock = lock.readLock();
            this.writeLock = lock.writeLock();
            // The log header embeds the client number and dtuid; setDtuid rebuilds it when the
            // dtuid changes.
            this.log = new LogHelper(logger, new LogHeader(null, clientNum, this.dtuid.toString()).get());
            this.log.setAgent(Config.getPlatformId() + "/" + Config.getSdkVersion());
        }

        /**
         * Hands the log helper's pending state to loggingOut; execute, attachCommon and
         * createOpQueuePack call this in their finally blocks.
         */
        public void loggingOut() {
            this.log.loggingOut();
        }

        public LogHelper getLogHelper() {
            return log;
        }

        public void setLogHelper(LogHelper logHelper) {
            this.log = logHelper;
        }

        /**
         * Empties the buffer, drops the broker and goes to MEMORY_ONLY. With no broker, execute no
         * longer stores or delivers operations.
         */
        void disconnect() {
            try {
                writeLock.lock();
                localOpBuffer.clear();
                this.state = FullDataState.MEMORY_ONLY;
                this.broker = null;
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * Unlike disconnect, this takes no lock.
         */
        void clearLocalBuffer() {
            localOpBuffer.clear();
        }

        /**
         * Rewrites the client number in the id counter, the owner in the property and the number
         * on every buffered operation, so operations pushed later carry the new number.
         */
        void updateClientId(ClientId id) {
            writeLock.lock();
            try {
                this.opId.setClientNum(id.getNum());
                this.prop.setOwner(id.getOwner());
                // update OperationId->clientNum in local operations
                for(Operation op : localOpBuffer) {
                    op.setClientNum(id.getNum());
                }
            } finally {
                writeLock.unlock();
            }
        }

        /**
         * The ACL comes from the options if given, otherwise from the client default; the owner
         * always comes from the client id. A max pull size is stored as a custom property item
         * stamped with Timestamp.oldest.
         */
        static DataProperty createDataProperty(KaleidoClientImpl client,
                                               DataTypeOptions options) {
            KaleidoAcl acl = null;
            Integer size = null;
            if (options != null) {
                acl = options.getAcl();
                size = options.getMaxPullOperationSize();
            }
            if (acl == null) {
                acl = client.getDefaultAcl();
            }
            DataProperty property = acl.toDataProperty();
            property.setOwner(client.getClientId().getOwner());
            if (size != null) {
                property.updateCustomItem(Config.MAX_PULL_SIZE, size.toString(), Timestamp.oldest);
            }
            return property;
        }

        /**
         * Passes only for a non-null client and a key that is non-empty, shorter than
         * Config.getMaxDataKeyLength(), not yet held by the client and requested by a
         * non-anonymous owner. A null or empty key skips the inner checks and hits the length
         * exception.
         */
        static void checkCreate(KaleidoClientImpl kaleido, String key) {
            if (kaleido == null) {
                throw new KaleidoRuntimeException("Kaleido client is not valid");
            }
            if (key != null && key.length() > 0 && key.length() < Config.getMaxDataKeyLength()) {
                if (kaleido.contains(key)) {
                    throw new KaleidoRuntimeException("KaleidoDataType \"" + key + "\" has already been attached");
                }
                if (kaleido.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
                    throw new KaleidoRuntimeException("Anonymous can not create a data type.");
                }
                return;
            }
            throw new KaleidoRuntimeException("The length of the KaleidoDataType key should be between 0 and 256");
        }

        /**
         * Returns the client's existing instance when the key is already attached, and null
         * otherwise so the caller builds a new one. Anonymous owners are refused only when
         * createIfNotExists is set.
         */
        @SuppressWarnings("unchecked")
        static <T extends KaleidoDataTypeImpl> T checkAttach(KaleidoClientImpl kaleido,
                                                             String key,
                                                             DataType type,
                                                             FullDataTypeSpec typeSpec,
                                                             DataHandler<? extends KaleidoDataType> handler,
                                                             boolean createIfNotExists) throws KaleidoStorageException {
            if (kaleido == null) {
                throw new KaleidoRuntimeException("Kaleido client is not valid");
            }
            if (key.length() < 1) {
                throw new KaleidoRuntimeException("The KaleidoDataType key must contain at least one character.");
            }
            if (createIfNotExists && kaleido.getAuthentication().getOwnerType().equals(UserType.ANONYMOUS)) {
                throw new KaleidoRuntimeException("Anonymous can not use attachOrCreate.");
            }
            if (kaleido.contains(key)) {
                // The cast is unchecked; the caller's type parameter has to match what
                // doGetDataType returns for this key.
                return (T) kaleido.doGetDataType(key, type, typeSpec, handler);
            }
            return null;
        }

        /**
         * The handler is set before the client registers the data.
         */
        static void createCommon(KaleidoClientImpl kaleido,
                                 KaleidoDataTypeImpl data,
                                 DataHandler<? extends KaleidoDataType> handler) {
            data.setDataHandler(handler);
            kaleido.createKaleidoData(data);
        }

        /**
         * The order matters. The handler is set first, then the attaching state, then the client
         * registers the data. With createIfNotExists, a CreateOperation is executed while the
         * state is ATTACHING_OR_CREATING, the one state where CREATE passes checkStateForExecute
         * directly. Then the state is written through the broker, and finally a sync is requested.
         */
        static void attachCommon(KaleidoClientImpl kaleido,
                                 KaleidoDataTypeImpl data,
                                 boolean createIfNotExists,
                                 DataTypeOptions options,
                                 DataHandler<? extends KaleidoDataType> handler) {
            try {
                data.setDataHandler(handler);
                data.attach(createIfNotExists ? FullDataState.ATTACHING_OR_CREATING : FullDataState.ATTACHING);
                kaleido.attachKaleidoData(data);
                if (createIfNotExists) {
                    data.create();
                    try {
                        // create leaves the state as it was; this call persists
                        // ATTACHING_OR_CREATING through the broker. A storage failure moves the
                        // data to MEMORY_ONLY and notifies the handler.
                        data.updateFullState(FullDataState.ATTACHING_OR_CREATING);
                    } catch (KaleidoStorageException e) {
                        data.invokeDataHandlerForStorageException(e);
                    }
                }
                // Runs for plain attach and attach-or-create alike, so a sync is always requested
                // after registration.
                data.reserveSync();
            } finally {
                data.loggingOut();
            }
        }

        /**
         * Counts the operations that restoreOperation accepted. With buffering on, the client's
         * own accepted operations above cseq go back into the local buffer so they are pushed
         * again. Example: cseq 5 and own operations with seq 4, 6 and 7 restore all three but
         * buffer only 6 and 7.
         */
        int restore(List<Operation> opList, boolean isBufferingLocalOp) throws KaleidoStorageException {
            int restored = 0;
            for(Operation op : opList) {
                if (restoreOperation(op)) {
                    restored++;
                    if (isBufferingLocalOp &&
                        op.getClientNum() == opId.getClientNum() &&
                        checkPoint.getCseq() < op.getSeq()) {
                        localOpBuffer.append(op);
                    }
                } else {
                    log.info("fails to restore {}", op.toShortString());
                }
            }
            return restored;
        }

        /**
         * An own operation carries the state recorded when execute stored it, and that state is
         * adopted unless it was ATTACHING or this data is MEMORY_ONLY. An operation from another
         * client is taken as proof of attachment: attaching and local states become ATTACHED, and
         * LOCAL_DELETING becomes DELETING.
         */
        boolean restoreOperation(Operation op) throws KaleidoStorageException {
            if (op.getClientNum() == getClientNum()) {
                if (op.getDataState() != FullDataState.ATTACHING && state != FullDataState.MEMORY_ONLY) {
                    setFullState(op.getDataState());
                }
            }
            else {
                switch (state) {
                    case ATTACHING:
                    case ATTACHING_OR_CREATING:
                    case LOCALLY_STORED:
                        setFullState(FullDataState.ATTACHED);
                        break;
                    case LOCAL_DELETING:
                        setFullState(FullDataState.DELETING);
                        break;
                    default:
                        break;
                }
            }
            return replayWithNoLock(op);
        }

        /**
         * Only raises the lamport, to the last locally stored value when the counter is behind; it
         * never lowers it, and the amendment is logged as an error.
         */
        void checkRestoring(long lastLocalLamport) {
            if (opId.getLamport() < lastLocalLamport) {
                long oldLamport = getLamport();
                opId.setLamport(lastLocalLamport);
                log.error("amends lamport {} -> {}", oldLamport, getLamport());
            }
        }

        byte[] encodeTypeSpec() {
            return typeSpec.toBytes();
        }

        // state code sent along with an OpQueuePack
        private byte getMetaState() {
            // Values are bit flags combined with OR; ATTACHED sends 0. Any other state throws
            // KaleidoRuntimeException, which createOpQueuePack catches and turns into a null pack.
            switch (state) {
                case ATTACHED:
                    return 0;
                case ATTACHING:
                    return OpQueuePack.ATTACH;
                case ATTACHING_OR_CREATING:
                    return OpQueuePack.ATTACH | OpQueuePack.CREATE;
                case LOCALLY_STORED:
                    return OpQueuePack.CREATE;
                case DELETING:
                    return OpQueuePack.DELETE;
                case DETACHING:
                    return OpQueuePack.DETACH;
                case LOCAL_DELETING:
                    return OpQueuePack.DELETE | OpQueuePack.CREATE;
                default:
                    throw new KaleidoRuntimeException("Cannot send in this state : " + state.toString());
            }
        }

        /**
         * Runs under the write lock. It checks the state, stamps the next id, records the current
         * state on the operation and applies it locally. Unless the data is MEMORY_ONLY or has no
         * broker, it then stores the operation, buffers it when syncable and delivers it. A
         * storage failure rolls the broker back, moves the data to MEMORY_ONLY and notifies the
         * handler. Refused and failed calls return NO_OP.
         */
        Object execute(Operation op) {
            writeLock.lock();
            try {
                if (checkStateForExecute(op.getType())) {
                    op.setOpId(opId.next());
                    // The recorded state is what restoreOperation later adopts for this client's
                    // own operations.
                    op.setDataState(getFullState());
                    Object result = op.executeLocal(this);
                    // The id taken by next() is rolled back, and the operation is neither stored,
                    // buffered nor delivered.
                    if (result == NO_OP) {
                        op.setOpId(opId.rollback());
                        return result;
                    }

                    if (state != FullDataState.MEMORY_ONLY && broker != null) {
                        broker.insertLocalOperation(this, op);
                        if (broker.syncable()) {
                            // Operations at or below cseq are already covered by a sent pack and
                            // must not be pushed again.
                            if (op.getSeq() > checkPoint.getCseq()) {
                                localOpBuffer.append(op);
                            }
                        }
                        broker.deliverOperation(this, op);
                    }
                    return result;
                }
            } catch (KaleidoStorageException e) {
                log.error("an error occurs in storing {} with exception {}", op, e.getStackTrace());
                broker.rollBack(this);
                invokeDataHandlerForStorageException(e);
            } finally {
                // The log helper is flushed and the lock released on every path, including refused
                // and failed ones.
                this.log.loggingOut();
                writeLock.unlock();
            }
            return NO_OP;
        }

        /**
         * Reports ERR_CAPACITY_OVERFLOW with the configured capacity limit; without a data
         * handler, only the warning is logged.
         */
        void invokeDataHandlerForErrorCapacityOverflow() {
            log.warn("Out of capacity: operation is not permitted.");
            if (dataHandler != null) {
                HandlerCaller<? extends KaleidoDataType> handlerCaller = new HandlerCaller<>(dataHandler);
                handlerCaller.add(OnState.create(this, Code.ERR_CAPACITY_OVERFLOW,
                        Config.Kaleido.getCapacityLimit(), getClass()));
                handlerCaller.run();
            }
        }

        boolean affordableCapacity(int operationCapacity) {
            return true; // dummy
        }

        /**
         * CREATE passes at once in ATTACHING_OR_CREATING; otherwise it falls into the DELETE
         * rules. Those refuse anonymous or unwritable owners and allow only LOCALLY_STORED and
         * ATTACHED. Other types skip the permission check in MEMORY_ONLY and are allowed in
         * LOCALLY_STORED, ATTACHED and MEMORY_ONLY. Example: delete while DETACHING is logged as
         * not allowed and returns false.
         */
        private boolean checkStateForExecute(OperationType opType) {
            switch (opType) {
                case CREATE:
                    if (state == FullDataState.ATTACHING_OR_CREATING) {
                        return true;
                    }
                case DELETE:
                    if (getOwnerType() == UserType.ANONYMOUS || isNotWritableOperation()) {
                        log.error("\"{}\" ({}) does not allow to execute operations due to no authority", key, type.name());
                        return false;
                    } else if (state == FullDataState.LOCALLY_STORED || state == FullDataState.ATTACHED) {
                        return true;
                    }
                    break;
                default:
                    if (state != FullDataState.MEMORY_ONLY && isNotWritableOperation()) {
                        log.error("\"{}\" ({}) does not allow to execute operations due to no authority", key, type.name());
                        return false;
                    } else if (state == FullDataState.LOCALLY_STORED || state == FullDataState.ATTACHED || state == FullDataState.MEMORY_ONLY) {
                        return true;
                    }
                    break;
            }
            log.warn("{} is not allowed at {} state.", opType.name(), state.name());
            return false;
        }

        /**
         * Null without a broker, so the anonymous check in checkStateForExecute cannot match then.
         */
        private UserType getOwnerType() {
            return broker != null ? broker.getClientId().getOwnerType() : null;
        }

        /**
         * False whenever there is no broker, so data without a broker is never refused on
         * permission grounds.
         */
        private boolean isNotWritableOperation() {
            return broker != null && !prop.isWritable(broker.getOwner(), getOwnerType());
        }

        boolean replayWithNoLock(Operation op) throws KaleidoStorageException {
            return replayWithNoLock(op, null);
        }

        /**
         * Takes no lock itself. For this client's own non-snapshot operations, a seq at or below
         * the counter marks a duplicate and returns false; otherwise the counter jumps to that
         * seq. Example: counter 7 with own seq 7 is rejected, while seq 9 sets the counter to 9
         * and is replayed. A Runnable result is queued for the operation handler.
         */
        boolean replayWithNoLock(Operation op, HandlerCaller<? extends KaleidoDataType> handlerCaller) throws KaleidoStorageException {
            if (!(op instanceof SnapshotOperation)) {
                if (getClientNum() == op.getClientNum()) { // my local operation
                    if (opId.getSeq() >= op.getSeq()) {
                        return false;
                    } else {
                        opId.setSeq(op.getSeq());
                    }
                }
            }
            // The lamport is synced before executeRemote, and the resulting value is recorded on
            // the operation afterwards as its local lamport.
            opId.syncLamport(op.getLamport());
            Object ret = op.executeRemote(this);
            if(ret != null && handlerCaller != null && ret instanceof Runnable) {
                handlerCaller.addOpRunnable((Runnable) ret);
            }

            op.setLocalLamport(opId.getLamport());
            return true;
        }

        /**
         * Only the id counter is reported, followed by a newline.
         */
        String getInternalState() {
            return opId.toString() + "\n";
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public DataType getType() {
            return type.type;
        }

        @Override
        public DataTypeState getState() {
            return state.getDataState();
        }

        @Override
        public Code getStateCode() {
            return resultCode;
        }

        @Override
        public <T extends KaleidoDataType> Replayer<T> getReplayer() {
            Replayer<T> replayer = null;
            if (broker != null) {
                replayer = broker.getReplayer(this, null);
            }
            return replayer;
        }

        Dtuid getDtuid() {
            return dtuid;
        }

        /**
         * The log header is rebuilt because it embeds the dtuid.
         */
        void setDtuid(Dtuid dtuid) {
            this.dtuid = dtuid;
            log.setHeader(new LogHeader(null, getClientNum(), dtuid.toString()).get());
        }

        FullDataType getFullType() {
            return type;
        }

        FullDataTypeSpec getFullTypeSpec() {
            return typeSpec;
        }

        /**
         * Also lets the subclass reload the classes it derives from the spec.
         */
        void setFullTypeSpec(FullDataTypeSpec typeSpec) {
            this.typeSpec = typeSpec;
            setTypeClasses(typeSpec);
        }

        abstract Object getAsNativeObjectWithNoLock();
        abstract void setTypeClasses(FullDataTypeSpec spec);

        @Override
        public DataTypeSpec getTypeSpec() {
            return this.typeSpec;
        }

        int getClientNum() {
            return opId.getClientNum();
        }

        boolean hasValidClientNum() {
            return opId.getClientNum() != ClientId.NOT_ASSIGNED;
        }

        CheckPoint getCheckPoint() {
            return checkPoint;
        }
        void setCheckPoint(final CheckPoint checkPoint) {
            this.checkPoint = checkPoint;
            log.info("sets checkPoint {}", checkPoint);
        }

        /**
         * Unlike setFullState, this writes the new state through the broker when one exists, and
         * that write can throw. The field is assigned before the broker call, so the in-memory
         * state has changed even when storing fails.
         */
        void updateFullState(FullDataState state) throws KaleidoStorageException {
            if (broker != null) {
                log.info("changes state {} -> {}", this.state, state);
            }
            this.state = state;
            if (broker != null) {
                broker.updateState(this);
            }
        }

        FullDataState getFullState() {
            return state;
        }

        /**
         * Changes memory only; nothing is stored.
         */
        void setFullState(FullDataState state) {
            this.state = state;
        }

        @Override
        public void changeOwnerForMasterUser(KaleidoUser user) {
            if (user != null && user.getUid() != null) {
                DataProperty property = new DataProperty(
                        Dtuid.fromString(user.getUid().toString()), null, null, null, null);
                execute(new PropertyOperation(property));
            }
        }

        @Override
        public DataHandler<? extends KaleidoDataType> getDataHandler() {
            return dataHandler;
        }

        @Override
        public void setDataHandler(DataHandler<? extends KaleidoDataType> handler) {
            this.dataHandler = handler;
        }

        void setDataBroker(DataBroker broker) {
            this.broker = broker;
        }

        OperationId getOpId() {
            return opId;
        }
        void setOpId(OperationId opId) {
            this.opId = opId;
        }

        /**
         * Built from the current counter, so it reflects the last stamped or replayed operation.
         */
        Timestamp getTimestamp() {
            return new Timestamp(this.opId);
        }

        int getSeq() {
            return opId.getSeq();
        }
        void setSeq(int seq) { opId.setSeq(seq); }
        short getEpoch() {
            return opId.getEpoch();
        }
        void setEpoch(short epoch) {
            opId.setEpoch(epoch);
        }

        DataProperty getProperty() {
            return prop;
        }

        /**
         * Replaces the whole property with the decoded bytes.
         */
        void setProperty(byte[] bytes) {
            prop = DataProperty.fromBytes(bytes, false);
        }

        /**
         * Only moves the epoch forward. The collection bound is computed as an int and checked
         * against Short.MIN_VALUE, so the cast cannot wrap. Example: with epoch Short.MIN_VALUE +
         * 2 and an allowed span of 5, the bound falls below the minimum and no collection runs.
         */
        void setEpochWithGC(short epoch) {
            if (getEpoch() >= epoch) {
                return;
            }
            opId.setEpoch(epoch);
            int obsoleteEpoch = epoch - Config.getAllowedEpoch();
            if (obsoleteEpoch >= Short.MIN_VALUE) {
                garbageCollect((short) obsoleteEpoch);
            }
        }

        long getLamport() {
            return opId.getLamport();
        }
        void setLamport(long lamport) {
            opId.setLamport(lamport);
        }

        abstract byte[] getSnapshot();
        abstract void setSnapshot(byte[] snapshot);

        abstract void init(Object value);

        boolean isAttached() {
            return state == FullDataState.ATTACHED;
        }
        /**
         * MEMORY_ONLY is also the state reached after disconnect, a storage failure, a delete or a
         * detach, so this is true in all of those cases.
         */
        boolean isDeleted() {
            return state == FullDataState.MEMORY_ONLY;
        }

        /**
         * Tries to persist MEMORY_ONLY; the in-memory state changes even if that write fails too.
         * The finally block always sets ERR_DISK_EXCEPTION, and the handler notice is queued only
         * when a data handler is set.
         */
        void invokeDataHandlerForStorageException(KaleidoStorageException exception) {
            log.error("Disk Error is handled. DataTypeKey:{} {}", key, exception.getStackTrace());

            try {
                updateFullState(FullDataState.MEMORY_ONLY);
            } catch (KaleidoStorageException e) {
                log.error("DataType can not be changed to MEMORY_ONLY because of Disk Error. DataTypeKey:{} {}", key, e.getStackTrace());
            } finally {
                resultCode = Code.ERR_DISK_EXCEPTION;
                HandlerCaller<? extends KaleidoDataType> caller = new HandlerCaller<>(this.dataHandler, null);
                caller.add(OnState.create(this, Code.ERR_DISK_EXCEPTION, key, getClass()));
                caller.run();
            }
        }

        /**
         * True unless execute returned NO_OP, whether from a refused state or a storage failure.
         */
        boolean create() {
            Operation op = new CreateOperation(this);
            return execute(op) != NO_OP;
        }

        void attach() {
            attach(FullDataState.ATTACHING);
        }

        /**
         * Changes the state in memory only; attachCommon persists it later, and only on the create
         * path.
         */
        void attach(FullDataState state) {
            log.info("attaches");
            setFullState(state);
        }

        /**
         * The broker is told first and then dropped, so the final UNLOADED update is neither
         * logged nor stored through it.
         */
        public void unload() throws KaleidoStorageException {
            try {
                writeLock.lock();
                if (broker != null) {
                    broker.unload(this);
                }
                broker = null;
                doUnload();
                localOpBuffer.clear();
                updateFullState(FullDataState.UNLOADED);
            } finally {
                writeLock.unlock();
            }
        }

        abstract void doUnload();

        /**
         * Only ATTACHED data can detach. DETACHING is persisted and a sync is requested; true is
         * returned even when storing failed, in which case the data has already moved to
         * MEMORY_ONLY.
         */
        @Override
        public boolean detach() {
            writeLock.lock();
            try {
                if (state != FullDataState.ATTACHED) {
                    return false;
                }
                try {
                    updateFullState(FullDataState.DETACHING);
                } catch (KaleidoStorageException e) {
                    invokeDataHandlerForStorageException(e);
                }
                if (broker != null) {
                    broker.sync(this);
                }
                return true;
            } finally {
                writeLock.unlock();
            }
        }

        void reserveSync() {
            if (broker != null) {
                broker.sync(this);
            }
        }

        @Override
        public boolean delete() {
            Operation op = new DeleteOperation();
            return execute(op) != NO_OP;
        }

        /**
         * Only the first and last buffered operations and the count are dumped, so the output
         * stays short for large buffers.
         */
        JsonObject toDumpData() {
            JsonObject obj = new JsonObject();
            obj.addProperty("opId", this.opId.toString());

            obj.addProperty("prop", this.prop.toString());
            obj.addProperty("type", this.type.toString());
            obj.addProperty("state", this.state.toString());

            List<Operation> oplist = this.localOpBuffer.asList();
            int size = oplist.size();
            if (size > 0) {
                obj.addProperty("localOpBuffer-start", oplist.get(0).toString());
                obj.addProperty("localOpBuffer-end", oplist.get(size - 1).toString());
            }
            obj.addProperty("localOpBuffer-size", size);

            obj.addProperty("checkPoint", this.checkPoint.toString());

            if (resultCode != null) {
                obj.addProperty("resultCode", this.resultCode.toString());
            }

            obj.addProperty("typeSpec", this.typeSpec.toString());
            return obj;
        }

        /**
         * Allowed only after a create key conflict and only if the broker accepts the rename. The
         * code is cleared and the state goes back to LOCALLY_STORED, so createOpQueuePack sends
         * again; clearing comes first because the state change already queues the push.
         */
        @Override
        public boolean changeConflictKey(String newKey) {
            if (resultCode == Code.ERR_CREATE_KEY_CONFLICT &&
                    broker != null && broker.changeDataKey(key, newKey)) {
                key = newKey;
                resultCode = null;
                try {
                    updateFullState(FullDataState.LOCALLY_STORED);
                } catch (KaleidoStorageException e) {
                    invokeDataHandlerForStorageException(e);
                }
                return true;
            }
            return false;
        }

        /**
         * Returns null when the state is not syncable, on a create key conflict, on a storage
         * failure or when getMetaState throws. It packs local operations from cseq+1 and sets the
         * pack's cseq by the queue size. Example: cseq 10 and buffered seqs 11 to 13 give a pack
         * checkpoint cseq of 13.
         */
        OpQueuePack createOpQueuePack() {
            if (!state.isSyncable() || resultCode == Code.ERR_CREATE_KEY_CONFLICT) {
                return null;
            }
            // Only the read lock is held, because building the pack changes no field; the state
            // and code checks above run before it is taken.
            readLock.lock();

            try {
                int seq = checkPoint.getCseq();
                OpQueue pushQ;
                try {
                    pushQ = getLocalOpQueue(seq + 1);
                } catch (KaleidoStorageException e) {
                    invokeDataHandlerForStorageException(e);
                    return null;
                }

                CheckPoint cp = new CheckPoint(checkPoint.getSseq(), seq + pushQ.size());
                OpQueuePack pack;
                try {
                    pack = new OpQueuePack(dtuid, key, type.code, opId.getEpoch(), pushQ, cp, getMetaState(), typeSpec);

                } catch (KaleidoRuntimeException e) {
                    log.error("[{}] {}", dtuid, e.getLocalizedMessage());
                    return null;
                }

                return pack;
            } finally {
                this.loggingOut();
                readLock.unlock();
            }
        }

        /**
         * The in-memory buffer is tried first. If it cannot serve the sequence, the broker's
         * stored operations are used, and without a broker an empty queue is returned.
         */
        private OpQueue getLocalOpQueue(int seq) throws KaleidoStorageException {
            boolean fromBuffer = true;
            OpQueue pushQ = localOpBuffer.getNewOpQueueFromSeq(seq);
            if (pushQ == null) {
                if (broker == null) {
                    return new OpQueue();
                }
                pushQ = broker.getOpQueueFromSeq(this, seq);
                fromBuffer = false;
            }
            validatePushQ(pushQ, seq, fromBuffer);
            return pushQ;
        }

        /**
         * Only logs when the first operation starts after the requested sequence, which means a
         * gap. The logged seq is offset from Integer.MIN_VALUE, the starting sequence set in
         * resetDatatype.
         */
        private void validatePushQ(OpQueue pushQ, int seq, boolean fromBuffer) throws KaleidoStorageException {
            Operation firstOp = pushQ.peek();
            if (firstOp != null && firstOp.getSeq() > seq) {
                String seqList = "";
                if (broker != null) {
                    seqList = broker.getAllSeqOfLocalOperations(this);
                }
                log.error("made corrupt opqp that is from seq {} but the first one is {} from buffer: {}, stored:{}", seq - Integer.MIN_VALUE, firstOp.toShortString(), fromBuffer, seqList);
            }
        }

        /**
         * Returns true for any assigned id. The data's client number and stored owner are
         * rewritten only when its own number is still unassigned.
         */
        boolean validateClientId(ClientId clientId) {
            if (clientId != null && clientId.isAssigned()) {
                if (!hasValidClientNum()) {
                    log.info("Update clientId for {} which has invalid clientId.", key);
                    updateClientId(clientId);
                    updateDatatypeOwner(clientId);
                }
                return true;
            }
            return false;
        }

        void updateDatatypeOwner(ClientId clientId) {
            try {
                broker.updateDatatypeOwner(clientId, dtuid);
            } catch (KaleidoStorageException e) {
                invokeDataHandlerForStorageException(e);
            }
        }

        /**
         * Forced only when the pack has both the error and snapshot bits. Stored local operations
         * are not replayed on this path, and the local buffer ends empty.
         */
        void resetToSnapshot(OpQueuePack opQueuePack) throws KaleidoStorageException {
            OpQueuePackApplier applier = new OpQueuePackApplier(opQueuePack);
            applier.resetToSnapshot(opQueuePack.hasErrorBit() && opQueuePack.hasSnapshotBit());
        }

        void applyOpQueuePack(OpQueuePack opqp) throws KaleidoStorageException {
            OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
            applier.apply();
        }

        void applyOpQueuePackWhenPrefetched(OpQueuePack opqp) throws KaleidoStorageException {
            OpQueuePackApplier applier = new OpQueuePackApplier(opqp);
            applier.applyWhenPrefetched();
        }

        @Override
        public <H extends OperationHandler> H getRemoteOperationHandler(){
            return null;
        }

        /**
         * One instance per incoming pack. It collects replayed operations for the Replayer, and
         * its storage reset flag is passed to the broker when the pack is stored.
         */
        private class OpQueuePackApplier {
            OpQueuePack opqp;
            boolean resetHistoryInStorage;
            List<Operation> replayedOps;
            HandlerCaller<? extends KaleidoDataType> handlerCaller;

            OpQueuePackApplier(OpQueuePack opqp) {
                this.opqp = opqp;
                this.handlerCaller = null;
                this.resetHistoryInStorage = false;
                this.replayedOps = new LinkedList<>();
            }

            /**
             * No handlers are used and no operation is replayed here. The pack is stored as a
             * single OpQueuePackOperation that records the state and checkpoint from before this
             * call. Those are captured before step zero and the checkpoint change alter them.
             */
            void applyWhenPrefetched() throws KaleidoStorageException {
                this.handlerCaller = new HandlerCaller<>(null, null);

                log.info("{} applies OpQueuePack when prefetched with CP:{} state:{}", key, checkPoint, state);
                FullDataState oldState = state;
                CheckPoint oldCp = checkPoint.clone();
                updateStateZeroth();
                excludeDuplicatedOperations();
                forwardCheckPoint();
                storeOpQueuePackWithOpQueuePackOperation(oldState, oldCp);
                updateStateFirst();
            }

            void apply() throws KaleidoStorageException {
                // Both handlers are wired, unlike the prefetch and reset paths, which pass nulls
                // and so queue nothing.
                this.handlerCaller = new HandlerCaller<>(dataHandler, opHandler);

                // step 0 state ATTACHING
                updateStateZeroth();

                // step 1 reset to snapshot
                if (opqp.hasSnapshotBit()) {
                    // The snapshot is polled off the pack's queue, so the later steps see only the
                    // operations after it.
                    doResetToSnapshot(true, false);
                }

                // step 2 exclude duplicated operations
                excludeDuplicatedOperations();

                // step 3 forward checkpoint
                forwardCheckPoint();

                // step 4 modify state ATTACH
                updateStateFirst();

                // step 5 execute remote operations then notify changes to UI
                handleOperations();

                // step 6 save OpQueue to storage
                storeOpQueuePack();

                // step 7 remove server received operations from localOpQueue
                removeServerReceivedOperationsFromLocalBuffer();

                // step 8 delete or detach or update epoch
                updateStateLast();

                // All callbacks are queued during the steps above and handed to the executor only
                // now, after the state and storage are updated.
                handlerCaller.run();
            }

            /**
             * Passes the reset flag set in step zero, unless doResetToSnapshot has already cleared
             * it.
             */
            private void storeOpQueuePack() throws KaleidoStorageException {
                if (broker != null) {
                    broker.storeOpQueuePack(KaleidoDataTypeImpl.this, opqp, resetHistoryInStorage);
                }
            }

            /**
             * With isExecuteLocal false, no local operations are replayed, so the local buffer
             * ends empty.
             */
            void resetToSnapshot(boolean force) throws KaleidoStorageException {
                handlerCaller = new HandlerCaller<>(null, null);
                doResetToSnapshot(false, force);
            }

            /**
             * The old native value is captured only when an operation handler will need it.
             * Snapshots skip the own-sequence duplicate check in replayWithNoLock, and afterwards
             * sseq, seq and epoch are taken from the snapshot and pack.
             */
            private void applySnapshot(SnapshotOperation sop) throws KaleidoStorageException {
                Object oldSnapshot = null;
                if (handlerCaller.hasOpHandler()) {
                    oldSnapshot = getAsNativeObjectWithNoLock();
                }

                replayWithNoLock(sop);
                replayedOps.add(sop);
                handlerCaller.addSnapshotOp(oldSnapshot);
                checkPoint.setSseq(sop.getSseq());
                opId.setSeq(sop.getSeq());
                setEpochWithGC(opqp.getEpoch());
                log.info("applied {}, then opId: {}", sop, opId);

            }

            /**
             * Unless history is being reset, this reads this client's operations after the
             * snapshot's seq and clears the buffer. Each operation within the allowed epoch is
             * replayed after forcing lamport and seq one below it, so the duplicate check accepts
             * it. Example: seq 15 with lamport 40 sets the counter to 14 and 39 first. The first
             * too-old operation stops the loop.
             */
            private void replayLocalOpsAfterResetToSnapshot(boolean isExecuteLocal) throws KaleidoStorageException {
                OpQueue localOps = new OpQueue();
                if (isExecuteLocal && !resetHistoryInStorage) {
                    localOps = getLocalOpQueue(opId.getSeq() + 1);
                }

                OpQueue opsToBeSaved = new OpQueue();
                localOpBuffer.clear();

                if (localOps.size() > 0) {
                    for (Operation op : localOps) {
                        if (op.getEpoch() >= Config.getAllowedEpoch(opqp.getEpoch())) {
                            opId.setLamport(op.getLamport() - 1);
                            opId.setSeq(op.getSeq() - 1);
                            if (replayWithNoLock(op, handlerCaller)) {
                                localOpBuffer.append(op);
                                replayedOps.add(op);
                                opsToBeSaved.append(op);
                            }
                        } else {
                            log.info("rejects from {} with opId:{}", op, opId);
                            // Operations after a rejected one are dropped too, because the loop
                            // stops here.
                            break;
                        }
                    }
                }
                log.info("replays {} local operations after applying snapshot", opsToBeSaved.size());

                if (broker != null) {
                    // Storage is rewritten to the snapshot plus only the operations that survived
                    // replay.
                    broker.resetToSnapshot(KaleidoDataTypeImpl.this, opsToBeSaved);
                }
            }

            /**
             * Assumes the pack's first operation is a snapshot. It is polled even when skipped, so
             * a stale snapshot, with sseq not newer than the checkpoint, is removed from the queue
             * without being applied unless forced.
             */
            private void doResetToSnapshot(boolean isExecuteLocal, boolean force) throws KaleidoStorageException {
                SnapshotOperation sop = (SnapshotOperation) opqp.getOpQueue().poll();

                if (checkPoint.getSseq() >= sop.getSseq() && ! force) {
                    return;
                }

                log.info("resetToSnapshot CP before {} to ({}, {})", checkPoint, opqp.getCheckPoint().getSseq(), sop.getSeq() - Integer.MIN_VALUE);

                applySnapshot(sop);
                replayLocalOpsAfterResetToSnapshot(isExecuteLocal);

                // Once the snapshot has rebuilt the data, the later storage call in apply does not
                // reset history again.
                resetHistoryInStorage = false;
            }

            /**
             * This switch falls through on purpose. ATTACHING_OR_CREATING with the attach bit
             * adopts the pack's dtuid, resets the counters and marks storage history for reset.
             * Then both attaching states adopt the pack's cseq, and every other state is left
             * alone.
             */
            private void updateStateZeroth() {
                switch (state) {
                    case ATTACHING_OR_CREATING:
                        if (opqp.hasAttachBit()) {
                            resetDatatype(opqp.getDtuid(), opId.getClientNum());
                            resetHistoryInStorage = true;
                        }
                    case ATTACHING:
                        int seq = opqp.getCheckPoint().getCseq();
                        if (seq != checkPoint.getCseq()) {
                            checkPoint.setCseq(seq);
                        }
                    default:
                        // DO NOTHING
                        break;
                }
            }

            /**
             * Must run before forwardCheckPoint, because the count compares the pack with the
             * current checkpoint. Expected count is new server ops minus this client's own.
             * Example: old (10,5) and pack (16,7) give 6 - 2 = 4; a pack of 5 operations has 1
             * excluded.
             */
            private void excludeDuplicatedOperations() {
                int expectedCount = calculateCountOfExpectedOperations(opqp.getCheckPoint());
                int skip = opqp.getOpQueue().size() - expectedCount;
                opqp.exclude(skip);
                log.info("skips {} operations in OpQueuePack", skip);
            }

            /**
             * Each field only moves forward, independently of the other. Example: local (12,5) and
             * pack (10,7) become (12,7).
             */
            private void forwardCheckPoint() {
                // CheckPoint processing
                CheckPoint opqpCp = opqp.getCheckPoint();
                CheckPoint oldCp = checkPoint.clone();

                if (checkPoint.sseq < opqpCp.sseq) {
                    checkPoint.sseq = opqpCp.sseq;
                }
                if (checkPoint.cseq < opqpCp.cseq) {
                    checkPoint.cseq = opqpCp.cseq;
                }

                log.info("forwards CP {} -> {}", oldCp, checkPoint);
            }

            /**
             * Drops buffered operations up to the pack's cseq, which the pack reports as received,
             * so they are not pushed again.
             */
            private void removeServerReceivedOperationsFromLocalBuffer() {
                int seq = opqp.getCheckPoint().getCseq();
                localOpBuffer.removeBy(seq);
            }


            /**
             * Skipped while DELETING, which updateStateFirst sets from LOCAL_DELETING. The
             * Replayer is queued only with a data handler, a broker and at least one replayed
             * operation. replayedOps also holds any snapshot and local operations replayed earlier
             * for this pack.
             */
            private void handleOperations() throws KaleidoStorageException {
                if (FullDataState.DELETING == state) {
                    return;
                }

                List<Operation> ops = opqp.getOperations();
                boolean deleted = false;
                for (Operation op : ops) {
                    if (replayWithNoLock(op, handlerCaller)) {
                        replayedOps.add(op);
                    }
                    if (op instanceof DeleteOperation) {
                        deleted = true;
                    }

                }

                log.info("replays {} remote operations", replayedOps.size());
                if (handlerCaller.hasDataHandler() && broker != null && replayedOps.size() > 0) {
                    Replayer<? extends KaleidoDataType> replayer = broker.getReplayer(KaleidoDataTypeImpl.this, replayedOps);
                    if (replayer != null) {
                        handlerCaller.add(replayer);
                    }
                }

                if (deleted) {
                    handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
                }
            }

            /**
             * The first pack accepted turns attaching or local states into ATTACHED and queues
             * OK_ATTACH. LOCAL_DELETING becomes DELETING in memory only, with no broker write. A
             * detach bit empties the buffer for ATTACHED and DETACHING.
             */
            private void updateStateFirst() throws KaleidoStorageException {
                switch (state) {
                    case ATTACHING:
                    case ATTACHING_OR_CREATING:
                    case LOCALLY_STORED:
                        updateFullState(FullDataState.ATTACHED);
                        handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_ATTACH, KaleidoDataTypeImpl.this.getClass()));
                        break;
                    case LOCAL_DELETING:
                        state = FullDataState.DELETING;
                        break;
                    case ATTACHED:
                    case DETACHING:
                        if (opqp.hasDetachBit()) {
                            localOpBuffer.clear();
                        }
                    default:
                        break;
                }
            }

            /**
             * Copies the pack but replaces its queue with one OpQueuePackOperation holding the
             * given earlier state and checkpoint. After a lamport sync with zero, that operation's
             * local lamport is set to the negated counter value.
             */
            private void storeOpQueuePackWithOpQueuePackOperation(FullDataState state, CheckPoint cp) throws KaleidoStorageException {
                OpQueuePack newOpqp = new OpQueuePack(opqp);
                OpQueue newOpq = new OpQueue();
                OpQueuePackOperation opqpOp =
                        new OpQueuePackOperation(state, opqp, cp);
                opId.syncLamport(0L);
                opqpOp.setLocalLamport(-opId.getLamport());
                newOpq.append(opqpOp);
                newOpqp.setOpQueue(newOpq);
                log.info("make OpQueuePackOperation:{}", opqpOp);
                if (broker != null) {
                    broker.storeOpQueuePack(KaleidoDataTypeImpl.this, newOpqp, resetHistoryInStorage);
                }
            }

            /**
             * The delete bit wins over the detach bit; both move the data to MEMORY_ONLY and queue
             * the matching OK code. Otherwise a newer pack epoch advances with collection, and the
             * unchanged state is written through the broker again.
             */
            private void updateStateLast() throws KaleidoStorageException {
                if (opqp.hasDeleteBit()) {
                    updateFullState(FullDataState.MEMORY_ONLY);
                    handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DELETE, KaleidoDataTypeImpl.this.getClass()));
                } else if (opqp.hasDetachBit()) {
                    updateFullState(FullDataState.MEMORY_ONLY);
                    handlerCaller.add(OnState.create(KaleidoDataTypeImpl.this, Code.OK_DETACH, KaleidoDataTypeImpl.this.getClass()));
                } else if (opqp.getEpoch() > getEpoch()) {
                    log.info("updates epoch {} -> {}", getEpoch() - Short.MIN_VALUE, opqp.getEpoch() - Short.MIN_VALUE);
                    setEpochWithGC(opqp.getEpoch());
                    updateFullState(state);
                }
            }

            /**
             * Example: old (10,5) and new (16,7) give 6 - 2 = 4. The read lock can be taken by a
             * thread that already holds the write lock, because the lock is reentrant.
             */
            private int calculateCountOfExpectedOperations(CheckPoint newCheckPoint) {
                readLock.lock();
                try {
                    return (int) (newCheckPoint.getSseq() - checkPoint.getSseq()) -
                            (newCheckPoint.getCseq() - checkPoint.getCseq());
                } finally {
                    readLock.unlock();
                }
            }
        }

        /**
         * Does nothing here; setEpochWithGC calls it with the obsolete epoch, so a subclass can
         * override it to drop old data.
         */
        void garbageCollect(short epoch) {
        }

        /**
         * Used when a pack shows the data already exists remotely. The sequence restarts at
         * Integer.MIN_VALUE and the lamport at 0, and the buffer is emptied; setDtuid also
         * refreshes the log header.
         */
        private void resetDatatype(Dtuid dtuid, int clientNum) {
            setDtuid(dtuid);
            this.opId.setClientNum(clientNum);
            this.opId.setLamport(0);
            this.opId.setSeq(Integer.MIN_VALUE);
            this.localOpBuffer.clear();
        }

        abstract Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot);

        /**
         * Collects data-handler runnables and operation-handler runnables. They run in one
         * submitted task, data ones first and then operation ones. Runnables added for a missing
         * handler are dropped at add time.
         */
        class HandlerCaller<W extends KaleidoDataType> {
            private DataHandler<W> dataHandler;
            private OperationHandler opHandler;

            private List<Runnable> dataRunnables;
            private List<Runnable> opRunnables;

            HandlerCaller(DataHandler<W> dataHandler) {
                this(dataHandler, null);
            }

            HandlerCaller(DataHandler<W> dataHandler,
                          OperationHandler opHandler) {
                this.dataHandler = dataHandler;
                this.opHandler   = opHandler;
                this.dataRunnables = new ArrayList<>();
                this.opRunnables = new ArrayList<>();
            }

            boolean hasDataHandler() {
                return this.dataHandler != null;
            }
            boolean hasOpHandler() {
                return this.opHandler != null;
            }

            /**
             * Nothing is submitted when no runnable was collected.
             */
            void run() {
                if (dataRunnables.size() + opRunnables.size() == 0) {
                    return;
                }
                FixedExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        for(Runnable r : dataRunnables) {
                            r.run();
                        }
                        for(Runnable r : opRunnables) {
                            r.run();
                        }
                    }
                });
            }

            /**
             * The data's resultCode is set inside the runnable, just before the callback, so
             * getStateCode reports the last code actually delivered.
             */
            void add(final OnState<? extends KaleidoDataType> result) {
                if (dataHandler == null) { return ;}

                this.dataRunnables.add(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        if (dataHandler != null) {
                            ((KaleidoDataTypeImpl) result.getData()).resultCode = result.getCode();
                            OnState<W> w = (OnState<W>) result;
                            dataHandler.onStateChanged(w);
                        }
                    }
                });
            }

            /**
             * The OnRemote wrapper is built when the task runs, not when it is queued.
             */
            void add(final Replayer<? extends KaleidoDataType> replayer) {
                if (dataHandler == null) { return ;}

                this.dataRunnables.add(new Runnable() {
                    @Override
                    public void run() {
                        if (dataHandler != null) {
                            OnRemote<W> result = OnRemote.create(replayer, KaleidoDataTypeImpl.this, KaleidoDataTypeImpl.this.getClass());
                            dataHandler.onRemoteOperations(result);
                        }
                    }
                });
            }

            void addOpRunnable(Runnable r) {
                if (opHandler == null) { return ;}

                if (r != null) {
                    opRunnables.add(r);
                }
            }

            /**
             * The subclass builds the runnable from the value captured before the snapshot was
             * applied; a null runnable is skipped.
             */
            void addSnapshotOp(Object oldSnapshot) {
                if (opHandler == null) { return ;}

                Runnable r = getSnapshotOperationHandlerRunnable(oldSnapshot);
                if (r != null) {
                    opRunnables.add(r);
                }
            }
        }

        /**
         * Gson serializes these fields for getAsJson. State maps ATTACHED to NORMAL, MEMORY_ONLY
         * to DELETED and the two pending states to their own names; other states leave it null.
         */
        static class DatatypeJson {
            String key;
            String type;
            byte[] typeSepc;
            String state;
            Object snapshot;

            DatatypeJson(KaleidoDataTypeImpl datatype) {
                this.key = datatype.getKey();

                this.typeSepc = datatype.encodeTypeSpec();
                // The type text is the type name followed by the spec decoded again from the
                // encoded bytes.
                this.type = datatype.getType().name() +
                        PrivDataTypeSpec.FullDataTypeSpec.fromBytes(this.typeSepc).toString();
                switch (datatype.getState()) {
                    case ATTACHED:
                        this.state = "NORMAL";
                        break;
                    case ATTACHING:
                    case LOCALLY_STORED:
                        this.state = datatype.getState().name();
                        break;
                    case MEMORY_ONLY:
                        this.state = "DELETED";
                        break;
                }

                this.snapshot = datatype.getAsNativeObject();
            }
        }

        /**
         * A new Gson instance is built on every call.
         */
        String getAsJson() {
            Gson gson = new GsonBuilder().create();
            return gson.toJson(new DatatypeJson(this));
        }

        /**
         * Exposes the write lock to outside callers; each call must be paired with writeUnlock on
         * the same thread.
         */
        void writeLock() {
            writeLock.lock();
        }

        void writeUnlock() {
            writeLock.unlock();
        }

        /**
         * Sizes outside the configured minimum and maximum are logged and ignored. Valid sizes go
         * through execute as a custom property operation, so they are stored and synced like any
         * other edit.
         */
        @Override
        public void setMaxPullSize(int size) {
            if (size < Config.Kaleido.getMinPullOperationSize() || size > Config.Kaleido.getMaxPullOperationSize()) {
                log.error("Available size of operation pulling from server should be between {} and {}"
                , Config.Kaleido.getMinPullOperationSize(), Config.Kaleido.getMaxPullOperationSize());
                return;
            }
            execute(PropertyOperation.createForCustom(Config.MAX_PULL_SIZE, size + ""));
        }

        @Override
        public KaleidoAcl getKaleidoAcl() {
            return KaleidoAcl.toKaleidoAcl(prop);
        }

        @Override
        public PublicPermission getPublicPermission() {
            // Null when the property has no public entry.
            if (prop.getPublicAce() != null) {
                return PublicPermission.fromCode(prop.getPublicAce().getCode());
            }
            return null;
        }

        /**
         * The update sets only the public entry; the other property fields are null.
         */
        @Override
        public void setPublicPermission(PublicPermission publicPermission) {
            DataProperty property = new DataProperty(
                    null, new Ace(publicPermission), null, null, null);
            execute(new PropertyOperation(property));
        }

        @Override
        public void addPermittedUserPermission(KaleidoUser user, Permission permission) {
            // A one-entry map, so only this user's entry is updated.
            Map<Dtuid, Ace> permittedUser = new HashMap<>();
            permittedUser.put(user.getUid(), new Ace(FullPermission.fromPermission(permission)));
            DataProperty property = new DataProperty(
                    null, null, permittedUser, null, null);
            execute(new PropertyOperation(property));
        }

        /**
         * Removal is sent as an update that sets the user's permission to NONE.
         */
        @Override
        public void removePermittedUserPermission(KaleidoUser user) {
            Map<Dtuid, Ace> permittedUser = new HashMap<>();
            permittedUser.put(user.getUid(), new Ace(FullPermission.NONE));
            DataProperty property = new DataProperty(
                    null, null, permittedUser, null, null);
            execute(new PropertyOperation(property));
        }
        abstract String getSummary();
        abstract Object getPrintJson();

        /**
         * Built from key, dtuid and type, so the value changes after changeConflictKey or
         * setDtuid. An instance kept in a hash-based collection across those calls would no longer
         * be found there.
         */
        @Override
        public int hashCode() {
            int result = key.hashCode();
            result += 31 * dtuid.hashCode();
            result += 31 * type.hashCode();
            return result;
        }

        /**
         * Posts one state change to the data handler on the executor; with no handler set, nothing
         * is queued and run returns at once.
         */
        void callDataHandlerForStateChanged(OnState<? extends KaleidoDataType> onState) {
            HandlerCaller<? extends KaleidoDataType> handlerCaller = new HandlerCaller<>(dataHandler, null);
            handlerCaller.add(onState);
            handlerCaller.run();
        }

    }
}

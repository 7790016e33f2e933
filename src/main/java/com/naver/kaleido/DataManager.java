/*
 * Tracks every data type of one client in two in-memory maps: one for data types that are fully
 * loaded, and one for data types that were read from storage but not yet restored. A third map
 * ties each Dtuid to its user key and its integer storage key. Data types enter through
 * registerKaleidoData or prefetchAllDatatypes, and getDatatype moves a prefetched one into the
 * loaded map after replaying its stored local operations. Packs pushed by the server are routed by
 * key or Dtuid and applied under the data type's write lock, and error packs become state changes
 * and handler callbacks. As the DataBroker, it also persists operations and state and queues data
 * types on the push/pull task.
 */
package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.AbstractMap.SimpleEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.naver.kaleido.LogUtils.LogHeader;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataFactory.DataFactory;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.ErrorOperation;
import com.naver.kaleido.PrivOperations.OpQueuePackOperation;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivOperations.SnapshotOperation;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * This class manages all KaleidoDataTypes of each Kaleido Store which has a specific ClientId.
 */
final class DataManager implements DataBroker {
	static final Logger log = LoggerFactory.getLogger(DataManager.class);

	private ClientId clientId;
	/**
	 * Loaded data types by user key; only these get pushed operations applied in memory and have
	 * their state persisted by updateState.
	 */
	private Map<String, KaleidoDataTypeImpl> datatypes;
	/**
	 * Data types read from storage by prefetchAllDatatypes or unload whose operations have not
	 * been restored yet; getDatatype loads them on first access.
	 */
	private Map<String, KaleidoDataTypeImpl> prefetch;
	/**
	 * Dtuid to (user key, integer storage row key); a miss makes getDatatypeKey return null and
	 * getStorageKey return -1.
	 */
	private Map<Dtuid, AbstractMap.SimpleEntry<String, Integer>> keyMapper;

	private StorageQueries4DataType storage;
	private PushPullTask pushPullTask;

	DataManager(ClientId clientId, StorageQueries4DataType storage, PushPullTask pushPullTask) {
		this.clientId = clientId;
		this.storage = storage;
		datatypes = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
		prefetch = new ConcurrentHashMap<String, KaleidoDataTypeImpl>();
		keyMapper = new ConcurrentHashMap<Dtuid, AbstractMap.SimpleEntry<String, Integer>>();
		this.pushPullTask = pushPullTask;
	}

	/**
	 * Only loaded data types are disconnected, while prefetched ones are just dropped; once the
	 * fields are nulled, any later call that touches a map throws NullPointerException.
	 */
	void destroy() {
		for (KaleidoDataTypeImpl datatype : datatypes.values()) {
			datatype.disconnect();
		}
		datatypes.clear();
		prefetch.clear();
		keyMapper.clear();

		datatypes = null;
		prefetch = null;
		keyMapper = null;
		pushPullTask = null;
	}

	/**
	 * Counts both loaded and prefetched data types.
	 */
	int sizeOfAttachedData() {
		return datatypes.size() + prefetch.size();
	}

	/**
	 * Prefetched data types are not updated here; a storage exception stops the loop and leaves
	 * the remaining data types with their old owner.
	 */
	void updateClientId() throws KaleidoStorageException {
		for (KaleidoDataTypeImpl kaleidoData : datatypes.values()) {
			kaleidoData.updateClientId(clientId);
			storage.updateDatatypeOwner(clientId, getStorageKey(kaleidoData.getDtuid()));
		}
	}

	/**
	 * Registration comes first, so data.create() runs with this manager already set as its broker
	 * and with its storage row and key mapping in place.
	 */
	void createKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
		registerKaleidoData(data);
		data.create();
	}

	void attachKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
		registerKaleidoData(data);
	}

	/**
	 * The storage insert happens before either map changes, so a failed insert leaves the maps as
	 * they were (the broker is already set); an existing entry under the same key is replaced.
	 */
	void registerKaleidoData(KaleidoDataTypeImpl data) throws KaleidoStorageException {
		data.setDataBroker(this);
		int dataIntKey = storage.insertDatatype(clientId, data);
		keyMapper.put(data.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(data.getKey(), dataIntKey));
		datatypes.put(data.getKey(), data);
	}

	/**
	 * Throws if the key is in neither map; otherwise drops it from both maps and from the Dtuid
	 * mapping without touching storage (updateState deletes the row first).
	 */
	void unregisterKaleidoData(KaleidoDataTypeImpl datatype) {
		String key = datatype.getKey();
		if (datatypes.get(key) == null && prefetch.get(key) == null) {
			throw new KaleidoRuntimeException("There is no such data type '" + key + "'");
		}

		keyMapper.remove(datatype.getDtuid());
		prefetch.remove(key);
		datatypes.remove(key);
		log.info("{}KaleidoDataType {} has been unregistered from DataManager", headL(null), key);
	}

	/**
	 * Log prefix for this client; a null dtuid leaves the id part empty.
	 */
	String headL(Dtuid dtuid) {
		return new LogHeader(clientId, dtuid != null ? dtuid.toString() : "").toString();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("[").append(datatypes.size()).append(" attached Datatypes : {");
		for (String key : datatypes.keySet()) {
			builder.append(key).append(" ");
		}
		builder.append("}]");

		return builder.toString();
	}

	boolean contains(String key) {
		return datatypes.containsKey(key) || prefetch.containsKey(key);
	}

	/**
	 * Returns the loaded instance after a strict spec check; otherwise it takes the prefetched one
	 * and loads it under its write lock. It returns null when the key is in neither map or the
	 * Dtuid has no storage key, and the outer finally flushes the log helper on every path that
	 * found an instance.
	 */
	KaleidoDataTypeImpl getDatatype(String key, DataType type, FullDataTypeSpec typeSpec, DataHandler<? extends KaleidoDataType> handler)
			throws KaleidoStorageException {
		KaleidoDataTypeImpl data = datatypes.get(key);
		try {
			if (data != null) {
				checkTypeSpec(data, type, typeSpec);
				return data;
			}

			/* load the datatype from a store and then replay local operations. */
			data = prefetch.get(key);
			if (data == null) {
				return null;
			}

			try {
				// The write lock spans the spec update and the load, so a pack applied through
				// applyOpQueuePackWithLock cannot interleave with the restore.
				data.writeLock();

				checkAndSetTypeSpec(data, type, typeSpec);
				int dataIntKey = getStorageKey(data.getDtuid());
				// -1 means the Dtuid has no entry in keyMapper.
				if (dataIntKey < 0) {
					return null;
				}
				loadDatatype(dataIntKey, data, handler);
			} finally {
				data.writeUnlock();
			}

		} finally {
			if (data != null) {
				data.loggingOut();
			}
		}

		return data;
	}

	/**
	 * A null type, or one other than the stored type, returns without a check. An equal spec is
	 * kept, an equivalent one replaces the stored spec, and anything else (including a null spec
	 * with a matching type) throws.
	 */
	private void checkAndSetTypeSpec(KaleidoDataTypeImpl data, DataType type, FullDataTypeSpec typeSpec) {
		if (type == null || data.getType() != type) {
			return;
		}

		if (typeSpec != null && data.getFullTypeSpec().equals(typeSpec)) {
			return;
		}

		if (typeSpec != null && data.getFullTypeSpec().equivalent(typeSpec)) {
			data.setFullTypeSpec(typeSpec);
			return;
		}

		throw new KaleidoRuntimeException(type.name() + typeSpec + " \"" + data.getKey() + "\" "
				+ " has been already attached with a different type: " + data.getType().name() + data.getFullTypeSpec().toString());
	}

	/**
	 * Stricter than checkAndSetTypeSpec: an already loaded data type needs an equal spec, so a
	 * merely equivalent spec throws.
	 */
	private void checkTypeSpec(KaleidoDataTypeImpl data, DataType type, FullDataTypeSpec typeSpec) {
		if (type == null || data.getType() != type) {
			return;
		}

		if (typeSpec != null && data.getFullTypeSpec().equals(typeSpec)) {
			return;
		}

		throw new KaleidoRuntimeException(type.name() + typeSpec + " \"" + data.getKey() + "\" "
				+ " has been already attached with a different type: " + data.getType().name() + data.getFullTypeSpec().toString());
	}

	/**
	 * Applies nothing; it only compares server sequences. For example, local sseq 5 against pack
	 * sseq 7 queues the data type for a pull. An empty pack key means the key is looked up by
	 * Dtuid, and prefetched data types are skipped.
	 */
	void applyServerPushOnly(List<OpQueuePack> packs) {
		for (OpQueuePack opqp : packs) {
			String key;
			if (opqp.getKey().equals("")) {
				key = getDatatypeKey(opqp.getDtuid());
			} else {
				key = opqp.getKey();
			}
			if (key == null) {
				log.info("{}There is no data type whose Dtuid is {} during applyServerPushOnly", headL(opqp.getDtuid()), opqp.getDtuid());
				continue;
			}

			KaleidoDataTypeImpl datatype = datatypes.get(key);
			if (datatype == null) {
				continue;
			}

			CheckPoint localCp = datatype.getCheckPoint();
			CheckPoint remoteCp = opqp.getCheckPoint();

			if (localCp.getSseq() < remoteCp.getSseq()) {
				pushPullTask.addUpdatedDatatype(datatype);
				/*
				 * 1-1. skip to update local states such as CP,seq, and so on, and
				 * 1-2. not store remote operations into local storage
				 */
				datatype.getLogHelper().info("needs to update data type {} : {} < {}", key, localCp, remoteCp).loggingOut();
			}
		}
	}

	/**
	 * Synchronized so that whole batches of packs are applied one at a time; a prefetched target
	 * is handled with isLoaded false.
	 */
	synchronized void applyOpQueuePackList(List<OpQueuePack> packs) {
		for (OpQueuePack pack : packs) {
			boolean isLoaded = true;

			String key = pack.getKey();
			if (key.equals("")) {
				key = getDatatypeKey(pack.getDtuid());
			}
			if (key == null) {
				log.error("{}There is no data type whose Dtuid is {} during applyOpQueuePackList", headL(pack.getDtuid()), pack.getDtuid());
				continue;
			}

			KaleidoDataTypeImpl datatype = datatypes.get(key);
			if (datatype == null) {
				datatype = prefetch.get(key);
				if (datatype == null) {
					/*
					 * this is a case where the datatype has been discarded before this data type had been initialized by
					 * incoming Operation Queue Pack.
					 */
					log.error("{}There is no data type whose name is {} during applyOpQueuePackList", headL(pack.getDtuid()),
							pack.getKey());
					continue;
				}
				// For a prefetched data type, only error and attach handling run; its operations
				// are not applied in memory.
				isLoaded = false;
			}

			applyOpQueuePackWithLock(datatype, pack, isLoaded);
		}
	}

	/**
	 * The write lock is released in finally, even when applyOpQueuePack throws a runtime
	 * exception.
	 */
	boolean applyOpQueuePackWithLock(KaleidoDataTypeImpl datatype, OpQueuePack pack, boolean isLoaded) {
		try {
			datatype.writeLock();
			return applyOpQueuePack(datatype, pack, isLoaded);
		} finally {
			datatype.writeUnlock();
		}
	}

	boolean applyOpQueuePack(KaleidoDataTypeImpl datatype, OpQueuePack pack, boolean isLoaded) {
		try {
			// A data type passed as unloaded that is no longer in prefetch has been loaded in the
			// meantime, so the pack is applied to it.
			if (isLoaded == false && prefetch.containsKey(datatype.getKey()) == false) {
				isLoaded = true;
			}
			datatype.getLogHelper().info("applies {} with CP:{}", pack, datatype.getCheckPoint());

			// Error packs return false without applying any operations.
			if (pack.hasErrorBit()) {
				handleError(datatype, pack);
				return false;
			}

			// An attach reply carries the server's Dtuid, so the same key and storage row are
			// moved under the new Dtuid.
			if (pack.hasAttachBit()) {
				SimpleEntry<String, Integer> e = keyMapper.remove(datatype.getDtuid());
				datatype.setDtuid(pack.getDtuid());
				keyMapper.put(datatype.getDtuid(), e);
			}

			if (isLoaded == true) {
				datatype.applyOpQueuePack(pack);
			}

			return true;
		} catch (KaleidoStorageException e) {
			datatype.getLogHelper().error("fails to store opqp {} : {}", pack, e.getStackTrace());
			rollBack(datatype);
			datatype.invokeDataHandlerForStorageException(e);
			return false;
		} finally {
			datatype.loggingOut();
		}
	}

	/**
	 * Returns a new set that unites loaded and prefetched keys, so the caller can change it
	 * without affecting the maps.
	 */
	Set<String> getKeySetOfAttachedDataTypes() {
		HashSet<String> keySet = new HashSet<String>(datatypes.keySet());
		keySet.addAll(prefetch.keySet());
		return keySet;
	}

	/**
	 * Data types that stay MEMORY_ONLY after loading, or that lack a storage key, remain in
	 * prefetch and are missing from the returned map.
	 */
	Map<String, KaleidoDataType> getAndLoadAllDataTypes() throws KaleidoStorageException {
		loadAllPrefetchedDataTypes();

		Map<String, KaleidoDataType> map = new HashMap<String, KaleidoDataType>();
		for (Entry<String, KaleidoDataTypeImpl> e : datatypes.entrySet()) {
			map.put(e.getKey(), e.getValue());
		}

		return map;
	}

	private void loadAllPrefetchedDataTypes() throws KaleidoStorageException {
		// loading a data type removes it from prefetch
		for (String key : prefetch.keySet()) {
			KaleidoDataTypeImpl impl = prefetch.get(key);
			getDatatype(key, impl.getType(), impl.getFullTypeSpec(), null);
		}
	}

	/* from interface DataBroker */
	@Override
	public void storeOpQueuePack(KaleidoDataTypeImpl dataType, OpQueuePack opqp, boolean reset) throws KaleidoStorageException {
		// The storage row is found through the pack's Dtuid, not through dataType's.
		int dataIntKey = getStorageKey(opqp.getDtuid());
		storage.insertOpQueuePack(clientId, dataIntKey, opqp.getCheckPoint(), opqp.getOperations(), reset);
		dataType.getLogHelper().info("succeeds to store {} remote operations", opqp.getOperations().size());
	}

	@Override
	public void rollBack(KaleidoDataTypeImpl targetDatatype) {
		try {
			resetDataTypeFromStorage(targetDatatype);
			targetDatatype.getLogHelper().error("succeeds to roll back as: {}", targetDatatype.toDumpData().toString());

		} catch (Exception e) {
			targetDatatype.setFullState(FullDataState.MEMORY_ONLY);
			targetDatatype.setDataBroker(null);
			unload(targetDatatype);
			targetDatatype.getLogHelper().error("fails to roll back: the data type is disabled");
		}
	}

	/**
	 * Without a storage key it only logs and leaves the in-memory state unchanged. Otherwise it
	 * overwrites opId, checkpoint, state, snapshot and property from the stored record, clears the
	 * local buffer, and then replays stored local operations starting from the data type's
	 * lamport.
	 */
	private void resetDataTypeFromStorage(KaleidoDataTypeImpl data) throws KaleidoStorageException {
		int dataIntKey = getStorageKey(data.getDtuid());
		if (dataIntKey < 0) {
			data.getLogHelper().error("fails to load data type");
			return;
		}

		RecordKaleidoData record = storage.getRawDataType(clientId, dataIntKey);
		data.setOpId(record.opId);
		data.setCheckPoint(record.cp);
		data.setFullState(record.state);
		data.setSnapshot(record.snapshot);
		data.setProperty(record.property);
		data.clearLocalBuffer();
		data.getLogHelper().info("loads {}", data.toDumpData());

		List<Operation> opList = storage.getOperationsFromLocalLamport(clientId, dataIntKey, data.getLamport());
		if (opList != null && !opList.isEmpty()) {
			// The last listed operation's local lamport is passed to checkRestoring to compare
			// with the lamport reached after restore.
			long lastLocalLamport = opList.get(opList.size() - 1).getLocalLamport();
			int restored = data.restore(opList, true);
			data.getLogHelper().info("restores {} / {} operations, and the last localLamport:{} vs data's lamport:{} ",
					restored, opList.size(), lastLocalLamport, data.getLamport());
			data.checkRestoring(lastLocalLamport);
		}
	}

	// return null if it is not prefetched or loaded yet.
	private String getDatatypeKey(Dtuid dtuid) {
		SimpleEntry<String, Integer> e = keyMapper.get(dtuid);
		if (e == null) {
			return null;
		}
		return e.getKey();
	}

	/**
	 * -1 is the sentinel for an unmapped Dtuid, and callers such as getDatatype and
	 * resetDataTypeFromStorage test for it.
	 */
	private int getStorageKey(Dtuid dtuid) {
		SimpleEntry<String, Integer> e = keyMapper.get(dtuid);
		if (e == null) {
			return -1;
		}
		return e.getValue();
	}

	/**
	 * The mapping is moved before the storage update because getStorageKey looks the row up by the
	 * new Dtuid; the data type is then queued so it is sent again.
	 */
	void changeDataTypeDtuid(KaleidoDataTypeImpl datatype, Dtuid newDtuid) throws KaleidoStorageException {
		SimpleEntry<String, Integer> keys = keyMapper.remove(datatype.getDtuid());
		datatype.setDtuid(newDtuid);
		keyMapper.put(datatype.getDtuid(), keys);
		storage.updateDatatype(getStorageKey(datatype.getDtuid()), datatype);
		pushPullTask.addUpdatedDatatype(datatype);
	}

	/**
	 * The first operation in the pack's queue is cast to ErrorOperation. Most codes make the data
	 * type MEMORY_ONLY and build an OnState for its handler, while ERR_NOT_ATTACHED throws and
	 * ERR_CREATE_DUPLICATE_DTUID retries under a new Dtuid without a callback.
	 */
	private void handleError(KaleidoDataTypeImpl datatype, OpQueuePack opQueuePack) throws KaleidoStorageException {
		ErrorOperation errorOp = (ErrorOperation) opQueuePack.getOpQueue().poll();
		OnState<? extends KaleidoDataType> result = null;

		switch (errorOp.getResult()) {
		case ERR_NOT_EXIST:
			if (datatype.getFullState() == FullDataState.ATTACHING) {
				result = OnState.create(datatype, OnState.Code.ERR_ATTACH_FAIL, "no data type exists for the specified key.",
						datatype.getClass());
			} else {
				result = OnState.create(datatype, OnState.Code.ERR_DELETED_UNTRACEABLY, datatype.getClass());
			}
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			break;
		case ERR_NOT_ATTACHED:
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			throw new KaleidoRuntimeException("it is failed to attach data type due to the protocol violation");
		case ERR_NOT_ATTACHED_NO_AUTHORTY:
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			result = OnState.create(datatype, OnState.Code.ERR_ATTACH_FAIL, "the client has no authority to attach the data type.",
					datatype.getClass());
			break;
		case ERR_CREATE_KEY_USED:
			// On a key conflict the data type is taken off the push/pull queue, and its state is
			// left as it is.
			pushPullTask.removeDatatypes(datatype);
			result = OnState.create(datatype, OnState.Code.ERR_CREATE_KEY_CONFLICT, datatype.getClass());
			break;
		case ERR_CREATE_DUPLICATE_DTUID:
			changeDataTypeDtuid(datatype, new Dtuid());
			return; // already called storage.updateDatatype(), so return directly
		case ERR_ATTACH_WRONG_TYPE:
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			result = OnState.create(datatype, OnState.Code.ERR_ATTACH_FAIL,
					"incorrect type is specified in the attach methods.", datatype.getClass());
			break;
		case ERR_NO_AUTHORITY_TO_READ: {
			// For this code the next operation in the queue is cast to a SnapshotOperation that
			// carries the new property.
			SnapshotOperation sop = (SnapshotOperation) opQueuePack.getOpQueue().poll();
			datatype.setProperty(sop.getProperty());
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			result = OnState.create(datatype, OnState.Code.ERR_NO_PROPER_AUTHORITY, "it is no more allowed to read the data type.",
					datatype.getClass());
			break;
		}
		case ERR_NO_AUTHORITY_TO_WRITE:
			result = doNoAuthorityToWrite(opQueuePack, datatype);
			break;
		case ERR_NO_AUTHORITY_TO_CREATE_OR_DELETE:
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			result = OnState.create(datatype, OnState.Code.ERR_NO_PROPER_AUTHORITY, "you do not have any authorities to create or delete",
					datatype.getClass());
			break;
		case ERR_OPERATION_SIZE_LIMIT_EXCEEDED:
			result = doOperationSizeLimitExceeded(opQueuePack, datatype);
			break;
		case ERR_PROTOCOL_VIOLATION: {
			datatype.getLogHelper().error("occurred ERR_PROTOCOL_VIOLATION : {}", datatype.toDumpData());
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			result = OnState.create(datatype, OnState.Code.ERR_MEMORY_ONLY_BY_SYNC_CORRUPTION,
					"protocol violation with unknown error", datatype.getClass());
			break;
		}
		default:
		}

		// Codes that fall to default leave result null, so no handler is called.
		if (result != null) {
			datatype.callDataHandlerForStateChanged(result);
		}
	}

	/**
	 * The handler receives a MEMORY_ONLY clone that holds the state from before the reset, while
	 * the live instance is reset to the server snapshot.
	 */
	OnState<? extends KaleidoDataType> doNoAuthorityToWrite(OpQueuePack opQueuePack, KaleidoDataTypeImpl datatype) {
		KaleidoDataTypeImpl clone = applySnapshotOpQueuePack(opQueuePack, datatype);
		return OnState.create(clone, OnState.Code.ERR_NO_PROPER_AUTHORITY,
				"it is not allowed to modify the data type, and some local operations are ignored", clone.getClass());
	}

	OnState<? extends KaleidoDataType> doOperationSizeLimitExceeded(OpQueuePack opQueuePack, KaleidoDataTypeImpl datatype) {
		KaleidoDataTypeImpl clone = applySnapshotOpQueuePack(opQueuePack, datatype);
		return OnState.create(clone, OnState.Code.ERR_OPERATION_SIZE_LIMIT_EXCEEDED,
				"it is not allowed to modify the data type, and some local operations are ignored because of the operation size limit",
				clone.getClass());
	}

	/**
	 * Storage returns data types by integer storage key; each one gets this broker and both map
	 * entries, and a repeated user key overwrites the earlier prefetch entry.
	 */
	void prefetchAllDatatypes() throws KaleidoStorageException {
		Map<Integer, KaleidoDataTypeImpl> map = storage.prefetchAllDatatypes(clientId);

		for (Entry<Integer, KaleidoDataTypeImpl> e : map.entrySet()) {
			int dataIntKey = e.getKey();
			KaleidoDataTypeImpl datatype = e.getValue();
			datatype.setDataBroker(this);
			keyMapper.put(datatype.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(datatype.getKey(), dataIntKey));
			prefetch.put(datatype.getKey(), datatype);
		}
	}

	private KaleidoDataTypeImpl applySnapshotOpQueuePack(OpQueuePack opQueuePack, KaleidoDataTypeImpl datatype) {
		// The clone is taken before resetToSnapshot so it keeps the local state that the reset
		// discards.
		KaleidoDataTypeImpl clone = DataFactory.clone(datatype);
		clone.setFullState(FullDataState.MEMORY_ONLY);

		datatype.resetToSnapshot(opQueuePack);
		if (opQueuePack.hasDetachBit()) {
			pushPullTask.addUpdatedDatatype(datatype);
		}
		if (opQueuePack.hasDeleteBit()) {
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
		}

		return clone;
	}

	/**
	 * After the reset, only a data type whose state is not MEMORY_ONLY moves from prefetch to the
	 * loaded map and gets OK_LOAD; otherwise it stays in prefetch, and getDatatype still returns
	 * it.
	 */
	private KaleidoDataTypeImpl loadDatatype(int dataIntKey, KaleidoDataTypeImpl datatype, DataHandler<? extends KaleidoDataType> handler)
			throws KaleidoStorageException {

		datatype.setDataBroker(this);
		datatype.setDataHandler(handler);

		/* load the datatype and restore its operations */
		resetDataTypeFromStorage(datatype);
		if (datatype.getState() != DataTypeState.MEMORY_ONLY) {
			keyMapper.put(datatype.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(datatype.getKey(), dataIntKey));
			datatypes.put(datatype.getKey(), datatype);
			prefetch.remove(datatype.getKey());
			datatype.callDataHandlerForStateChanged(OnState.create(datatype, OnState.Code.OK_LOAD, datatype.getClass()));

			// A cseq below seq means local operations the server has not acknowledged, for example
			// cseq 3 with seq 5, so the data type is queued for a push.
			if (datatype.getCheckPoint().getCseq() < datatype.getSeq()) {
				pushPullTask.addUpdatedDatatype(datatype);
			}
		}
		return datatype;
	}

	/**
	 * Replays stored pack operations with their checkpoint and state, stopping at the first pack
	 * that fails without deleting anything; the stored pack operations are deleted only after all
	 * succeed, and a failed delete reports false.
	 */
	private boolean applyOpQueuePackOperations(int dataIntKey, KaleidoDataTypeImpl datatype) {
		// step 1: applies all OpQueuePackOperations to this recovering data type
		List<Operation> opqpList = storage.getOpQueuePackOpFromLocalLamport(clientId, dataIntKey, datatype.getLamport());
		for (Operation op : opqpList) {
			OpQueuePackOperation opqpOp = (OpQueuePackOperation) op;

			datatype.getLogHelper().info("applies OpQueuePackOperation: ({}) {}", -op.getLocalLamport(), op);
			datatype.setCheckPoint(opqpOp.getCheckPoint());
			datatype.setFullState(opqpOp.getFullDataState());

			if (!applyOpQueuePack(datatype, opqpOp.getOpQueuePack(), true)) {
				return false;
			}
		}

		try {
			storage.deleteOpQueuePackOperations(clientId, dataIntKey);
			return true;
		} catch (KaleidoStorageException e) {
			return false;
		}
	}

	@Override
	public void insertLocalOperation(KaleidoDataTypeImpl dataType, Operation op) throws KaleidoStorageException {
		Integer dataIntKey = getStorageKey(dataType.getDtuid());
		storage.insertLocalOperation(clientId, dataIntKey, op);
	}

	@Override
	public void deliverOperation(KaleidoDataTypeImpl datatype, Operation op) {
		int dataIntKey = getStorageKey(datatype.getDtuid());
		if (dataIntKey < 0) {
			pushPullTask.removeDatatypes(datatype);
			return;
		}

		if (op.getSeq() > datatype.getCheckPoint().getCseq()) {
			pushPullTask.addUpdatedDatatype(datatype);
		}
	}

	@Override
	public void sync(KaleidoDataTypeImpl data) {
		pushPullTask.addUpdatedDatatype(data);
	}

	@Override
	public <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl datatype, List<Operation> opList) {
		Integer dataIntKey = getStorageKey(datatype.getDtuid());
		Replayer<T> replayer = null;

		try {
			if (opList == null) {
				replayer = new ReplayerImpl<T>(storage, clientId, dataIntKey);
			} else {
				replayer = new ReplayerImpl<T>(storage, clientId, dataIntKey, opList);
			}
			return replayer;
		} catch (KaleidoStorageException e) {
			datatype.invokeDataHandlerForStorageException(e);
			return null;
		}
	}

	@Override
	public String getAllSeqOfLocalOperations(KaleidoDataTypeImpl dataType) throws KaleidoStorageException {
		Integer dataIntKey = getStorageKey(dataType.getDtuid());
		return storage.getAllSeqOfLocalOperations(clientId, dataIntKey);
	}

	@Override
	public OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl datatype, int seq) throws KaleidoStorageException {
		Integer dataIntKey = getStorageKey(datatype.getDtuid());
		LinkedList<Operation> list = storage.getLocalOperationsFromSeq(clientId, dataIntKey, seq);
		return new OpQueue(list);
	}

	@Override
	public void resetToSnapshot(KaleidoDataTypeImpl datatype, OpQueue saveQ) throws KaleidoStorageException {
		storage.resetToSnapshot(clientId, getStorageKey(datatype.getDtuid()), datatype, saveQ);
	}

	@Override
	public Dtuid getOwner() {
		return clientId.getOwner();
	}

	@Override
	public ClientId getClientId() {
		return clientId;
	}

	@Override
	public void unload(KaleidoDataTypeImpl data) throws KaleidoStorageException {
		String key = data.getKey();
		datatypes.remove(key);
		KaleidoDataTypeImpl prefetchedData = storage.prefetchDatatype(clientId, getStorageKey(data.getDtuid()));
		prefetchedData.setDataBroker(this);
		prefetch.put(key, prefetchedData);
		if (pushPullTask.contains(data)) {
			pushPullTask.removeDatatypes(data);
		}
	}

	@Override
	public void updateState(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
		if (datatype.getFullState() == FullDataState.MEMORY_ONLY) {
			storage.deleteDatatype(clientId, getStorageKey(datatype.getDtuid()), datatype.getKey());
			unregisterKaleidoData(datatype);
			datatype.setDataBroker(null);
		} else {
			if (datatypes.containsKey(datatype.getKey())) {
				storage.updateDatatype(getStorageKey(datatype.getDtuid()), datatype);
			} else if (prefetch.containsKey(datatype.getKey())) {
				// a data type that is only prefetched is not updated in storage
			}
			if (datatype.getFullState() == FullDataState.LOCALLY_STORED) {
				pushPullTask.addUpdatedDatatype(datatype);
			}
		}
	}

	@Override
	public boolean changeDataKey(String oldKey, String newKey) {
		if (datatypes.containsKey(newKey) == false && datatypes.containsKey(oldKey) == true) {
			// move datatype
			KaleidoDataTypeImpl datatype = datatypes.remove(oldKey);
			AbstractMap.SimpleEntry<String, Integer> e = keyMapper.get(datatype.getDtuid());
			datatypes.put(newKey, datatype);
			keyMapper.put(datatype.getDtuid(), new AbstractMap.SimpleEntry<String, Integer>(newKey, e.getValue()));
			return true;
		}
		return false;
	}

	@Override
	public boolean syncable() {
		return true;
	}

	@Override
	public void updateDatatypeOwner(ClientId clientId, Dtuid dtuid) throws KaleidoStorageException {
		storage.updateDatatypeOwner(clientId, getStorageKey(dtuid));
	}
}

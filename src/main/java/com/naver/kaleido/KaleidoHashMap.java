/*
 * A replicated key-value map that implements java.util.Map, where every mutation is wrapped in an
 * Operation (put, remove, multi-put, multi-remove) and passed to execute, which routes it to a
 * local or remote apply method of this class. Live entries sit in valueMap, a capacity-accounted
 * ConcurrentHashMap. tsMap keeps a Timestamp for every key ever written, including removed ones,
 * so a remote write or remove is applied only when its timestamp compares greater than the local
 * one. Removed keys stay in tsMap as tombstones until garbageCollect drops those at or below an
 * epoch. Remote changes reach a registered OperationHandler through runnables built by
 * RunnableDelivery, and the whole state can be saved to and restored from a byte snapshot.
 */
package com.naver.kaleido;

import static com.naver.kaleido.GenericUtil.decode;
import static com.naver.kaleido.GenericUtil.encode;
import static com.naver.kaleido.GenericUtil.forPrint;
import static com.naver.kaleido.GenericUtil.forReturn;
import static com.naver.kaleido.GenericUtil.forStore;
import static com.naver.kaleido.GenericUtil.getSizeInByte;
import static com.naver.kaleido.PrivOperationType.OperationType.HASHMAP_MPUT;
import static com.naver.kaleido.PrivOperationType.OperationType.HASHMAP_MREMOVE;
import static com.naver.kaleido.PrivOperationType.OperationType.HASHMAP_PUT;
import static com.naver.kaleido.PrivOperationType.OperationType.HASHMAP_REMOVE;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Spliterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * Instances come from the static create, attach and attachOrCreate factories, which return null
 * when accquireAvailability fails or a KaleidoStorageException is thrown.
 */
public final class KaleidoHashMap<K, V> extends CapacityLimitedDataType
        implements KaleidoDataType, Map<K, V> {

    /**
     * Classes used by forReturn and forPrint to turn stored objects back into K and V;
     * setTypeClasses can replace them after construction.
     */
    private Class<K> keyClass;
    private Class<V> valueClass;
    /**
     * Holds live entries only; a removed key is absent here but still present in tsMap.
     */
    private CapacityValueMap valueMap;
    /**
     * Last write timestamp per key, kept after removal as a tombstone, so every key of valueMap is
     * also a key here; a key present here but not in valueMap is a deleted entry.
     */
    private HashMap<Object, Timestamp> tsMap;

    /**
     * Views are built on first request by keySet, values and entrySet and reused afterwards; they
     * read valueMap directly, so they reflect later changes.
     */
    private transient volatile Set<Entry<K, V>> entrySet;
    private transient volatile Set<K> keySet;
    private transient volatile Collection<V> values;

    KaleidoHashMap(Dtuid uid, String key, int clientNum,
                   Class<K> keyClass, Class<V> valClass, DataProperty dataProperty) {
        super(uid, key, PrivDataType.FullDataType.HASHMAP, new FullDataTypeSpec(keyClass, valClass),
                clientNum, dataProperty);
        this.keyClass = keyClass;
        this.valueClass = valClass;
        this.valueMap = new CapacityValueMap(this);
        this.tsMap = new HashMap<>();

        this.entrySet = null;
        this.keySet = null;
        this.values = null;
    }

    @Override
    public int size() {
        // Counts live entries only; tombstones in tsMap are not included.
        return valueMap.map.size();
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valClass) {
        return create(client, key, options, keyClass, valClass, null, null);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valClass,
                                                     DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, options, keyClass, valClass, null, handler);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valClass,
                                                     Map<K, V> initValue) {
        return create(client, key, options, keyClass, valClass, initValue, null);
    }

    /**
     * Creates a new map under a fresh Dtuid: checkCreate runs first, then init seeds initValue
     * locally, and then createCommon registers the instance with the client and handler.
     * releaseAvailability sits in finally, so it runs on every path, including the early null
     * return. A KaleidoStorageException is logged and turned into null.
     */
    @Nullable
    public static <K, V> KaleidoHashMap<K, V> create(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valClass,
                                                     Map<K, V> initValue,
                                                     DataHandler<? extends KaleidoDataType> handler) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        try {
            if (!kaleido.accquireAvailability()) {
                return null;
            }
            checkCreate(kaleido, key);
            KaleidoHashMap<K, V> hashMap = new KaleidoHashMap<>(new Dtuid(), key,
                    kaleido.getClientId().getNum(), keyClass, valClass,
                    createDataProperty(kaleido, options));
            // Seeding runs before createCommon, so the initial entries are already in place when
            // the instance is registered.
            hashMap.init(initValue);
            createCommon(kaleido, hashMap, handler);
            return hashMap;
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoHashMap {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attach(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return attach(client, key, options, keyClass, valueClass, null);

    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attach(@Nonnull KaleidoClient client,
                                                     @Nonnull String key, DataTypeOptions options,
                                                     @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
                                                     DataHandler<? extends KaleidoDataType> handler) {
        // attach passes createIfNotExists as false; both attachOrCreate overloads pass true.
        return doAttachOrCreate(client, key, options, keyClass, valueClass, handler, false);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(@Nonnull KaleidoClient client,
                                                             @Nonnull String key, DataTypeOptions options,
                                                             @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass) {
        return doAttachOrCreate(client, key, options, keyClass, valueClass, null, true);
    }

    @Nullable
    public static <K, V> KaleidoHashMap<K, V> attachOrCreate(@Nonnull KaleidoClient client,
                                                             @Nonnull String key,  DataTypeOptions options,
                                                             @Nonnull Class<K> keyClass, @Nonnull Class<V> valClass,
                                                             DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, options, keyClass, valClass, handler, true);
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        KaleidoHashMap.OperationHandler<K, V> handler = (KaleidoHashMap.OperationHandler<K, V>) opHandler;
        HashMap<K, V> oldValue = (HashMap<K, V>) oldSnapshot;
        // The new contents are copied now, when the runnable is built, not when it runs, so
        // changes made in between do not reach onSnapshot.
        HashMap<K, V> newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoHashMap.this, oldValue, newValue);
            }
        };
    }

    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler of any other type is ignored without error, and the previous opHandler stays
        // in place.
        if (handler instanceof KaleidoHashMap.OperationHandler<?, ?>) {
            opHandler = handler;
        }
    }

    /**
     * Applies a remote put with last-writer-wins: the value is stored only when the key has no
     * local timestamp or the local one compares lower than remoteTs; otherwise NO_OP. Example:
     * local ts 5 and remote ts 7 store the value, while remote ts 3 is dropped. When called from
     * mPutRemote with a shared delivery, the change is queued there and true is returned; alone,
     * it returns a runnable for onPut, or null when delivery is off.
     */
    private Object putRemote(Object key, Object value, Timestamp remoteTs, RunnableDelivery mputRunnableDelivery) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();

        Object oldV = valueMap.map.get(key);
        Timestamp localTs = tsMap.get(key);
        // A present value without a timestamp breaks the rule that tsMap covers every live key; it
        // is logged, processing continues, and the missing timestamp lets the remote write win.
        if (oldV != null && localTs == null) {
            log.error("[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no local timestamp in putRemote:  key-{} ts-{}",
                    getKey(), key, remoteTs);
        }

        // Equal timestamps also count as stale, so replaying the same operation changes nothing.
        if (!(localTs == null || localTs.compareTo(remoteTs) < 0)) {
            return NO_OP;
        }

        // Unlike putLocal, no capacity check is made here, so a newer remote write is applied
        // whatever its size.
        valueMap.put(key, value);
        tsMap.put(key, remoteTs);

        if (mputRunnableDelivery != null) {
            mputRunnableDelivery.mputRemote(key, oldV, value);
            return true;
        } else {
            return runnableDelivery.getRunnableOfPutRemote(key, oldV, value);
        }
    }

    /**
     * Shared body of attach and attachOrCreate. checkAttach either returns an instance that is
     * already attached, which is returned as is, or null, after which a fresh instance is built
     * and attachCommon loads or creates it depending on createIfNotExists. Availability and
     * storage errors are handled as in create.
     */
    private static <K, V> KaleidoHashMap<K, V> doAttachOrCreate(@Nonnull KaleidoClient client,
                                                                @Nonnull String key, DataTypeOptions options,
                                                                @Nonnull Class<K> keyClass, @Nonnull Class<V> valueClass,
                                                                DataHandler<? extends KaleidoDataType> handler,
                                                                boolean createIfNotExists) {
        KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
        try {
            if (!kaleido.accquireAvailability()) {
                return null;
            }
            KaleidoHashMap<K, V> hashMap = checkAttach(kaleido, key, DataType.HASHMAP,
                    new FullDataTypeSpec(keyClass, valueClass), handler, createIfNotExists);
            if (hashMap != null) {
                return hashMap;
            }

            hashMap = new KaleidoHashMap<>(new Dtuid(), key, kaleido.getClientId().getNum(),
                    keyClass, valueClass, createDataProperty(kaleido, options));
            attachCommon(kaleido, hashMap, createIfNotExists, options, handler);
            return hashMap;
        } catch (KaleidoStorageException e) {
            logger.error("Failed to attach KaleidoHashMap {}.", key, e);
            return null;
        } finally {
            kaleido.releaseAvailability();
        }
    }

    @Override
    public boolean isEmpty() {
        return valueMap.map.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        // The key goes through forStore first so it matches the stored form used as keys in
        // valueMap; containsValue and get convert their argument the same way.
        return valueMap.map.containsKey(forStore(key));
    }

    @Override
    public boolean containsValue(Object value) {
        return valueMap.map.containsValue(forStore(value));
    }

    @Override
    public V get(Object key) {
        // Looks up the stored form of the key and converts the result back to V with forReturn.
        return forReturn(valueMap.map.get(forStore(key)), valueClass);
    }

    /**
     * Applies a put issued by this client. The capacity check runs before any change, so an
     * overflowing put leaves both maps untouched and yields NO_OP. Otherwise value and ts are
     * written and the previous value, converted to V, is returned. No timestamp comparison is made
     * here.
     */
    private Object putLocal(Object k, Object v, Timestamp ts) {
        if (valueMap.overflowWhenPut(k, v)) {
            return NO_OP;
        }

        V oldV = forReturn(valueMap.put(k, v), valueClass);
        tsMap.put(k, ts);
        return oldV;
    }

    @Override
    public V put(@Nonnull K key, @Nonnull V value) {
        // ConcurrentHashMap, which backs valueMap, rejects null keys and values, and a null value
        // is how the map snapshot marks a tombstone.
        if (key == null || value == null) {
            throw new NullPointerException();
        }

        PutOperation put = new PutOperation(key, value);
        Object ret = execute(put);
        // A NO_OP result, for example from putLocal when capacity would overflow, is reported as
        // null, the same as a put of a new key.
        return ret == NO_OP ? null : (V) ret;
    }

    /**
     * Applies a remote multi-put with one timestamp for every entry. Each entry goes through
     * putRemote with the shared delivery, so changed entries are queued instead of becoming
     * separate runnables. If no entry was newer than the local state, NO_OP is returned; otherwise
     * one runnable delivers all queued changes to onPutAll.
     */
    private Object mPutRemote(List<Entry<Object, Object>> entries, Timestamp ts) {
        boolean isPut = false;
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        for (Entry<Object, Object> e : entries) {
            if (putRemote(e.getKey(), e.getValue(), ts, runnableDelivery) != NO_OP) {
                isPut = true;
            }
        }
        if (!isPut) {
            return NO_OP;
        }
        return runnableDelivery.getRunnableOfMPutRemote();
    }

    /**
     * A local multi-put is all or nothing: the capacity change of the whole batch is checked
     * first, and on overflow nothing is written. On success every entry gets the same ts and the
     * entry count is returned, e.g. 3 for a three-entry batch, even when some keys already held
     * the same value.
     */
    private Object mPutLocal(List<Entry<Object, Object>> entries, Timestamp ts) {
        if (valueMap.overflowWhenMPut(entries)) {
            return NO_OP;
        }

        for (Entry<Object, Object> e : entries) {
            valueMap.put(e.getKey(), e.getValue());
            tsMap.put(e.getKey(), ts);
        }
        return entries.size();
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            throw new NullPointerException();
        }

        RemoveOperation remove = new RemoveOperation(key);
        Object ret = execute(remove);
        // A NO_OP result, which removeLocal gives for a key that never had a timestamp, turns into
        // null.
        if (ret != NO_OP) {
            return (V) ret;
        }
        return null;
    }

    /**
     * Applies a remote remove under the same ordering rule as putRemote: the entry is removed only
     * when the local timestamp compares lower than remoteTs, and the timestamp is then advanced so
     * the key stays as a tombstone. A key with no timestamp at all is logged as corrupt state and
     * skipped. The removed value is null when the key was already a tombstone, and it is still
     * reported.
     */
    private Object removeRemote(Object key, Timestamp remoteTs, RunnableDelivery mremoveRunnableDelivery) {
        RunnableDelivery runnableDelivery = new RunnableDelivery();

        Timestamp oldTs = tsMap.get(key);
        if (oldTs == null) {
            log.error("[FATAL] KaleidoHashMap \"{}\" state is corrupt due to no exist key in removeRemote:  key-{} ts-{}",
                    getKey(), key, remoteTs);
            return NO_OP;
        }

        // Equal timestamps count as already applied, so a replayed remove does nothing.
        if (oldTs.compareTo(remoteTs) < 0) {
            tsMap.put(key, remoteTs);

            Object oldV = valueMap.remove(key);

            if (mremoveRunnableDelivery != null) {
                mremoveRunnableDelivery.mremoveRemote(key, oldV);
                return true;
            } else {
                return runnableDelivery.getRunnableOfRemoveRemote(key, oldV);
            }
        } else {
            return NO_OP;
        }
    }

    /**
     * Removes each key through the shared delivery so that all removals are gathered into one
     * onClear callback; returns NO_OP when no key had a local timestamp older than ts.
     */
    private Object mRemoveRemote(Object[] keyList, Timestamp ts) {
        boolean isRemoved = false;
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        for (Object k : keyList) {
            if (removeRemote(k, ts, runnableDelivery) != NO_OP) {
                isRemoved = true;
            }
        }
        if (!isRemoved) {
            return NO_OP;
        }
        return runnableDelivery.getRunnableOfMRemoveRemote();
    }

    /**
     * Local remove: NO_OP only for a key that never had a timestamp. A key that is already a
     * tombstone still gets its timestamp moved to ts. The old value is read before valueMap.remove
     * so that it can be returned.
     */
    private Object removeLocal(Object key, Timestamp ts) {
        Object oldV = valueMap.map.get(key);
        oldV = forReturn(oldV, valueClass);

        Timestamp oldTs = tsMap.get(key);
        if (oldTs == null) {
            return NO_OP;
        } else {
            // Writing ts even for tombstones keeps the key in tsMap, where putRemote compares
            // later remote writes against this newer timestamp.
            tsMap.put(key, ts);
        }

        valueMap.remove(key);

        return oldV;
    }

    @Override
    public void clear() {
        // Only live keys are collected, not tombstones, and they all travel in one
        // MRemoveOperation, so a remote apply reports them through a single onClear call.
        Object[] keyArray = valueMap.map.keySet().toArray();
        MRemoveOperation mremove = new MRemoveOperation(keyArray);
        execute(mremove);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Map)) {
            return false;
        }
        Map<?, ?> other = (Map<?, ?>) obj;

        if (this.size() != other.size()) {
            return false;
        }

        try {
            for (Entry<K, V> e : this.entrySet()) {
                K k = e.getKey();
                V v = e.getValue();
                if (v == null) {
                    if (other.get(k) != null || !other.containsKey(k)) {
                        return false;
                    }
                } else {
                    if (!v.equals(other.get(k))) {
                        return false;
                    }
                }
            }
        } catch (ClassCastException | NullPointerException unused) {
            return false;
        }
        return true;
    }

    /**
     * Only keys that have a timestamp are tombstoned and counted, so the result can be below
     * keyList.length, e.g. 2 when one of three keys was never written.
     */
    private int mRemoveLocal(Object[] keyList, Timestamp ts) {
        int removed = 0;
        for (Object k : keyList) {
            Timestamp oldTs = tsMap.get(k);
            if (oldTs != null) {
                tsMap.put(k, ts);
                valueMap.remove(k);
                ++removed;
            }
        }
        return removed;
    }

    @Override
    public HashMap<K, V> getAsNativeObject() {
        try {
            // The copy is made under readLock; getAsNativeObjectWithNoLock leaves locking to its
            // caller.
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        if (m == null) {
            throw new NullPointerException();
        }
        // MPutOperation converts each entry with forStore and throws NullPointerException on a
        // null key or value before anything is executed.
        MPutOperation mput = new MPutOperation((Map<Object, Object>) m);
        execute(mput);
    }

    @Override
    String getInternalState() {
        StringBuilder sb = new StringBuilder();

        sb.append(super.getInternalState());

        for (Entry<Object, Timestamp> e : tsMap.entrySet()) {
            Object v = valueMap.map.get(e.getKey());
            if (v == null) {
                sb.append("DELETED").append("\t");
            }
            sb.append(e.getKey());
            if (v != null) {
                sb.append("\t").append(v);
            }
            sb.append("\t").append(e.getValue());
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    void setTypeClasses(FullDataTypeSpec typeSpec) {
        // Only the class objects change; entries already stored are left as they are.
        this.keyClass = (Class<K>) typeSpec.getKeyClass();
        this.valueClass = (Class<V>) typeSpec.getValueClass();
    }

    @Override
    public Set<K> keySet() {
        Set<K> ks;
        // The volatile field is read once into a local so the null check and the return see the
        // same value; values and entrySet follow the same pattern.
        return (ks = keySet) == null ? (keySet = new KeySet()) : ks;
    }

    @Override
    public Collection<V> values() {
        Collection<V> vs;
        return (vs = values) == null ? (values = new Values()) : vs;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        Set<Entry<K, V>> es;
        return (es = entrySet) == null ? (entrySet = new EntrySet()) : es;
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        // Walks the stored objects and converts each key and value with forReturn before calling
        // action; iteration over the ConcurrentHashMap is weakly consistent with concurrent
        // changes.
        valueMap.map.forEach(new BiConsumer<Object, Object>() {
            @Override
            public void accept(Object ko, Object vo) {
                K k = forReturn(ko, keyClass);
                V v = forReturn(vo, valueClass);
                action.accept(k, v);
            }
        });
    }

    @Override
    HashMap<K, V> getAsNativeObjectWithNoLock() {
        // Copies live entries into a plain HashMap; the double cast only changes the static type.
        // No lock is taken here; getAsNativeObject wraps it in readLock.
        return new HashMap<>((Map<K, V>) (Map<?, ?>) valueMap.map);
    }

    @Override
    void doUnload() {
        // CapacityValueMap.clear also resets the capacity counter; tombstones go with tsMap.
        this.valueMap.clear();
        this.tsMap.clear();
    }

    /**
     * Single put. Key and value are converted with forStore at construction, so what is serialized
     * and applied is always the stored form.
     */
    static final class PutOperation extends Operation {
        private Object key;
        private Object value;

        PutOperation(Object k, Object v) {
            super(HASHMAP_PUT);
            this.key = forStore(k);
            this.value = forStore(v);
        }
        /**
         * Empty form whose key, value and ts are filled in by setSnapshot.
         */
        PutOperation() {
            super(HASHMAP_PUT);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            encode(s, key);
            encode(s, value);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.key = GenericUtil.decode(d);
            this.value = GenericUtil.decode(d);
            this.ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key + ":" + value;
        }

        /**
         * Local execution returns the previous value or NO_OP from putLocal; remote execution
         * returns a runnable or NO_OP from putRemote.
         */
        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.putLocal(key, value, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.putRemote(key,value, ts, null);
        }
    }

    @Override
    void init(Object initValue) {
        if (initValue == null) {
            return;
        }

        Map<K, V> map = (Map<K, V>) initValue;
        for (Entry<K, V> e : map.entrySet()) {
            putLocal(forStore(e.getKey()), forStore(e.getValue()), Timestamp.oldest);
        }
    }

    @Override
    HashMap<Object, Object> getPrintJson() {
        try {
            readLock.lock();

            HashMap<Object, Object> hashMap = new HashMap<>();
            for (Entry<Object, Object> e : valueMap.map.entrySet()) {
                hashMap.put(forPrint(e.getKey(), keyClass), forPrint(e.getValue(), valueClass));
            }

            return hashMap;
        } finally {
            readLock.unlock();
        }
    }

    @Override
    byte[] getSnapshot() {
        Serializer s = SerializerBuilder.getDefault();
        s.write(tsMap.size());
        for (Object k : tsMap.keySet()) {
            s.write(tsMap.get(k));
            Object v = valueMap.map.get(k);
            encode(s, k);
            encode(s, v);
        }
        return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
        this.valueMap.clear();
        this.tsMap.clear();

        Deserializer d = DeserializerBuilder.getDefault(bytes);

        int tsMapSize = d.readInt();
        for (int i = 0; i < tsMapSize; ++i) {
            Timestamp ts = d.readTimestamp();
            Object k = decode(d);
            Object v = decode(d);
            tsMap.put(k, ts);
            if (v != null) {
                valueMap.put(k, v);
            }
        }
    }

    @Override
    void garbageCollect(short epoch) {
        try {
            writeLock.lock();
            ArrayList<Object> toBeDeleted = new ArrayList<>();
            for (Entry<Object, Timestamp> e : tsMap.entrySet()) {
                Timestamp ts = e.getValue();
                if (ts.getEpoch() <= epoch && !valueMap.map.containsKey(e.getKey())) {
                    toBeDeleted.add(e.getKey());
                }
            }
            for (Object k : toBeDeleted) {
                tsMap.remove(k);
            }
            // Subtracting Short.MIN_VALUE shifts the signed epoch to a non-negative number for the
            // log: epoch -32768 prints 0 and epoch 0 prints 32768.
            log.info("garbage-collects {} tombstones up to {} epoch", toBeDeleted.size(), epoch - Short.MIN_VALUE);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Relies on tsMap holding every live key: 10 timestamps and 7 live values give 3 tombstones.
     */
    int getNumOfTombstones() {
        return tsMap.size() - valueMap.map.size();
    }

    @Override
    String getSummary() {
        return "size: " + this.size();
    }

    /**
     * Wraps the live-entry ConcurrentHashMap and keeps the owning data type's capacity counter in
     * step with every put, remove and clear. Writes must go through these methods, not through map
     * directly, or the counter drifts from the contents; reads use map directly.
     */
    static class CapacityValueMap {
        Map<Object, Object> map;
        CapacityLimitedDataType datatype;
        CapacityValueMap(CapacityLimitedDataType datatype) {
            map = new ConcurrentHashMap<>();
            this.datatype = datatype;
        }

        /**
         * Computes the byte change a put would cause without changing anything. When the key
         * already has a value, oldK equals k and the key term cancels, so only the value
         * difference counts: replacing an 8-byte value with a 10-byte one gives a diff of 2. On
         * overflow the data handler is notified before true is returned.
         */
        boolean overflowWhenPut(Object k, Object v) {
            Object oldK = k;
            Object oldV = map.get(k);
            if (oldV == null) {
                oldK = null;
            }

            int diff = getSizeInByte(k) - getSizeInByte(oldK);
            diff += getSizeInByte(v) - getSizeInByte(oldV);
            if (datatype.affordableCapacity(diff)) {
                return false;
            }

            datatype.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }

        /**
         * Same estimate summed over a batch; every entry is compared with the map as it is now,
         * not with earlier entries of the same batch.
         */
        boolean overflowWhenMPut(List<Entry<Object, Object>> newEntry) {
            int diff = 0;
            for (Entry<Object, Object> e : newEntry) {
                Object k = e.getKey();
                Object v = e.getValue();
                Object oldK = k;
                Object oldV = map.get(k);
                if (oldV == null) {
                    oldK = null;
                }
                diff += getSizeInByte(k) - getSizeInByte(oldK);
                diff += getSizeInByte(v) - getSizeInByte(oldV);
            }
            if (datatype.affordableCapacity(diff)) {
                return false;
            }

            datatype.invokeDataHandlerForErrorCapacityOverflow();
            return true;
        }

        /**
         * Mirrors overflowWhenPut: for an existing key the key is passed as both old and new, for
         * a new key the old side is null, and the value change is reported in a second call.
         * Returns the replaced value, or null for a new key.
         */
        Object put(Object k, Object v) {
            Object oldK = k;
            Object oldV = map.put(k, v);
            if (oldV == null) {
                oldK = null;
            }
            datatype.capacityChange(oldK, k);
            datatype.capacityChange(oldV, v);
            return oldV;
        }

        /**
         * containsKey is checked first so capacity is released only for an entry that was really
         * there; removing a missing key changes nothing and returns null.
         */
        Object remove(Object key) {
            Object oldV = null;
            if (map.containsKey(key)) {
                oldV = map.remove(key);
                datatype.capacityChange(key, null);
                datatype.capacityChange(oldV, null);
            }
            return oldV;
        }

        /**
         * The counter is reset as a whole instead of being lowered entry by entry.
         */
        void clear() {
            map.clear();
            datatype.resetCapacity();
        }
    }

    /**
     * Single remove, serialized as key then ts. Local execution returns the old value or NO_OP;
     * remote execution returns a runnable or NO_OP.
     */
    static final class RemoveOperation extends Operation {
        private Object key;

        RemoveOperation(Object k) {
            super(HASHMAP_REMOVE);
            this.key = forStore(k);
        }
        RemoveOperation() {
            super(HASHMAP_REMOVE);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            encode(s, key);
            s.write(ts);
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.key = GenericUtil.decode(d);
            this.ts = d.readTimestamp();
        }

        @Override
        String toStringOfParams() {
            return "[" + ts + "] " + key;
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            return ((KaleidoHashMap<?, ?>) datatype).removeLocal(key,ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
            return ((KaleidoHashMap<?, ?>) datatype).removeRemote(key,ts, null);
        }
    }

    /**
     * Entries are kept as stored-form pairs in the source map's iteration order. A null key or
     * value after forStore throws NullPointerException in the constructor, so one bad entry aborts
     * the whole batch before execution.
     */
    static final class MPutOperation extends Operation {
        private List<Entry<Object, Object>>  entries;

        MPutOperation(Map<Object, Object> m) {
            super(HASHMAP_MPUT);
            entries = new ArrayList<>();
            for (Entry e : m.entrySet()) {
                Object k = forStore(e.getKey());
                Object v = forStore(e.getValue());
                if (k == null || v == null) {
                    throw new NullPointerException("null is not allowed for KaleidoHashMap");
                }
                entries.add(new AbstractMap.SimpleEntry<>(k, v));
            }
        }
        MPutOperation() {
            super(HASHMAP_MPUT);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(ts);
            s.write(entries.size());
            for (Entry<Object, Object> e : entries) {
                encode(s, e.getKey());
                encode(s, e.getValue());
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.ts = d.readTimestamp();
            int entrySize = d.readInt();
            entries = new ArrayList<>();
            for (int i = 0; i < entrySize; ++i) {
                Object key = GenericUtil.decode(d);
                Object value = GenericUtil.decode(d);
                entries.add(new AbstractMap.SimpleEntry<Object, Object>(key, value));
            }
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            sb.append("[" + ts + "]" + entries.size() + " puts { ");
            for (Entry<Object, Object> e : entries) {
                sb.append(e.getKey());
                sb.append(":");
                sb.append(e.getValue());
                sb.append(" ");
            }
            sb.append("}");
            return sb.toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.mPutLocal(entries, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
            KaleidoHashMap<?, ?> hashMap = (KaleidoHashMap<?, ?>) datatype;
            return hashMap.mPutRemote(entries, ts);
        }
    }

    /**
     * Turns remote changes into callbacks for opHandler. A single operation gets its runnable at
     * once; batch operations first queue values into parameters, key, old and new per put or key
     * and old value per remove, and a final call drains the queue into maps. Puts and removes must
     * not be mixed in one instance, since each drain reads a fixed number of values per entry.
     * When off() is true nothing is queued and no runnable is built.
     */
    class RunnableDelivery extends BaseRunnableDelivery {

        RunnableDelivery() {
            super(KaleidoHashMap.this.opHandler);
        }

        Runnable getRunnableOfPutRemote(Object k, Object oldV, Object newV) {
            if (off()) {
                return null;
            }

            KaleidoHashMap.OperationHandler<K, V> handler = (KaleidoHashMap.OperationHandler<K, V>) opHandler;
            // Values are converted to K and V now, before the runnable runs.
            K key = forReturn(k, keyClass);
            V oldValue = forReturn(oldV, valueClass);
            V newValue = forReturn(newV, valueClass);
            return new Runnable() {
                @Override
                public void run() {
                    handler.onPut(KaleidoHashMap.this, key, oldValue, newValue);
                }
            };
        }

        void mremoveRemote(Object k, Object v) {
            if (off()) {
                return;
            }

            parameters.add(forReturn(k, keyClass));
            parameters.add(forReturn(v, valueClass));
        }

        Runnable getRunnableOfRemoveRemote(Object k, Object oldV) {
            if (off()) {
                return null;
            }

            KaleidoHashMap.OperationHandler<K, V> handler = (KaleidoHashMap.OperationHandler<K, V>) opHandler;
            K key = forReturn(k, keyClass);
            V oldValue = forReturn(oldV, valueClass);
            return new Runnable() {
                @Override
                public void run() {
                    handler.onRemove(KaleidoHashMap.this, key, oldValue);
                }
            };
        }

        void mputRemote(Object k, Object oldV, Object newV) {
            if (off()) {
                return;
            }

            parameters.add(forReturn(k, keyClass));
            parameters.add(forReturn(oldV, valueClass));
            parameters.add(forReturn(newV, valueClass));
        }

        Runnable getRunnableOfMPutRemote() {
            if (off()) {
                return null;
            }

            KaleidoHashMap.OperationHandler<K, V> handler = (KaleidoHashMap.OperationHandler<K, V>) opHandler;
            HashMap<K, V> oldValues = new HashMap<>();
            HashMap<K, V> newValues = new HashMap<>();
            // Polls in groups of three matching mputRemote, so the queue order within each group
            // must stay key, old value, new value.
            while (!parameters.isEmpty()) {
                K k = (K) parameters.poll();
                V oldV = (V) parameters.poll();
                V newV = (V) parameters.poll();
                oldValues.put(k, oldV);
                newValues.put(k, newV);
            }
            return new Runnable() {
                @Override
                public void run() {
                    handler.onPutAll(KaleidoHashMap.this, oldValues, newValues);
                }
            };
        }

        Runnable getRunnableOfMRemoveRemote() {
            if (off()) {
                return null;
            }

            KaleidoHashMap.OperationHandler<K, V> handler = (KaleidoHashMap.OperationHandler<K, V>) opHandler;
            HashMap<K, V> oldValues = new HashMap<>();
            // Polls in pairs matching mremoveRemote: key, then old value.
            while (!parameters.isEmpty()) {
                K k = (K) parameters.poll();
                V v = (V) parameters.poll();
                oldValues.put(k, v);
            }
            return new Runnable() {
                @Override
                public void run() {
                    handler.onClear(KaleidoHashMap.this, oldValues);
                }
            };
        }
    }

    /**
     * Multi-remove, used by clear. Keys are converted with forStore at construction. Serialized as
     * ts, key count and the keys; setSnapshot collects them into a list and then an array.
     */
    static final class MRemoveOperation extends Operation {
        private Object[]  keyList;

        MRemoveOperation(Object[] kArray) {
            super(HASHMAP_MREMOVE);
            keyList = new Object[kArray.length];
            for (int i = 0; i < kArray.length; ++i) {
                keyList[i] = forStore(kArray[i]);
            }
        }
        MRemoveOperation() {
            super(HASHMAP_MREMOVE);
        }

        @Override
        byte[] getSnapshot() {
            Serializer s = SerializerBuilder.getDefault();
            s.write(ts);
            s.write(keyList.length);
            for (Object k : keyList) {
                encode(s, k);
            }
            return s.finish();
        }

        @Override
        void setSnapshot(byte[] bytes) {
            Deserializer d = DeserializerBuilder.getDefault(bytes);
            this.ts = d.readTimestamp();
            int keyListSize = d.readInt();
            List<Object> keyList = new ArrayList<>();
            for (int i = 0; i < keyListSize; ++i) {
                keyList.add(GenericUtil.decode(d));
            }
            this.keyList = keyList.toArray();
        }

        @Override
        String toStringOfParams() {
            StringBuilder sb = new StringBuilder();
            sb.append("[" + ts + "]" + keyList.length + " removes { ");
            for (Object k : keyList) {
                sb.append(k);
                sb.append(" ");
            }
            sb.append("}");
            return sb.toString();
        }

        @Override
        Object executeLocal(KaleidoDataTypeImpl datatype) {
            return ((KaleidoHashMap<?, ?>) datatype).mRemoveLocal(keyList, ts);
        }

        @Override
        Object executeRemote(KaleidoDataTypeImpl datatype) {
            return ((KaleidoHashMap<?, ?>) datatype).mRemoveRemote(keyList, ts);
        }
    }

    /**
     * Callbacks for changes applied from remote operations: onPut and onRemove for single
     * operations, onPutAll for a multi-put, onClear for a multi-remove such as one made by clear,
     * and onSnapshot with the contents before and after a snapshot.
     */
    public interface OperationHandler<K, V> extends com.naver.kaleido.OperationHandler {
        void onPut(KaleidoHashMap<K, V> map, K key, V oldValue, V newValue);
        void onRemove(KaleidoHashMap<K, V> map, K key, V oldValue);
        void onPutAll(KaleidoHashMap<K, V> map, HashMap<K, V> oldValues, HashMap<K, V> newValues);
        void onClear(KaleidoHashMap<K, V> map, HashMap<K, V> oldValues);
        void onSnapshot(KaleidoHashMap<K, V> map, HashMap<K, V> oldValues, HashMap<K, V> newValues);
    }

    /**
     * View backed by valueMap; the entries it hands out are converted copies, so calling setValue
     * on one does not change the map.
     */
    final class EntrySet extends AbstractSet<Entry<K, V>> {
        public final int size() {
            return valueMap.map.size();
        }
        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }
        /**
         * Compares in stored form: when a value is stored, true only if it equals the given value;
         * when none is stored, true only if the given value is null.
         */
        public final boolean contains(Object o) {
            if (!(o instanceof Entry)) {
                return false;
            }
            Entry<?, ?> e = (Entry<?, ?>) o;
            Object value;
            try {
                Object key = forStore(e.getKey());
                value = forStore(e.getValue());
                Object storedV = valueMap.map.get(key);
                if (storedV != null) {
                    return storedV.equals(value);
                }
            } catch (ClassCastException cce) {
                return false;
            }
            return value == null;
        }
        public final boolean add(Entry<K, V> e) {
            return put(e.getKey(), e.getValue()) == e.getValue();
        }
        public final boolean remove(Object o) {
            if (contains(o)) {
                Entry<K, V> e = (Entry<K, V>) o;
                return KaleidoHashMap.this.remove(e.getKey()) != NO_OP;
            }
            return false;
        }
        public final void clear() {
            KaleidoHashMap.this.clear();
        }
        public final Iterator<Entry<K, V>> iterator() {
            return new EntryIterator();
        }
        public final Spliterator<Entry<K, V>> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }
        public final void forEach(Consumer<? super Entry<K, V>> action) {
            // Wraps each entry in a new SimpleEntry holding the converted key and value.
            valueMap.map.entrySet().forEach(new Consumer<Entry<Object, Object>>() {
                @Override
                public void accept(Entry<Object, Object> e) {
                    K k = forReturn(e.getKey(), keyClass);
                    V v = forReturn(e.getValue(), valueClass);
                    action.accept(new AbstractMap.SimpleEntry<>(k, v));
                }
            });
        }
    }

    /**
     * Key view; contains goes through containsKey so forStore is applied, and removal issues a
     * normal remove operation.
     */
    final class KeySet extends AbstractSet<K> {
        public final int size() {
            return valueMap.map.size();
        }
        public final boolean isEmpty() {
            return KaleidoHashMap.this.isEmpty();
        }
        public final boolean contains(Object o) {
            return KaleidoHashMap.this.containsKey(o);
        }
        public final boolean remove(Object key) {
            // remove() yields null when nothing was removed
            return KaleidoHashMap.this.remove(key) != null;
        }
        public final void clear() {
            KaleidoHashMap.this.clear();
        }
        public final Iterator<K> iterator() {
            return new KeyIterator();
        }
        public final Spliterator<K> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }
        public final void forEach(Consumer<? super K> action) {
            valueMap.map.keySet().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    K k = forReturn(o, keyClass);
                    action.accept(k);
                }
            });
        }
    }

    final class Values extends AbstractCollection<V> {
        public final int size() {
            return valueMap.map.size();
        }
        public final boolean isEmpty() {
            return valueMap.map.isEmpty();
        }
        /**
         * A ClassCastException raised while converting the value counts as not contained.
         */
        public final boolean contains(Object v) {
            try {
                return KaleidoHashMap.this.containsValue(v);
            } catch(ClassCastException ignored) {
                return false;
            }
        }
        public final void clear() {
            KaleidoHashMap.this.clear();
        }
        public final Iterator<V> iterator() {
            return new ValueIterator();
        }
        public final Spliterator<V> spliterator() {
            throw new UnsupportedOperationException("Spliterator is not supported");
        }
        public final void forEach(Consumer<? super V> action) {
            valueMap.map.values().forEach(new Consumer<Object>() {
                @Override
                public void accept(Object o) {
                    V v = forReturn(o, valueClass);
                    action.accept(v);
                }
            });
        }
    }

    /**
     * Walks valueMap's entry set, which for a ConcurrentHashMap is weakly consistent and does not
     * throw ConcurrentModificationException. remove() removes the key last returned by next
     * through the map's own remove, so it runs as an Operation like any other removal and must
     * follow a call to next.
     */
    class CommonIterator {
        Entry<Object, Object> current;
        Iterator<Entry<Object, Object>> it;
        CommonIterator() {
            it = valueMap.map.entrySet().iterator();
            current = null;
        }
        public boolean hasNext() {
            return it.hasNext();
        }
        Entry<Object, Object> nextEntry() {
            return current = it.next();
        }
        public void remove() {
            KaleidoHashMap.this.remove(current.getKey());
        }
    }

    /**
     * Each call returns a new SimpleEntry with the key and value converted by forReturn.
     */
    final class EntryIterator extends CommonIterator implements Iterator<Entry<K, V>> {
        public Entry<K, V> next() {
            Entry<Object, Object> e = nextEntry();
            return new AbstractMap.SimpleEntry<>(
                    forReturn(e.getKey(), keyClass), forReturn(e.getValue(), valueClass));
        }
    }

    final class KeyIterator extends CommonIterator implements Iterator<K> {
        public K next(){
            Entry<Object, Object> e = nextEntry();
            return forReturn(e.getKey(), keyClass);
        }
    }

    final class ValueIterator extends CommonIterator implements Iterator<V> {
        public V next() {
            Entry<Object, Object> e = nextEntry();
            return forReturn(e.getValue(), valueClass);
        }
    }
}

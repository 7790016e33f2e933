/*
 * Holds one replicated value of type V under a key and resolves concurrent writes last-writer-wins
 * by timestamp. The static create, attach and attachOrCreate methods acquire the client's
 * availability around their work and return null on failure. set wraps the value in a SetOperation
 * and hands it to execute, which calls back into setLocal or setRemote. setLocal checks the
 * capacity limit and then overwrites the value and timestamp, while setRemote applies an incoming
 * value only when its timestamp is newer and returns a Runnable that notifies the registered
 * OperationHandler. Snapshots hold the stored value followed by the timestamp, and this class and
 * SetOperation both read them back in that order.
 */
package com.naver.kaleido;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class KaleidoVariable<V> extends CapacityLimitedDataType implements KaleidoDataType {
    /**
     * Every GenericUtil.forReturn and forPrint call uses this class to turn the stored form back
     * into V, and setTypeClasses can replace it after construction.
     */
    private Class<V> valueClass;
    /**
     * Holds the value in the form produced by GenericUtil.forStore or GenericUtil.decode, not as a
     * V.
     */
    private CapacityElement element; // LWW
    /**
     * Timestamp of the last applied set; setRemote compares against it and doUnload sets it to
     * null.
     */
    private PrivTimestamp.Timestamp ts; // LWW or snapshot
    
    /*
     * StartOf creator functions
     */
    
    KaleidoVariable(PrivUid.Dtuid dtuid, String key, int clientNum, Class<V> clazz, PrivDataProperty.DataProperty prop) {
        super(dtuid, key, PrivDataType.FullDataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(clazz), clientNum, prop);
        
        this.valueClass = clazz;
        this.element = new CapacityElement(this, null);
        // Because the timestamp starts at oldest, the first remote set with a timestamp that
        // orders after oldest is applied, while one that orders equal to oldest is still rejected
        // by setRemote.
        this.ts = PrivTimestamp.Timestamp.oldest;
    }
    
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz) {
        return create(client, key, option, clazz, null, null);
    }
    
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz, V initialValue) {
        return create(client, key, option, clazz, initialValue, null);
    }
    
    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz, DataHandler<? extends KaleidoDataType> handler) {
        return create(client, key, option, clazz, null, handler);
    }

    @Nullable
    public static <V> KaleidoVariable<V> create(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz, V initialValue, DataHandler<? extends KaleidoDataType> handler) {
        // The cast assumes the client is a KaleidoClientImpl, and any other KaleidoClient
        // implementation throws ClassCastException here.
        KaleidoClientImpl impl = (KaleidoClientImpl) client;
        try {
            // If availability cannot be acquired, the method returns null without creating
            // anything, and the finally block still runs on that path.
            if(impl.accquireAvailability() == false)
                return null;
            
            checkCreate(impl, key);
            PrivDataProperty.DataProperty prop = createDataProperty(impl, option);
            KaleidoVariable<V> var = new KaleidoVariable<>(new PrivUid.Dtuid(), key, impl.getClientId().getNum(), clazz, prop);
            // The initial value is stored before createCommon runs, so the variable already holds
            // it when it is registered.
            var.init(initialValue);
            createCommon(impl, var, handler);
            return var;
        } catch (KaleidoStorageException e) {
            // Only KaleidoStorageException is caught and turned into a null result; other runtime
            // exceptions propagate after the finally block.
            KaleidoVariable.logger.error("Failed to attach KaleidoVariable {}.", key, e);
        } finally {
            impl.releaseAvailability();
        }
        return null;
    }
    
    @Nullable
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz) {
        return attach(client, key, option, clazz, null);
    }

    @Nullable
    public static <V> KaleidoVariable<V> attach(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, option, clazz, handler, false);
    }

    @Nullable
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz) {
        return doAttachOrCreate(client, key, option, clazz, null, true);
    }

    @Nullable
    public static <V> KaleidoVariable<V> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz, DataHandler<? extends KaleidoDataType> handler) {
        return doAttachOrCreate(client, key, option, clazz, handler, true);
    }

    @Override
    Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
        // The handler and both values are captured when the Runnable is built, so onSnapshot
        // reports the value as it was at that moment rather than when it runs; oldSnapshot is cast
        // to V without a check.
        final KaleidoVariable.OperationHandler<V> handler = (KaleidoVariable.OperationHandler<V>) opHandler;
        final V oldValue = (V) oldSnapshot;
        final V newValue = getAsNativeObjectWithNoLock();
        return new Runnable() {
            @Override
            public void run() {
                handler.onSnapshot(KaleidoVariable.this, oldValue, newValue);
            }
        };
    }
    
    @Override
    public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
        // A handler of any other OperationHandler type is ignored without an error, and the
        // previous handler stays in place.
        if(handler instanceof KaleidoVariable.OperationHandler) {
            this.opHandler = handler;
        }
    }

    @Override
    public V getAsNativeObject() {
        try {
            // This read takes the read lock, whereas getAsNativeObjectWithNoLock and get read the
            // element without it.
            readLock.lock();
            return getAsNativeObjectWithNoLock();
        } finally {
            readLock.unlock();
        }
    }
    
    @Override
    V getAsNativeObjectWithNoLock() {
        return GenericUtil.forReturn(element.get(), valueClass);
    }
    
    /*
     * EndOf creator functions
     */
    
    private static <V> KaleidoVariable<V> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions option, @Nonnull Class<V> clazz,
            DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
        KaleidoClientImpl impl = (KaleidoClientImpl) client;
        try {
            if(impl.accquireAvailability() == false)
                return null;
            
            // A non-null result is an existing variable and is returned as it is; null falls
            // through to building a new one.
            KaleidoVariable<V> var = checkAttach(impl, key, DataType.VARIABLE, new PrivDataTypeSpec.FullDataTypeSpec(clazz), handler, createIfNotExists);
            if(var != null)
                return var;
            
            PrivDataProperty.DataProperty prop = createDataProperty(impl, option);
            // Unlike create, no initial value is set here, so a newly built variable keeps the
            // null passed to the CapacityElement constructor.
            var = new KaleidoVariable<V>(new PrivUid.Dtuid(), key, impl.getClientId().getNum(), clazz, prop);
            attachCommon(impl, var, createIfNotExists, option, handler);
            return var;
        } catch (KaleidoStorageException e) {
            KaleidoVariable.logger.error("Failed to attach KaleidoVariable {}.", key, e);
        } finally {
            impl.releaseAvailability();
        }
        return null;
    }

    /*
     * StartOf overriden methods
     */
    
    @Override
    void init(Object initialValue) {
        this.element.set(GenericUtil.forStore(initialValue));
    }
    
    @Override
    void doUnload() {
        // Clears the element and drops the timestamp; setRemote dereferences ts, so calling it
        // after an unload throws NullPointerException.
        this.element.remove();
        this.ts = null;
    }
    
    @Override
    String getSummary() {
        return "-";
    }
    
    @Override
    Object getPrintJson() {
        return GenericUtil.forPrint(element.get(), valueClass);
    }
    
    private Object setRemote(Object v, PrivTimestamp.Timestamp ts) {
        // Ties go to the current value: if the stored timestamp orders equal to or after the
        // incoming one, nothing changes and NO_OP is returned, so delivering the same operation
        // twice has no further effect. Only a strictly later timestamp replaces the value and the
        // timestamp.
        if(this.ts.compareTo(ts) >= 0) {
            // the incoming timestamp is not newer than the current one.
            return NO_OP;
        }
        
        // This is created before the value changes and captures the opHandler registered at this
        // point.
        RunnableDelivery runnableDelivery = new RunnableDelivery();
        
        Object oldV = element.get();
        this.element.set(v);
        this.ts = ts;

        // Old and new values are passed in stored form and converted to V inside the delivery; the
        // result is a Runnable, or null when delivery is off.
        return runnableDelivery.getRunnableOfSetRemote(oldV, v);
    }
    
    class RunnableDelivery extends BaseRunnableDelivery {
        RunnableDelivery() {
            super(KaleidoVariable.this.opHandler);
        }
        
        Runnable getRunnableOfSetRemote(Object oldV, Object newV) {
            // Returning null rather than an empty Runnable means no notification is produced for
            // this set.
            if(off()) {
                return null;
            }
            
            final OperationHandler<V> l = (OperationHandler<V>) KaleidoVariable.this.opHandler;
            // The values are converted now, not when the Runnable runs, so the handler sees the
            // values of this particular set even if later sets change the element.
            final V oldValue = GenericUtil.forReturn(oldV, valueClass);
            final V newValue = GenericUtil.forReturn(newV, valueClass);
            
            return new Runnable() {
                @Override
                public void run() {
                    l.onSet(KaleidoVariable.this, oldValue, newValue);
                }
            };
        }
    }
    
    private Object setLocal(Object v, PrivTimestamp.Timestamp ts) {
        V oldV = GenericUtil.forReturn(element.get(), valueClass);
        
        // The capacity check runs against the current value before anything changes, so a rejected
        // set leaves both element and ts untouched.
        if(overflowWhenReplaceElement(oldV, v)) {
            // the new value would exceed the capacity limit
            return NO_OP;
        }
        
        // Unlike setRemote, there is no timestamp comparison here; the operation's ts replaces the
        // stored one unconditionally.
        this.element.set(v);
        this.ts = ts;
        
        return oldV;
    }
    
    @Override
    byte[] getSnapshot() {
        PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
        // The value is written first and the timestamp second, and setSnapshot reads them in
        // exactly this order, so changing one side breaks the other.
        GenericUtil.encode(s, element.get());
        s.write(ts);
        return s.finish();
    }
    
    @Override
    void setSnapshot(byte[] bytes) {
        PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
        // Restoring a snapshot skips both the capacity check and the timestamp comparison and
        // overwrites both fields.
        this.element.set(GenericUtil.decode(d)) ;
        this.ts = d.readTimestamp();
    }
    
    @Override
    String getInternalState() {
        // For example, key "score" holding 7 with class Integer prints as score
        // [ts]<java.lang.Integer> 7, where ts is the timestamp's toString.
        return getKey() + " [" + ts + "]<" + valueClass.getName() + "> " + element.get();
    }
    
    @Override
    void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
        // The cast is unchecked; the new class replaces the one given to the constructor and
        // governs every later conversion.
        this.valueClass = (Class<V>) typeSpec.getValueClass();
    }

    /*
     * EndOf overriden methods
     */
    
    public V set(V v) {
        SetOperation set = new SetOperation(v);
        Object ret = execute(set);
        // NO_OP, from a capacity overflow or from the remote path, is mapped to null, so the
        // caller gets null both for a rejected set and for a previous value of null.
        return ret == NO_OP ? null : (V) ret;
    }
    
    static final class SetOperation extends PrivOperations.Operation {
        private Object v;
        
        SetOperation(Object v) {
            super(PrivOperationType.OperationType.VARIABLE_SET);
            // The value is converted to stored form once, here, so executeLocal, executeRemote and
            // the snapshot all work on the same representation.
            this.v = GenericUtil.forStore(v);
        }
        
        /**
         * This constructor leaves v null until setSnapshot fills v and ts from bytes.
         */
        SetOperation() {
            super(PrivOperationType.OperationType.VARIABLE_SET);
        }
        
        @Override
        byte[] getSnapshot() {
            PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
            GenericUtil.encode(s, v);
            // ts is the field inherited from PrivOperations.Operation; it is written after the
            // value to match setSnapshot below.
            s.write(ts);
            return s.finish();
        }
        
        @Override
        void setSnapshot(byte[] bytes) {
            PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
            this.v = GenericUtil.decode(d);
            this.ts = d.readTimestamp();
        }
        
        @Override
        String toStringOfParams() {
            // For example, a stored Integer 5 prints as [ts] 5(Integer), and a null value prints
            // as [ts] null(null).
            return "[" + ts + "] " + v + "(" + ((v != null) ? v.getClass().getSimpleName() : "null") + ")";
        }
        
        @Override
        Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            // The cast throws ClassCastException if the operation is applied to a data type other
            // than a KaleidoVariable.
            KaleidoVariable<?> var = (KaleidoVariable<?>) datatype;
             return var.setLocal(v, ts);
        }
        
        @Override
        Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
            KaleidoVariable<?> var = (KaleidoVariable<?>) datatype;
            return var.setRemote(v, ts);
        }
    }
    
    public V get() {
        return GenericUtil.forReturn(element.get(), valueClass);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean equals(Object obj) {
        if (!(obj instanceof KaleidoVariable)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        
        // Two variables are equal when their stored values are equal, whatever their keys,
        // timestamps or value classes, and two variables that both hold null are equal.
        final KaleidoVariable<?> other = (KaleidoVariable<?>) obj;
        if (this.element.get() == null) {
            return other.element.get() == null;
        }
        
        if (!this.element.get().equals(other.element.get())) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Both callbacks receive values already converted to V: onSet comes from the Runnable built by
     * setRemote, and onSnapshot from getSnapshotOperationHandlerRunnable.
     */
    public static interface OperationHandler<V> extends com.naver.kaleido.OperationHandler {
        /**
         * Called when the remote operation is delivered.
         * @param var Variable.
         * @param oldValue Old value.
         * @param newValue New value.
         */
        public void onSet(KaleidoVariable<V> var, V oldValue, V newValue);
        
        /**
         * Called when the remote snapshot is delivered.
         * @param var Variable.
         * @param oldValue Old value.
         * @param newValue New value.
         */
        public void onSnapshot(KaleidoVariable<V> var, V oldValue, V newValue);
    }
}

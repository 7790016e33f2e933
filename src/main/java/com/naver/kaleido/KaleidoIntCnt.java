/*
 * Replicated integer counter. The static factories validate a key under the client's availability
 * guard and then create or attach an instance. Every public mutator (inc, dec, multi, div) becomes
 * an IncOperation carrying a delta and is passed to execute. The operation calls back into
 * incLocal for local application and into incRemote for remote application; incRemote returns a
 * Runnable that tells the registered OperationHandler the old and new values. Snapshots hold only
 * the single int value.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Integer counter data type. KaleidoIntCnt provides getter, setter and some operations for 
 * integer counting.
 *
 */
public final class KaleidoIntCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {

  /**
   * The only state the counter holds, which is why getCapacityInBytes reports 4 bytes and
   * snapshots write just this int; init, setSnapshot and incLocal are the only writers.
   */
  private int value = 0;

  KaleidoIntCnt(PrivUid.Dtuid dtuid, String key, int clientNum, PrivDataProperty.DataProperty prop) {
    // Passes the INTCNT full type and a fresh FullDataTypeSpec; doAttachOrCreate gives checkAttach
    // the matching DataType.INTCNT, so these two tags must stay in step.
    super(dtuid, key, PrivDataType.FullDataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), clientNum, prop);
  }

  @Nullable
  public static KaleidoIntCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    // The shorter overloads all funnel into the five-argument create, using an initial value of 0
    // or a null handler where either is omitted.
    return create(client, key, options, 0, null);
  }

  @Nullable
  public static KaleidoIntCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          int initValue) {
    return create(client, key, options, initValue, null);
  }

  @Nullable
  public static KaleidoIntCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler) {
    return create(client, key, options, 0, handler);
  }

  @Nullable
  public static KaleidoIntCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          int initValue, DataHandler<? extends KaleidoDataType> handler) {
    // The cast requires a KaleidoClientImpl; any other KaleidoClient implementation throws
    // ClassCastException here, before the try block is entered.
    KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
    try {
      // If availability cannot be acquired, null is returned and nothing is built; the finally
      // block still calls releaseAvailability on every exit path.
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      checkCreate(kaleido, key);
      KaleidoIntCnt intCnt = new KaleidoIntCnt(new PrivUid.Dtuid(), key, 
              kaleido.getClientId().getNum(), createDataProperty(kaleido, options));
      // The value is boxed because init takes an Object and unboxes it again, so the initial value
      // is in place before createCommon sees the instance.
      intCnt.init(Integer.valueOf(initValue));
      createCommon(kaleido, intCnt, handler);
      return intCnt;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoIntCnt {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  @Nullable
  public static KaleidoIntCnt attach(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    return attach(client, key, options, null);
  }

  @Nullable
  public static KaleidoIntCnt attach(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(client, key, options, handler, false);
  }

  @Nullable
  public static KaleidoIntCnt attachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    return doAttachOrCreate(client, key, options, null, true);
  }

  @Nullable
  public static KaleidoIntCnt attachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(client, key, options, handler, true);
  }

  public interface OperationHandler extends 
      com.naver.kaleido.OperationHandler {
    void onValueChanged(KaleidoIntCnt cnt, int oldValue, int newValue);
    void onSnapshot(KaleidoIntCnt cnt, int oldValue, int newValue);

  }

  @Override
  Runnable getSnapshotOperationHandlerRunnable(final Object oldSnapshot) {
    final OperationHandler handler = (OperationHandler)this.opHandler;
    // oldSnapshot must be a boxed Integer. The new value is read now, without a lock, so the
    // Runnable reports the value at creation time rather than when it runs.
    final int oldValue = ((Integer)oldSnapshot).intValue();
    final int newValue = getAsNativeObjectWithNoLock().intValue();
    return new Runnable() {
      @Override
      public void run() {
        handler.onSnapshot(KaleidoIntCnt.this, oldValue, newValue);
      }
    };
  }

  @Override
  public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
    // A handler of any other type is ignored silently, and the previous handler stays in place.
    if (handler instanceof OperationHandler) {
      opHandler = handler;
    }
  }

  @Override
  public Integer getAsNativeObject() {
    try {
      readLock.lock();
      return getAsNativeObjectWithNoLock();
    } finally {
      readLock.unlock();
    }
  }

  private static KaleidoIntCnt doAttachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
          DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
    KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
    try {
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      // A non-null result from checkAttach is returned as is. Only on null is a fresh instance
      // built, and attachCommon then receives the flag that separates attach (false) from
      // attachOrCreate (true).
      KaleidoIntCnt intCnt = checkAttach(
              kaleido, key, DataType.INTCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, createIfNotExists);
      if (intCnt == null) {
        intCnt = new KaleidoIntCnt(new PrivUid.Dtuid(), key, kaleido.getClientId().getNum(), 
                createDataProperty(kaleido, options));
        attachCommon(kaleido, intCnt, createIfNotExists, options, handler);
      }
      return intCnt;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoIntCnt {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  public int get() {
    return value;
  }

  public int inc() {
    return inc(1);
  }

  public int inc(int delta) {
    Object ret = execute(new IncOperation(delta));
    // On NO_OP the field is read directly. Otherwise ret is unboxed as an Integer, the type that
    // IncOperation.executeLocal returns.
    if (ret == NO_OP) {
      return value;
    } else {
      return ((Integer)ret).intValue();
    }
  }

  public int dec() {
    return dec(1);
  }

  public int dec(int delta) {
    // dec(3) on a value of 10 sends an IncOperation with delta -3 and yields 7.
    return inc(-delta);
  }

  /* doesn't check if out of range or not */
  public int multi(int factor) {
    int diff;

    readLock.lock();
    try {
      // Multiplication is sent as a delta so that it replicates as an ordinary increment. For
      // example, value 5 with factor 3 gives diff 15 - 5 = 10, and inc(10) yields 15. The read
      // lock covers only this calculation, not the inc that follows.
      diff = (value * factor) - value;
    } finally {
      readLock.unlock();
    }
    return inc(diff);
  }

  public int div(int divisor) {
    int diff;

    readLock.lock();
    try {
      // Integer division truncates toward zero. Value 7 with divisor 2 gives diff 3 - 7 = -4, and
      // -7 / 2 gives -3 - (-7) = 4. A divisor of 0 throws ArithmeticException, and the finally
      // block still releases the lock.
      diff = (value / divisor) - value;
    } finally {
      readLock.unlock();
    }
    return inc(diff);
  }

  @Override
  final void init(Object initialValue) {
    // Callers must pass an Integer, otherwise the cast throws; create supplies one through
    // Integer.valueOf.
    value = ((Integer)initialValue).intValue(); 
  }

  @Override
  final void doUnload() {
  }

  @Override
  final Integer getAsNativeObjectWithNoLock() {
    return value;
  }

  private int incLocal(int delta) {
    // Plain int addition, which wraps on overflow; executeLocal returns the result boxed, and inc
    // hands it back to the caller.
    value += delta;
    return value;
  }

  private Object incRemote(int delta) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();
    // The old value is captured before incLocal overwrites the field, so that the handler receives
    // both values.
    int oldValue = value;
    int newValue = incLocal(delta);
    // Yields null when delivery is off; otherwise it yields a Runnable that calls onValueChanged
    // with the two captured values.
    return runnableDelivery.getRunnableOfIncRemote(oldValue, newValue);
  }

  @Override
  public int getCapacityInBytes() {
    return 4;
  }

  @Override
  Integer getPrintJson() {
    return value;
  }

  @Override
  void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
  }

  @Override
  byte[] getSnapshot() {
    PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
    // Only the counter value is written; setSnapshot must read back exactly one int.
    s.write(value);
    return s.finish();
  }

  @Override
  void setSnapshot(byte[] bytes) {
    PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
    value = d.readInt();
  }

  static final class IncOperation extends PrivOperations.Operation {
    /**
     * The delta this operation applies, not the counter's own value.
     */
    private int value;
    IncOperation(int value) {
      super(PrivOperationType.OperationType.INTCNT_INC);
      this.value = value;
    }
    /**
     * Leaves the delta at 0 until setSnapshot fills it from serialized bytes.
     */
    IncOperation() {
      super(PrivOperationType.OperationType.INTCNT_INC);
    } 

    @Override
    byte[] getSnapshot() {
      PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
      s.write(value);
      return s.finish();
    }

    @Override
    void setSnapshot(byte[] bytes) {
      PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
      value = d.readInt();
    }

    @Override
    String toStringOfParams() {
      return "delta:" + value;
    }

    @Override
    Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
      KaleidoIntCnt intCnt = (KaleidoIntCnt)datatype;
      return intCnt.incLocal(value);
    }

    @Override
    Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
      KaleidoIntCnt intCnt = (KaleidoIntCnt)datatype;
      // Remote application returns a notification Runnable or null, not the new value.
      return intCnt.incRemote(value);
    }

    @Override
    JsonObject getAsJsonObject() {
      JsonObject jo = super.getAsJsonObject();
      // The delta is added under the key "value" to the object the superclass builds.
      jo.addProperty("value", value);
      return jo;
    }
  }

  @Override
  String getSummary() {
    return "value: " + value;
  }

  class RunnableDelivery extends BaseRunnableDelivery {
    RunnableDelivery() {
      super(KaleidoIntCnt.this.opHandler);
    }
    Runnable getRunnableOfIncRemote(final int oldValue, final int newValue) {
      if (off()) {
        return null;
      }
      // Within this class opHandler is assigned only by setRemoteOperationHandler, which admits
      // only KaleidoIntCnt.OperationHandler instances, so the cast holds.
      final OperationHandler handler = (OperationHandler)KaleidoIntCnt.this.opHandler;
      return new Runnable() {
        @Override
        public void run() {
          handler.onValueChanged(KaleidoIntCnt.this, oldValue, newValue);
        }
      };
    }
  }
}

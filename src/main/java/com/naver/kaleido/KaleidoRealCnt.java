/*
 * Replicated double counter that mirrors the integer counter but with double arithmetic. Factories
 * guard creation and attachment with the client's availability, and each change is turned into an
 * IncOperation holding a double delta that execute runs. Local execution updates the field and
 * returns the new value. Remote execution also yields a Runnable that reports the old and new
 * values to a KaleidoRealCnt.OperationHandler. Snapshots hold one double, hence a capacity of 8
 * bytes.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class KaleidoRealCnt extends PrivKaleidoData.KaleidoDataTypeImpl implements KaleidoDataType {
  /**
   * The only state of the counter; it is written by init, setSnapshot and incLocal.
   */
  private double value = 0;

  KaleidoRealCnt(PrivUid.Dtuid dtuid, String key, int clientNum, PrivDataProperty.DataProperty prop) {
    // The REALCNT full type here must match the DataType.REALCNT that doAttachOrCreate passes to
    // checkAttach.
    super(dtuid, key, PrivDataType.FullDataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), clientNum, prop);
  }

  @Nullable
  public static KaleidoRealCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    // The int literal 0 widens to 0.0 for the double parameter; every shorter overload delegates
    // to the five-argument form.
    return create(client, key, options, 0, null);
  }

  @Nullable
  public static KaleidoRealCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          double initValue) {
    return create(client, key, options, initValue, null);
  }

  @Nullable
  public static KaleidoRealCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler) {
    return create(client, key, options, 0, handler);
  }

  @Nullable
  public static KaleidoRealCnt create(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
          double initValue, DataHandler<? extends KaleidoDataType> handler) {
    // A non-KaleidoClientImpl client throws ClassCastException before availability is touched.
    KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
    try {
      // Failure to acquire availability yields null, but releaseAvailability in the finally block
      // runs on every exit.
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      checkCreate(kaleido, key);
      KaleidoRealCnt realCnt = new KaleidoRealCnt(new PrivUid.Dtuid(), key, 
              kaleido.getClientId().getNum(), createDataProperty(kaleido, options));
      // init casts to Double, so the value must be boxed as a Double; a boxed Integer would fail
      // there.
      realCnt.init(Double.valueOf(initValue));
      createCommon(kaleido, realCnt, handler);
      return realCnt;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoRealCnt {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  @Nullable
  public static KaleidoRealCnt attach(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    return attach(client, key, options, null);
  }

  @Nullable
  public static KaleidoRealCnt attach(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options,
          DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(client, key, options, handler, false);
  }

  @Nullable
  public static KaleidoRealCnt attachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options) {
    return doAttachOrCreate(client, key, options, null, true);
  }

  @Nullable
  public static KaleidoRealCnt attachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler) {
    return doAttachOrCreate(client, key, options, handler, true);
  }

  public interface OperationHandler extends 
      com.naver.kaleido.OperationHandler {
    void onValueChanged(KaleidoRealCnt cnt, double oldValue, double newValue);
    void onSnapshot(KaleidoRealCnt cnt, double oldValue, double newValue);
  }

  @Override
  Runnable getSnapshotOperationHandlerRunnable(final Object oldSnapshot) {
    final OperationHandler handler = (OperationHandler)this.opHandler;
    // The old snapshot must be a Double. The new value is read at creation time without taking a
    // lock, so a later change is not reflected when the Runnable runs.
    final double oldValue = ((Double)oldSnapshot).doubleValue();
    final double newValue = getAsNativeObjectWithNoLock().doubleValue();
    return new Runnable() {
      @Override
      public void run() {
        handler.onSnapshot(KaleidoRealCnt.this, oldValue, newValue);
      }
    };
  }

  @Override
  public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
    // Handlers that are not KaleidoRealCnt.OperationHandler instances are dropped without error.
    if (handler instanceof OperationHandler) {
      opHandler = handler;
    }
  }

  @Override
  public Double getAsNativeObject() {
    try {
      readLock.lock();
      return getAsNativeObjectWithNoLock();
    } finally {
      readLock.unlock();
    }
  }

  private static KaleidoRealCnt doAttachOrCreate(
          @Nonnull KaleidoClient client, @Nonnull String key, DataTypeOptions options, 
          DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExist) {
    KaleidoClientImpl kaleido = (KaleidoClientImpl)client;
    try {
      if (!kaleido.accquireAvailability()) {
        return null;
      }
      // An instance returned by checkAttach is used directly. On null, a new one is built and
      // attachCommon gets createIfNotExist to tell attach apart from attachOrCreate.
      KaleidoRealCnt realCnt = checkAttach(
              kaleido, key, DataType.REALCNT, new PrivDataTypeSpec.FullDataTypeSpec(), handler, createIfNotExist);
      if (realCnt == null) {
        realCnt = new KaleidoRealCnt(new PrivUid.Dtuid(), key, 
                kaleido.getClientId().getNum(), createDataProperty(kaleido, options));

        attachCommon(kaleido, realCnt, createIfNotExist, options, handler);
      }

      return realCnt;
    } catch (KaleidoStorageException e) {
      logger.error("Failed to attach KaleidoRealCnt {}.", key, e);
      return null;
    } finally {
      kaleido.releaseAvailability();
    }
  }

  @Override
  final void setTypeClasses(PrivDataTypeSpec.FullDataTypeSpec typeSpec) {
  }

  @Override
  final byte[] getSnapshot() {
    PrivSerializer.Serializer s = PrivSerializer.SerializerBuilder.getDefault();
    s.write(value);
    return s.finish();
  }

  @Override
  final void setSnapshot(byte[] bytes) {
    PrivDeserializer.Deserializer d = PrivDeserializer.DeserializerBuilder.getDefault(bytes);
    // Must mirror getSnapshot, which writes exactly one double.
    value = d.readDouble();
  }

  @Override
  final void init(Object initialValue) {
    value = ((Double)initialValue).doubleValue(); 
  }

  @Override
  final void doUnload() {
  }

  @Override
  String getSummary() {
    return "value: " + value;
  }

  private double incLocal(double delta) {
    // Floating-point addition follows IEEE rules: NaN or infinity in the delta spreads into the
    // value, and large magnitudes can absorb small deltas.
    value += delta;
    return value;
  }

  Object incRemote(double delta) {
    RunnableDelivery runnableDelivery = new RunnableDelivery();
    // The value before the change is kept so that the handler can compare old and new.
    double oldValue = value;
    double newValue = incLocal(delta);
    return runnableDelivery.getRunnableOfIncRemote(oldValue, newValue);
  }

  @Override
  public int getCapacityInBytes() {
    // Eight bytes, the size of the single double field.
    return 8;
  }

  @Override
  public final Double getAsNativeObjectWithNoLock() {
    return value;
  }

  @Override
  Double getPrintJson() {
    return value;
  }

  public double get() {
    return value;
  }

  public double inc() {
    return inc(1.0);
  }

  public double inc(double delta) {
    Object ret = execute(new IncOperation(delta));

    // On NO_OP the current field is returned; otherwise ret is unboxed as the Double that
    // executeLocal produced.
    if (ret == NO_OP) {
      return value;
    } else {
      return ((Double)ret).doubleValue();
    }
  }

  public double dec() {
    // Calls inc directly with -1.0 rather than going through dec(double).
    return inc(-1.0);
  }

  public double dec(double delta) {
    return inc(-delta);
  }

  /* doesn't check if out of range or not */
  public double multi(double factor) {
    double diff;

    readLock.lock();
    try {
      // The product is sent as a delta so that it replicates as an increment. Value 2.5 with
      // factor 4 gives diff 10.0 - 2.5 = 7.5, so inc(7.5) yields 10.0. Rounding can make value +
      // diff differ slightly from value * factor.
      diff = (value * factor) - value;
    } finally {
      readLock.unlock();
    }
    return inc(diff);
  }

  public double div(double divisor) {
    double diff;

    readLock.lock();
    try {
      // There is no truncation here: value 7.0 with divisor 2.0 gives diff 3.5 - 7.0 = -3.5.
      // Dividing by 0.0 gives an infinite diff, or NaN when the value is 0.0, instead of throwing.
      diff = (value / divisor) - value;
    } finally {
      readLock.unlock();
    }
    return inc(diff);
  }

  static final class IncOperation extends PrivOperations.Operation {
    /**
     * The delta carried by the operation, serialized as one double.
     */
    private double value;
    IncOperation(double value) {
      super(PrivOperationType.OperationType.REALCNT_INC);
      this.value = value;
    }
    /**
     * The delta stays 0.0 until setSnapshot restores it from bytes.
     */
    public IncOperation() {
      super(PrivOperationType.OperationType.REALCNT_INC);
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
      value = d.readDouble();
    }

    @Override
    String toStringOfParams() {
      return "delta:" + value;
    }

    @Override
    Object executeLocal(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
      KaleidoRealCnt realCnt = (KaleidoRealCnt)datatype;
      // Returns the updated total, which inc unboxes as its result.
      return realCnt.incLocal(value);
    }

    @Override
    Object executeRemote(PrivKaleidoData.KaleidoDataTypeImpl datatype) {
      KaleidoRealCnt realCnt = (KaleidoRealCnt)datatype;
      // The remote path returns the notification Runnable, or null when delivery is off.
      return realCnt.incRemote(value);
    }

    @Override
    JsonObject getAsJsonObject() {
      JsonObject jo = super.getAsJsonObject();
      // Records the delta under "value" in the superclass's JSON.
      jo.addProperty("value", value);
      return jo;
    }
  }

  class RunnableDelivery extends BaseRunnableDelivery {
    RunnableDelivery() {
      super(KaleidoRealCnt.this.opHandler);
    }
    Runnable getRunnableOfIncRemote(final double oldValue, final double newValue) {
      if (off()) {
        return null;
      }
      // The cast holds because, within this class, only setRemoteOperationHandler assigns
      // opHandler, and it admits only KaleidoRealCnt.OperationHandler instances.
      final OperationHandler handler = (OperationHandler)KaleidoRealCnt.this.opHandler;
      return new Runnable() {
        @Override
        public void run() {
          handler.onValueChanged(KaleidoRealCnt.this, oldValue, newValue);
        }
      };
    }
  }
}

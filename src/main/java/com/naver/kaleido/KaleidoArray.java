/*
 * A fixed-size shared array whose slots each hold a value and a per-slot Timestamp. The static
 * create and attach methods take the client's availability, build an instance whose slots are all
 * null, and pass it to createCommon or attachCommon. Writes are wrapped in SetOperation or
 * MSetOperation. Their executeLocal and executeRemote call back into setLocal, setAllLocal,
 * setRemote or setAllRemote. The remote paths keep a write only when its timestamp beats the
 * slot's, and may return a Runnable that reports the change to a registered handler. Snapshots
 * store each slot as a value followed by its timestamp, in index order.
 */
package com.naver.kaleido;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataType.FullDataType;
import com.naver.kaleido.PrivDataTypeSpec.FullDataTypeSpec;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl.DatatypeJson;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * 크기가 고정된 공유 배열 자료형.
 *
 * @param <E> 요소 타입
 */
public final class KaleidoArray<E> extends CapacityLimitedDataType implements KaleidoDataType, Iterable<E> {
	/**
	 * SET, MSET 동작에 대한 버전을 요소별로 저장하기 위한 버전 배열
	 */
	private Timestamp[] timestamps;
	/**
	 * 배열 요소
	 */
	private List<CapacityElement> elements;
	/**
	 * 요소를 반환할 때 변환에 사용하는 요소 타입 정보
	 */
	private Class<E> elemClass;
	/**
	 * 이 배열의 사이즈
	 */
	private final int size;


	/**
	 * The super call runs first, so the size limit is checked only after the base type is built. A
	 * negative size makes init() throw NegativeArraySizeException when it allocates the timestamp
	 * array.
	 */
	KaleidoArray(Dtuid uid, String nodeId, int clientNum, int size, Class<E> elemClass, DataProperty property) {
		super(uid, nodeId, FullDataType.ARRAY, new FullDataTypeSpec(elemClass, size), clientNum, property);
		if (size > Config.getMaxArraySize()) {
			throw new KaleidoRuntimeException(
					"The size of KaleidoArray cannot be longer than " + Config.getMaxArraySize());
		}
		this.size = size;
		this.elemClass = elemClass;
		// Every slot must exist before init(Object) or any set path runs, because those index
		// elements and timestamps directly.
		init();
	}


	// Static functions
	@Nullable
	public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size) {
		return create(client, nodeId, options, classOfElement, size, null, null);
	}

	@Nullable
	public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size,
			DataHandler<? extends KaleidoDataType> handler) {
		return create(client, nodeId, options, classOfElement, size, null, handler);
	}

	@Nullable
	public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, @Nonnull E[] initValue) {
		// The size comes from initValue.length, so a null initValue throws NullPointerException
		// before the client is touched.
		return create(client, nodeId, options, classOfElement, initValue.length, initValue, null);
	}

	@Nullable
	public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, @Nonnull E[] initValue,
			DataHandler<? extends KaleidoDataType> handler) {
		return create(client, nodeId, options, classOfElement, initValue.length, initValue, handler);
	}

	/**
	 * Returns null when availability cannot be acquired or a KaleidoStorageException occurs.
	 * releaseAvailability runs in finally on every exit.
	 */
	@Nullable
	public static <E> KaleidoArray<E> create(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size, E[] initValue,
			DataHandler<? extends KaleidoDataType> handler) {
		KaleidoClientImpl clientImpl = (KaleidoClientImpl) client;
		try {
			if (!clientImpl.accquireAvailability())
				return null;

			checkCreate(clientImpl, nodeId);
			KaleidoArray<E> array = new KaleidoArray<>(new Dtuid(), nodeId, clientImpl.getClientId().getNum(), size,
					classOfElement, createDataProperty(clientImpl, options));
			// Initial values are written straight into the slots, not through an operation, so
			// every timestamp stays at Timestamp.oldest.
			array.init(initValue);
			createCommon(clientImpl, array, handler);
			return array;
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoArray {}.", nodeId, e);
			return null;
		} finally {
			clientImpl.releaseAvailability();
		}
	}

	@Nullable
	public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size) {
		return attach(client, nodeId, options, classOfElement, size, null);
	}

	@Nullable
	public static <E> KaleidoArray<E> attach(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size,
			DataHandler<? extends KaleidoDataType> handler) {
		// createIfNotExists is false, so attach differs from attachOrCreate only in the flag
		// handed to checkAttach and attachCommon.
		return doAttachOrCreate(client, nodeId, classOfElement, size, options, handler, false);
	}

	@Nullable
	public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size) {
		return doAttachOrCreate(client, nodeId, classOfElement, size, options, null, true);
	}

	@Nullable
	public static <E> KaleidoArray<E> attachOrCreate(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			DataTypeOptions options, @Nonnull Class<E> classOfElement, int size,
			DataHandler<? extends KaleidoDataType> handler) {
		return doAttachOrCreate(client, nodeId, classOfElement, size, options, handler, true);
	}

	@SuppressWarnings("unchecked")
	private static <E> KaleidoArray<E> doAttachOrCreate(@Nonnull KaleidoClient client, @Nonnull String nodeId,
			@Nonnull Class<E> classOfElement, int size, DataTypeOptions options,
			DataHandler<? extends KaleidoDataType> handler, boolean createIfNotExists) {
		KaleidoClientImpl kaleido = (KaleidoClientImpl) client;
		try {
			if (!kaleido.accquireAvailability())
				return null;

			// 이미 있는 인스턴스가 있으면 그것을 반환한다.
			KaleidoArray<E> array = checkAttach(kaleido, nodeId, DataType.ARRAY,
					new FullDataTypeSpec(classOfElement, size), handler, createIfNotExists);
			// checkAttach's instance is returned as-is, and no new Dtuid or DataProperty is built
			// in that case.
			if (array != null) {
				return array;
			}

			array = new KaleidoArray<>(new Dtuid(), nodeId, kaleido.getClientId().getNum(), size, classOfElement,
					createDataProperty(kaleido, options));
			attachCommon(kaleido, array, createIfNotExists, options, handler);
			return array;
		} catch (KaleidoStorageException e) {
			logger.error("Failed to attach KaleidoArray {}.", nodeId, e);
			return null;
		} finally {
			kaleido.releaseAvailability();
		}
	}


	// ========================================
	// Static utility methods
	// ========================================
	/**
	 * primitive 배열을 object 배열로 바꾸어 준다.
	 */
	static Object[] convertToObjectArray(Object array) {
		// Boxes primitive arrays one element at a time through reflection, so int[]{1,2} becomes
		// Object[]{1,2} holding Integers. Any other array is returned by a cast, not a copy. A
		// non-array argument has a null component type and throws NullPointerException.
		Class<?> componentType = array.getClass().getComponentType();
		if (componentType.isPrimitive()) {
			List<Object> ar = new ArrayList<Object>();
			int length = Array.getLength(array);
			for (int i = 0; i < length; i++) {
				ar.add(Array.get(array, i));
			}
			return ar.toArray();
		} else {
			return (Object[]) array;
		}
	}


	// ========================================
	// Default methods
	// ========================================
	/*-
	 * 모든 요소를 빈 값과 가장 오래된 타임스탬프로 초기화한다.
	 */
	private void init() {
		timestamps = new Timestamp[size];
		elements = new ArrayList<>(size);

		for (int i = 0; i < size; i++) {
			elements.add(new CapacityElement(this, null));
			// The remote paths overwrite a slot only when its stored timestamp compares below the
			// incoming one, so every slot starts from Timestamp.oldest.
			timestamps[i] = Timestamp.oldest;
		}
	}


	@Override
	void init(Object initValue) {
		if (initValue == null) {
			return;
		}

		@SuppressWarnings("unchecked")
		E[] eArray 	= (E[]) initValue;

		// Copies min(size, length) values. With size 3 and initValue {a}, the result is [a, null,
		// null]. Extra values beyond size are dropped.
		for (int i = 0; i < this.size && i < eArray.length; i++) {
			elements.get(i).set(GenericUtil.forStore(eArray[i]));
		}
	}


	@Override
	void doUnload() {
		for (CapacityElement ce : elements) {
			ce.remove();
		}
		// After this, timestamps is null, so getSnapshot, setSnapshot and the set paths must not
		// run on an unloaded array.
		this.timestamps = null;
	}


	@Override
	String getSummary() {
		return "-";
	}


	/**
	 * 배열의 index 번째 요소를 e 로 대체하고 변경 전 기존 값을 반환한다. 변경이 적용되지 않으면 null 을 반환한다. 만일 index 값이 배열의
	 * 범위를 벗어날 경우, IndexOutOfBoundsException 을 던진다.
	 */
	public E set(int index, E e) {
		// The index is checked before an operation is built, so an out-of-range index throws
		// without reaching execute. A null return means either the write was not applied or the
		// previous value was null.
		checkValidArrayIndex(index);

		SetOperation set = new SetOperation(index, e);
		Object ret = execute(set);
		if (ret != NO_OP) {
			@SuppressWarnings("unchecked")
			E retE = (E) ret;
			return retE;
		} else {
			return null;
		}
	}


	/**
	 * 배열의 index 번째 요소부터 c 의 요소들로 차례로 대체한다. 배열의 끝을 넘는 요소는 무시된다. 만일 index 값이 배열의 범위를 벗어날
	 * 경우, IndexOutOfBoundsException 을 던진다.
	 * <p>
	 * {@code
	 * List<Integer> setList = new ArrayList<>();
	 * setList.add(1);
	 * setList.add(2);
	 * setList.add(3);
	 * kArray.setAll(0, setList );
	 * }
	 */
	public void setAll(int index, Collection<E> c) {
		checkValidArrayIndex(index);

		// copy & casting
		List<E> setList = new ArrayList<>();
		int i = index;
		for (E e : c) {
			// The post-increment caps the copy at the array end. With index 8, size 10 and five
			// values, the values at 8 and 9 are kept, then i reaches 10 and the loop stops,
			// leaving two.
			if (i++ >= size) {
				break;
			}
			setList.add(e);
		}

		MSetOperation mset = new MSetOperation(index, (Collection<Object>) setList);
		// The result of execute is discarded, so a batch rejected by the capacity check gives no
		// sign to the caller.
		execute(mset);
	}


	/**
	 * 인덱스 값의 타당성을 검증한다. 배열의 현재 크기와 비교하여 0보다 작거나, size 이상인 경우 IndexOutOfBoundsException
	 * 을 던진다.
	 */
	private void checkValidArrayIndex(int index) {
		// size() reads elements.size(), which equals the size field because init() adds exactly
		// size slots.
		if (index < 0 || index >= size()) {
			throw new IndexOutOfBoundsException();
		}
	}


	public E get(int index) {
		checkValidArrayIndex(index);
		readLock.lock();
		try {
			// The index check runs before the lock. The stored value is converted to elemClass by
			// forReturn while readLock is held.
			return GenericUtil.forReturn(elements.get(index).get(), elemClass);
		} finally {
			readLock.unlock();
		}
	}


	public int size() {
		return this.elements.size();
	}


	@Override
	public boolean equals(Object obj) {
		// A KaleidoArray can equal a plain Java array, primitive or object, as well as another
		// KaleidoArray. Comparison uses the stored values in elements, not the forReturn
		// conversion, and null slots match only null.
		if (obj == null) {
			return false;
		}

		if (obj == this) {
			return true;
		}

		if (obj.getClass().isArray()) {
			Object[] array = convertToObjectArray(obj);

			if (this.size() != array.length) {
				return false;
			}

			for (int i = 0; i < size; i++) {
				Object thisE = elements.get(i).get();
				if (thisE == null) {
					if (array[i] != null) {
						return false;
					}
				} else {
					if (!(thisE.equals(array[i]))) {
						return false;
					}
				}
			}

			return true;
		} else if (!(obj instanceof KaleidoArray)) {
			return false;
		}
		KaleidoArray<?> other = (KaleidoArray<?>) obj;

		if (this.size() != other.size()) {
			return false;
		}

		// Only the values are compared. The other array's element class and timestamps are not
		// checked.
		for (int i = 0; i < size; i++) {
			Object thisE = elements.get(i).get();
			if (thisE == null) {
				if (other.elements.get(i).get() != null) {
					return false;
				}
			} else {
				if (!thisE.equals(other.elements.get(i).get())) {
					return false;
				}
			}
		}
		return true;
	}


	@Nonnull
	@Override
	public Iterator<E> iterator() {
		return new ArrayItrator(0);
	}


	/**
	 * 원격 연산에 대한 핸들러를 등록한다. KaleidoArray.OperationHandler 가 아니면 무시한다.
	 *
	 * @param <H>
	 * @param handler
	 *            Call-back class
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <H extends com.naver.kaleido.OperationHandler> void setRemoteOperationHandler(H handler) {
		// The unqualified OperationHandler here is the nested KaleidoArray.OperationHandler, so a
		// handler of any other type is silently ignored.
		if (handler instanceof OperationHandler) {
			this.opHandler = handler;
		}
	}


	/**
	 * 배열을 얻어낸다. 요소 타입의 배열로 반환하므로 primitive 배열이 아니라 non primitive object array 이다. 가령
	 * KaleidoArray<Boolean> 에서 boolean[] 을 얻을 수는 없다.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public E[] getAsNativeObject() {
		// 현재 값을 복사해서 가져옴.
		readLock.lock();
		try {
			return getAsNativeObjectWithNoLock();
		} finally {
			readLock.unlock();
		}
	}

	@Override
	E[] getAsNativeObjectWithNoLock() {
		// Builds a fresh array of elemClass by reflection, so a KaleidoArray<Integer> yields an
		// Integer[] the caller may keep. The caller must already hold a lock.
		E[] oArr = (E[]) Array.newInstance(elemClass, size);
		int i = 0;
		for (CapacityElement o : elements) {
			oArr[i++] = GenericUtil.forReturn(o.get(), this.elemClass);
		}
		return oArr;
	}

	@Override
	Object[] getPrintJson() {
		readLock.lock();
		try {
			// The values are copied into an array first, and each one is rendered by forPrint with
			// elemClass.
			CapacityElement[] objArray = new CapacityElement[elements.size()];
			elements.toArray(objArray);
			
			List<Object> eArray = new ArrayList<>();
			for (CapacityElement o : objArray) {
				eArray.add(GenericUtil.forPrint(o.get(), elemClass));
			}
			
			return eArray.toArray(new Object[eArray.size()]);
		} finally {
			readLock.unlock();
		}
	}


	/* 오버라이딩된 메소드 */
	@SuppressWarnings("unchecked")
	@Override
	Runnable getSnapshotOperationHandlerRunnable(Object oldSnapshot) {
		OperationHandler<E> handler = (OperationHandler<E>) opHandler;
		E oldSnap[] = (E[]) oldSnapshot;
		// The new snapshot is taken when the Runnable is built, not when it runs, so the handler
		// sees the state at the time of the call.
		E newSnap[] = getAsNativeObjectWithNoLock();
		
		return new Runnable() {

			@Override
			public void run() {
				handler.onSnapshot(KaleidoArray.this, oldSnap, newSnap);
			}
		};
	}

	// ========================================
	// Class for callback handler
	// ========================================
	public interface OperationHandler<E> extends com.naver.kaleido.OperationHandler {
		/**
		 * onSet and onSetAll receive values already converted to elemClass. In onSetAll, list
		 * position j refers to array index index + j.
		 */
		void onSet(KaleidoArray<E> array, int index, E oldValue, E newValue);

		void onSetAll(KaleidoArray<E> array, int index, List<E> oldValues, List<E> newValues);

		void onSnapshot(KaleidoArray<E> array, E[] oldSnapshot, E[] newSnapshot);
	}


	// ========================================
	// Operation implementations
	// ========================================
	private Object setRemote(int index, Object e, Timestamp ts) {
		// A remote index out of range is a no-op rather than an exception.
		if (index < 0 || index >= size) {
			return NO_OP;
		}
		// Last writer wins, and equal timestamps are rejected. With a stored T5, an incoming T5
		// gives NO_OP while T6 is applied, so re-applying the same operation changes nothing.
		if (timestamps[index] != null && timestamps[index].compareTo(ts) >= 0) {
			return NO_OP;
		}

		// The delivery captures opHandler now. Unlike setLocal, no capacity check is made on the
		// remote path.
		RunnableDelivery runnableDelivery = new RunnableDelivery();
		Object oldE = elements.get(index).set(e);
		timestamps[index] = ts;

		// The result is a handler Runnable, or null when delivery is off. Either way it is not
		// NO_OP, which marks the write as applied.
		return runnableDelivery.getRunnableOfSetRemote(index, oldE, e);
	}


	private Object setAllRemote(int index, List<Object> setList, Timestamp ts) {
		if (index < 0 || index >= size) {
			return NO_OP;
		}
		boolean isSet = false;
		RunnableDelivery runnableDelivery = new RunnableDelivery();

		List<Object> oldValues = new ArrayList<>();
		List<Object> newValues = new ArrayList<>();

		// Each slot is decided on its own, so a batch can apply partly. With index 2 and stored
		// timestamps T3, T7, T1, an incoming T5 updates slots 2 and 4 and keeps slot 3.
		for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
			oldValues.add(j, elements.get(i).get());
			// newValues starts as a copy of the old value and is replaced only where the write is
			// applied, so skipped slots report old equal to new.
			newValues.add(j, elements.get(i).get());
			if (timestamps[i] == null || timestamps[i].compareTo(ts) < 0) {
				elements.get(i).set(setList.get(j));
				newValues.set(j, setList.get(j));
				timestamps[i] = ts;
				isSet = true;
			}
		}

		// When no slot was newer, the whole batch is NO_OP and no handler Runnable is made.
		if (isSet) {
			return runnableDelivery.getRunnableOfMSetRemote(index, oldValues, newValues);
		}
		return NO_OP;
	}


	@Override
	byte[] getSnapshot() {
		Serializer s = SerializerBuilder.getDefault();
		int i = 0;
		// Writes each slot as its encoded value followed by its timestamp, in index order, which
		// is the order setSnapshot reads back.
		for (CapacityElement e : elements) {
			GenericUtil.encode(s, e.get());
			s.write(timestamps[i++]);
		}
		return s.finish();
	}


	@Override
	void setSnapshot(byte[] bytes) {
		Deserializer d = DeserializerBuilder.getDefault(bytes);
		int index = 0;
		// A short snapshot leaves the remaining slots untouched, and entries beyond size are never
		// read.
		while (d.hasMore() && index < size) {
			Object e = GenericUtil.decode(d);
			elements.get(index).set(e);
			timestamps[index++] = d.readTimestamp();
		}
	}


	private Object setLocal(int index, Object e, Timestamp ts) {
		// No index check here, because set() validates first. The old value is converted by
		// forReturn before the capacity check, and it is also what set() returns.
		E oldE = GenericUtil.forReturn(elements.get(index).get(), elemClass);
		// When the new value would exceed capacity, nothing changes and NO_OP is returned.
		if (overflowWhenReplaceElement(oldE, e)) {
			return NO_OP;
		}

		elements.get(index).set(e);
		timestamps[index] = ts;
		return oldE;
	}


	private Object setAllLocal(int index, List<Object> setList, Timestamp ts) {
		List<Object> oldEs = new ArrayList<>();

		// Old values for the whole range are gathered first, so the capacity check covers the
		// batch as one. Either every slot is written or none is.
		for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
			oldEs.add(elements.get(i).get());
		}

		if (overflowWhenReplaceElements(oldEs, setList)) {
			return NO_OP;
		}

		// The local path overwrites whatever timestamps are stored. Returning true rather than
		// NO_OP marks the batch as applied.
		for (int i = index, j = 0; i < size && j < setList.size(); i++, j++) {
			elements.get(i).set(setList.get(j));
			timestamps[i] = ts;
		}

		return true;
	}


	class RunnableDelivery extends BaseRunnableDelivery {

		RunnableDelivery() {
			// Binds the delivery to the enclosing array's current opHandler. The inherited off()
			// decides whether any Runnable is built.
			super(KaleidoArray.this.opHandler);
		}


		Runnable getRunnableOfSetRemote(final int index, final Object oldValue, final Object newValue) {
			if (off())
				return null;

			final OperationHandler<E> handler = (OperationHandler<E>) opHandler;
			// Values are converted when the Runnable is built, so it carries the values of this
			// write even if it runs later.
			final E oldV = GenericUtil.forReturn(oldValue, elemClass);
			final E newV = GenericUtil.forReturn(newValue, elemClass);

			return new Runnable() {
				@Override
				public void run() {
					handler.onSet(KaleidoArray.this, index, oldV, newV);
				}
			};
		}


		Runnable getRunnableOfMSetRemote(final int index, final List<Object> oldV, final List<Object> newV) {
			if (off())
				return null;

			final OperationHandler<E> handler = (OperationHandler<E>) opHandler;
			final List<E> oldValues = new ArrayList<>();
			final List<E> newValues = new ArrayList<>();

			// oldV and newV always have the same length, because setAllRemote adds to both in the
			// same iteration.
			for (int i = 0; i < oldV.size(); i++) {
				oldValues.add(i, GenericUtil.forReturn(oldV.get(i), elemClass));
				newValues.add(i, GenericUtil.forReturn(newV.get(i), elemClass));
			}

			return new Runnable() {
				@Override
				public void run() {
					handler.onSetAll(KaleidoArray.this, index, oldValues, newValues);
				}
			};
		}
	}

	// ============================================================//
	// Methods for Checking//
	// ============================================================//
	@Override
	String getInternalState() {
		readLock.lock();
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				// Each slot becomes one line in the form "timestamp index:value".
				sb.append(timestamps[i]).append(" ").append(i).append(":").append(elements.get(i).get()).append("\n");
			}
			return sb.toString();
		} finally {
			readLock.unlock();
		}
	}


	// ========================================
	// Overriding operations
	// ========================================
	static final class SetOperation extends Operation {
		/**
		 * element holds the forStore form, and index is the target slot. Both are filled either by
		 * the first constructor or by setSnapshot.
		 */
		private Object element;
		private int index;


		SetOperation(int index, Object e) {
			super(OperationType.ARRAY_SET);
			this.element = GenericUtil.forStore(e);
			this.index = index;
		}


		/**
		 * An empty operation, meant to be filled by setSnapshot.
		 */
		SetOperation() {
			super(OperationType.ARRAY_SET);
		}


		@Override
		byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();

			// The wire order is index, element, then timestamp, and setSnapshot must read in that
			// same order.
			s.write(this.index);
			GenericUtil.encode(s, element);
			s.write(this.ts);

			return s.finish();
		}


		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);

			this.index = d.readInt();
			this.element = GenericUtil.decode(d);
			this.ts = d.readTimestamp();
		}


		@Override
		String toStringOfParams() {
			return "[" + ts + "]" + index + "," + element;
		}


		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
			KaleidoArray<?> array = (KaleidoArray<?>) datatype;
			// The local path applies the element without looking at timestamps but may refuse on
			// capacity.
			return array.setLocal(index, element, ts);
		}


		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			KaleidoArray<?> array = (KaleidoArray<?>) datatype;
			// The remote path applies the element only when ts is newer than the slot's stored
			// timestamp.
			return array.setRemote(index, element, ts);
		}
	}


	static final class MSetOperation extends Operation {
		/**
		 * setList holds forStore forms for consecutive slots starting at index.
		 */
		private List<Object> setList;
		private int index;


		MSetOperation(int index, Collection<Object> setList) {
			super(OperationType.ARRAY_MSET);
			this.setList = new ArrayList<>();

			// Each value is converted once here. setAll has already cut the list at the array end.
			for (Object e : setList) {
				this.setList.add(GenericUtil.forStore(e));
			}

			this.index = index;
		}


		MSetOperation() {
			super(OperationType.ARRAY_MSET);
		}


		@Override
		byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();

			// Unlike SetOperation, the timestamp comes before the values. No count is written, so
			// the values run to the end of the bytes.
			s.write(index);
			s.write(ts);
			for (Object e : setList) {
				GenericUtil.encode(s, e);
			}

			return s.finish();
		}


		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);

			this.index = d.readInt();
			this.setList = new ArrayList<>();
			this.ts = d.readTimestamp();
			// Every remaining entry is taken as a list element until the deserializer reports no
			// more.
			while (d.hasMore()) {
				Object e = GenericUtil.decode(d);
				setList.add(e);
			}
		}


		@Override
		String toStringOfParams() {
			StringBuilder sb = new StringBuilder();

			// The output has the form "[ts] index,{ a b }".
			sb.append("[").append(ts).append("] ");
			sb.append(index).append(",").append("{ ");
			for (Object e : setList) {
				sb.append(e).append(" ");
			}

			sb.append("}");
			return sb.toString();
		}


		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
			KaleidoArray<?> array = (KaleidoArray<?>) datatype;
			// All-or-nothing under the capacity check, whatever the stored timestamps are.
			return array.setAllLocal(index, setList, ts);
		}


		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			KaleidoArray<?> array = (KaleidoArray<?>) datatype;
			// Applied slot by slot, keeping only the slots whose stored timestamp is older than
			// ts.
			return array.setAllRemote(index, setList, ts);
		}

	}


	//
	// ========================================
	// Inner class
	// ========================================
	//
	/**
	 * 배열 순회용 Iterator. 요소 제거는 지원하지 않는다.
	 *
	 */
	class ArrayItrator implements Iterator<E> {
		/**
		 * The next index to return, from 0 up to size.
		 */
		private int index;


		ArrayItrator(int index) {
			this.index = index;
		}


		@Override
		public boolean hasNext() {
			return index != size;
		}


		@SuppressWarnings("unchecked")
		@Override
		public E next() {
			// Calling next past the end throws IndexOutOfBoundsException from
			// checkValidArrayIndex, not NoSuchElementException.
			checkValidArrayIndex(index);
			return GenericUtil.forReturn(elements.get(index++).get(), elemClass);
		}


		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}


	@Override
	void setTypeClasses(FullDataTypeSpec typeSpec) {
		// Replaces the element class from the spec. Later get, iterator, snapshot and handler
		// conversions all use it.
		this.elemClass = (Class<E>) typeSpec.getValueClass();
	}

	
	String getAsJsonString() {
		// Builds a default Gson on each call and serializes a DatatypeJson wrapper of this array.
		Gson gson = new GsonBuilder().create();
		return gson.toJson(new DatatypeJson(this));
	}
	
}

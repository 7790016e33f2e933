/*
 * Defines how operations on a KaleidoDataTypeImpl are serialized, decoded and applied. Each
 * Operation's toBytes writes its type code, data state code, OperationId bytes and a type-specific
 * snapshot. decode reads those four parts back, picks the subclass from the type code, builds it
 * through its no-argument constructor and passes the params to setSnapshot. Each subclass writes
 * in getSnapshot and reads in setSnapshot in the same field order. Its executeLocal and
 * executeRemote change a datatype's full state, snapshot, property or checkpoint; some return
 * NO_OP when nothing changed.
 */
package com.naver.kaleido;

import com.google.gson.JsonObject;
import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivDataProperty.Custom;
import com.naver.kaleido.PrivDataProperty.DataProperty;
import com.naver.kaleido.PrivDataResult.FullDataResult;
import com.naver.kaleido.PrivDeserializer.Deserializer;
import com.naver.kaleido.PrivDeserializer.DeserializerBuilder;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperationType.OperationType;
import com.naver.kaleido.PrivSerializer.Serializer;
import com.naver.kaleido.PrivSerializer.SerializerBuilder;
import com.naver.kaleido.PrivTimestamp.Timestamp;
import com.naver.kaleido.PrivUid.Dtuid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operation 객체들의 on storage format을 관리 Operation 클래스에서 Operation type별로 bytes를 생성하고
 * 해석하는 getSnapshot, setSnapshot 메서드를 정의하고 재정의한다
 */

/**
 * Serializes and deserializes subclasses of Operation raw class, <br>
 * analyzes command type and redirects calls to them  
 *
 */

class PrivOperations {
	/**
	 * Shared logger, used by decode to report failures together with the Base64 form of the input.
	 */
	static Logger logger = LoggerFactory.getLogger(PrivOperations.class);

	/* Operation subclasses */

	public static abstract class Operation {

		private OperationType opType;
		/**
		 * Starts as ATTACHING for every new operation; it is serialized, decoded and compared in
		 * equals.
		 */
		private FullDataState dataState;

		private OperationId id;
		/**
		 * Set from the id's lamport by setOpId and overridable by setLocalLamport; toBytes does
		 * not write it, so a decoded operation gets it only from its id.
		 */
		private long localLamport;
		/**
		 * Created from the id in setOpId; PropertyOperation also serializes and restores it.
		 */
		protected Timestamp ts;

		Operation(OperationType opType) {
			this.opType = opType;
			this.dataState = FullDataState.ATTACHING; // default
			this.id = new OperationId();
		}

		/**
		 * Each subclass needs a no-argument constructor for the reflective instantiation below;
		 * any failure there, including a null class from the type lookup, is logged and rethrown
		 * as KaleidoRuntimeException.
		 */
		public static <T extends Operation> T decode(byte[] encoded) {
			Deserializer deserializer = DeserializerBuilder.getDefault(encoded);
			byte type = deserializer.readByte();
			FullDataState dataState = FullDataState.fromCode(deserializer.readByte());

			OperationId oid = OperationId.fromBytes(deserializer.readByteArray());
			byte[] params = deserializer.readByteArray();

			Class<? extends Operation> opClass = OperationType.getClass(type);

			try {
				T result = (T) opClass.getDeclaredConstructor().newInstance();
				// The id must be set before setSnapshot because setOpId derives ts from the id;
				// PropertyOperation.setSnapshot then replaces ts with the serialized timestamp,
				// and the reverse order would discard it.
				result.setOpId(oid);
				result.setDataState(dataState);
				result.setSnapshot(params);
				return result;
			} catch (Exception e) {
				logger.error("exception occurs while decoding {} operation with {} : {}", opClass != null ? opClass.getName() : "unknown", Base64.encodeBase64String(encoded), e);
				throw new KaleidoRuntimeException(e);
			}
		}

		public FullDataState getDataState() {
			return dataState;
		}

		public void setDataState(FullDataState dataState) {
			this.dataState = dataState;
		}

		/**
		 * Writes fields in the exact order decode reads them: type code, data state code, id
		 * bytes, then the subclass snapshot.
		 */
		public byte[] toBytes() {
			Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(opType.getCode());
			serializer.write(dataState.getCode());
			serializer.write(id.toBytes());
			serializer.write(getSnapshot());

			return serializer.finish();
		}

		public OperationId getId() {
			return id;
		}

		void setOpId(OperationId id) {
			this.id = id;
			this.localLamport = id.getLamport();
			this.ts = new Timestamp(id);
		}

		public short getEpoch() {
			return this.id.getEpoch();
		}

		public void setEpoch(short epoch) {
			this.id.setEpoch(epoch);
		}

		public long getLamport() {
			return this.id.getLamport();
		}

		public void setLamport(long lamport) {
			this.id.setLamport(lamport);
		}

		public int getClientNum() {
			return this.id.getClientNum();
		}

		public void setClientNum(int clientNum) {
			this.id.setClientNum(clientNum);
		}
		
		/**
		 * True while the id's client number equals ClientId.NOT_ASSIGNED.
		 */
		public boolean hasInitialClientNum() {
			return this.id.getClientNum() == ClientId.NOT_ASSIGNED;
		}

		public int getSeq() {
			return this.id.getSeq();
		}

		public void setSeq(int seq) {
			this.id.setSeq(seq);
		}

		public long getLocalLamport() {
			return localLamport;
		}

		public void setLocalLamport(long lamport) {
			this.localLamport = lamport;
		}

		public OperationType getType() {
			return opType;
		}

		boolean isMeta() {
			return opType.isMeta();
		}

		abstract byte[] getSnapshot();

		abstract void setSnapshot(byte[] bytes);

		abstract String toStringOfParams();

		abstract Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException;

		JsonObject getAsJsonObject() {
			JsonObject jo = new JsonObject();
			jo.addProperty("type", this.opType.name());
			return jo;
		}

		abstract Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException;

		@Override
		public String toString() {
			return this.opType.name() + this.id.toString() + " [" + this.localLamport + "] " + this.toStringOfParams();
		}

		public String toShortString() {
			return this.opType.name() + this.id.toString() + " [" + this.localLamport + "]";
		}

		/**
		 * Compares only type, data state and id; subclasses add their own payload checks on top.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj == null)
				return false;

			if (obj == this)
				return true;
			if (!(obj instanceof Operation))
				return false;

			Operation other = (Operation) obj;

			if (this.opType != other.opType)
				return false;

			if (this.dataState != other.dataState)
				return false;

			if (!this.id.equals(other.id))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			return Objects.hash(opType, dataState, id);
		}
	}

	/**
	 * Carries a datatype's snapshot and its property bytes, serialized with flag false, so a
	 * remote side can rebuild the datatype.
	 */
	public static final class CreateOperation extends Operation {
		byte[] snapshot;
		byte[] prop;

		public CreateOperation(KaleidoDataTypeImpl datatype) {
			super(OperationType.CREATE);
			this.snapshot = datatype.getSnapshot();
			this.prop = datatype.getProperty().toBytes(false);
		}

		public CreateOperation() {
			super(OperationType.CREATE);
		}

		@Override
		byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();
			s.write(snapshot);
			s.write(prop);
			return s.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);
			snapshot = d.readByteArray();
			prop = d.readByteArray();
		}

		@Override
		public String toStringOfParams() {
			return this.getAsJsonObject().toString();
		}

		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
			// Moves to LOCALLY_STORED unless the datatype is MEMORY_ONLY, ATTACHED or
			// ATTACHING_OR_CREATING, which are left as they are; the result is always true.
			if (datatype.getFullState() != FullDataState.MEMORY_ONLY &&
					datatype.getFullState() != FullDataState.ATTACHED &&
					datatype.getFullState() != FullDataState.ATTACHING_OR_CREATING) {
				datatype.updateFullState(FullDataState.LOCALLY_STORED);
			}
			return true;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
			// Installs the carried snapshot and property, then marks the datatype ATTACHED unless
			// it is MEMORY_ONLY.
			datatype.setSnapshot(snapshot);
			datatype.setProperty(prop);

			if (datatype.getFullState() != FullDataState.MEMORY_ONLY) {
				datatype.updateFullState(FullDataState.ATTACHED);
			}

			return true;
		}

		public DataProperty getProperty() {
			return DataProperty.fromBytes(prop, false);
		}

		public void setProperty(DataProperty prop) {
			this.prop = prop.toBytes(false);
		}

		@Override
		public JsonObject getAsJsonObject() {
			JsonObject jo = super.getAsJsonObject();
			jo.addProperty("length", snapshot.length);
			return jo;
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj))
				return false;

			if (!(obj instanceof CreateOperation))
				return false;

			CreateOperation other = (CreateOperation) obj;

			// Beyond the base fields only the snapshot bytes are compared; property bytes are not.
			if (!Arrays.equals(snapshot, other.snapshot))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = 5 * 71;
			result = result * 37 + Arrays.hashCode(snapshot);
			return result;
		}
	}

	/**
	 * Carries no payload: getSnapshot returns an empty serializer result and setSnapshot ignores
	 * its input.
	 */
	public static final class DeleteOperation extends Operation {

		public DeleteOperation() {
			super(OperationType.DELETE);
		}

		@Override
		byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();
			return s.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {

		}

		@Override
		public String toStringOfParams() {
			return "";
		}

		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
			// LOCALLY_STORED becomes MEMORY_ONLY when the state code is ERR_CREATE_KEY_CONFLICT
			// and LOCAL_DELETING otherwise; ATTACHED becomes DELETING; every other state is left
			// unchanged.
			switch(datatype.getFullState()) {
			case LOCALLY_STORED:
				if (datatype.getStateCode() == OnState.Code.ERR_CREATE_KEY_CONFLICT) { 
					datatype.updateFullState(FullDataState.MEMORY_ONLY);
				} else {
					datatype.updateFullState(FullDataState.LOCAL_DELETING);
				}
				break;
			case ATTACHED:
				datatype.updateFullState(FullDataState.DELETING);
				break;
			default:
				break;
			}
			return true;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) throws KaleidoStorageException {
			// A delete applied from the remote side always leaves the datatype MEMORY_ONLY,
			// whatever its prior state.
			datatype.updateFullState(FullDataState.MEMORY_ONLY);
			return true;
		}
	}

	/**
	 * Records a FullDataResult; both execute methods return true without touching the datatype.
	 */
	public static final class ErrorOperation extends Operation {
		FullDataResult result;

		public ErrorOperation(FullDataResult result) {
			super(OperationType.ERROR);
			this.result = result;
		}

		public ErrorOperation() {
			super(OperationType.ERROR);
		}

		@Override
		byte[] getSnapshot() {
			Serializer serializer = SerializerBuilder.getDefault();
			serializer.write(result.getCode());
			return serializer.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer deserializer = DeserializerBuilder.getDefault(bytes);
			// Reads the code back as an int and maps it through FullDataResult.fromNum, mirroring
			// the code written by getSnapshot.
			result = FullDataResult.fromNum(deserializer.readInt());
		}

		@Override
		public String toStringOfParams() {
			return result.name();
		}

		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
			return true;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			return true;
		}

		public FullDataResult getResult() {
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (!super.equals(obj))
				return false;

			if (!(obj instanceof ErrorOperation))
				return false;

			ErrorOperation other = (ErrorOperation) obj;

			if (result != other.result)
				return false;

			return true;
		}

		@Override
		public JsonObject getAsJsonObject() {
			JsonObject jo = super.getAsJsonObject();
			jo.addProperty("ErrMsg", result.getMessage());
			return jo;
		}

		@Override
		public int hashCode() {
			int hash = 5 * 71;
			hash = 37 * hash + result.hashCode();
			return hash;
		}
	}

	/**
	 * Property Operation
	 */
	public static final class PropertyOperation extends Operation {
		DataProperty property;

		PropertyOperation(DataProperty property) {
			super(OperationType.PROPERTY);
			this.property = property;
		}

		PropertyOperation() {
			super(OperationType.PROPERTY);
		}

		/**
		 * Builds a property holding a single custom entry stamped with Timestamp.oldest, a
		 * Dtuid.nullOne owner and null for the other three constructor arguments.
		 */
		static PropertyOperation createForCustom(String key, String value) {
			Map<String, Custom> custom = new HashMap<>();
			custom.put(key, new Custom(value, Timestamp.oldest));
			DataProperty property = new DataProperty(Dtuid.nullOne, null, null, null, custom);
			return new PropertyOperation(property);
		}

		public DataProperty getProperty() {
			return this.property;
		}

		public Timestamp getTimestamp() {
			return this.ts;
		}

		@Override
		byte[] getSnapshot() {
			// Property bytes use flag true here, unlike the false used by CreateOperation and
			// SnapshotOperation, and ts follows them; setSnapshot reads both back in the same
			// order.
			Serializer s = SerializerBuilder.getDefault();
			s.write(this.property.toBytes(true));
			s.write(this.ts);

			return s.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);

			this.property = DataProperty.fromBytes(d.readByteArray(), true);
			this.ts = d.readTimestamp();
		}

		@Override
		String toStringOfParams() {
			return this.ts + this.property.toString();
		}

		/**
		 * Local and remote execution share executeCommon, so a property change has the same effect
		 * from either side.
		 */
		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
			return this.executeCommon(datatype);
		}

		/**
		 * Applies public ACE, permitted user ACL, group ACL and custom entries with this
		 * operation's ts, and the owner without a timestamp. Each update sits in its own if, so
		 * all five are attempted even after one reports a change; only when none does is NO_OP
		 * returned instead of true.
		 */
		Object executeCommon(KaleidoDataTypeImpl datatype) {
			DataProperty targetDataProperty = datatype.getProperty();
			boolean noOp = true;

			/* PublicAce */
			if (targetDataProperty.updatePublicAce(property.getPublicAce(), this.ts)) {
				noOp = false;
			}

			/* PermittedUserAcl */
			if (targetDataProperty.updatePermittedUserAcl(property.getPermittedUserAcl(), this.ts)) {
				noOp = false;
			}

			/* GroupAcl */
			if (targetDataProperty.updateGroupAcl(property.getGroupAcl(), this.ts)) {
				noOp = false;
			}

			/* Custom */
			if (targetDataProperty.updateCustom(property.getCustom(), this.ts)) {
				noOp = false;
			}

			/* Owner */
			if (targetDataProperty.updateOwner(property.getOwner())) {
				noOp = false;
			}

			if (noOp) { // if Operation has no effect
				return KaleidoDataTypeImpl.NO_OP;
			}

			return true;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			return this.executeCommon(datatype);
		}
	}

	/**
	 * Carries the snapshot bytes, property bytes and sseq of a datatype.
	 */
	public static final class SnapshotOperation extends Operation {
		private byte[] snapshot;
		private byte[] prop;
		private long sseq;

		/**
		 * Delegates with sseq 0, which also sets the local lamport to 0.
		 */
		public SnapshotOperation(KaleidoDataTypeImpl datatype) {
			this(datatype, 0);
		}

		/**
		 * Unlike the datatype constructor, this one leaves lamport, epoch and local lamport
		 * untouched.
		 */
		public SnapshotOperation(DataProperty property, long sseq) {
			super(OperationType.SNAPSHOT);
			this.snapshot = new byte[1];
			this.prop = property.toBytes(false);
			this.sseq = sseq;
		}

		public SnapshotOperation(KaleidoDataTypeImpl datatype, long sseq) {
			super(OperationType.SNAPSHOT);
			this.snapshot = datatype.getSnapshot();
			this.prop = datatype.getProperty().toBytes(false);
			this.sseq = sseq;

			// The local lamport takes the sseq, while the id takes the datatype's lamport and
			// epoch so executeRemote can restore them.
			this.setLocalLamport(sseq);
			this.setLamport(datatype.getLamport());
			this.setEpoch(datatype.getEpoch());
		}

		public SnapshotOperation() {
			super(OperationType.SNAPSHOT);
		}

		public byte[] getProperty() {
			return this.prop;
		}

		public byte[] getSnapshotWithoutMeta() {
			return this.snapshot;
		}

		/**
		 * Field order is snapshot, sseq, prop, and setSnapshot reads in that order; the result is
		 * the full payload, whereas getSnapshotWithoutMeta returns only the raw datatype snapshot.
		 */
		@Override
		public byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();
			s.write(this.snapshot);
			s.write(this.sseq);
			s.write(this.prop);
			return s.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);
			snapshot = d.readByteArray();
			sseq = d.readLong();
			prop = d.readByteArray();
		}

		/**
		 * Counts snapshot and property bytes only, not the sseq; e.g. 100 snapshot bytes and 20
		 * property bytes give 120.
		 */
		public int getSnapshotSize() {
			return this.snapshot.length + this.prop.length;
		}

		public long getSseq() {
			return this.sseq;
		}

		@Override
		public String toStringOfParams() {
			return "sseq:" + this.sseq + " size:" + snapshot.length;
		}

		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) { // do nothing
			return true;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			// With snapshot bytes present, installs snapshot and property, moves the checkpoint's
			// sseq, and copies lamport and epoch from the id; otherwise nothing changes and NO_OP
			// is returned.
			if (snapshot != null) {
				datatype.setSnapshot(snapshot);
				datatype.setProperty(prop);
				datatype.getCheckPoint().setSseq(sseq);
				datatype.setLamport(this.getLamport());
				datatype.setEpoch(this.getEpoch());
				return true;
			}

			return KaleidoDataTypeImpl.NO_OP;
		}
	}

	/**
	 * Bundles a full data state, an OpQueuePack and a checkpoint into one operation; getSnapshot
	 * writes the state code, pack bytes and checkpoint bytes in that order, and setSnapshot reads
	 * them back the same way.
	 */
	public static final class OpQueuePackOperation extends Operation {
		FullDataState state;
		OpQueuePack opqp;
		CheckPoint cp;

		public OpQueuePackOperation(FullDataState state, OpQueuePack opqp, CheckPoint cp) {
			super(OperationType.OPQUEUEPACK);
			this.state = state;
			this.opqp = opqp;
			// Holds the result of clone() rather than the caller's checkpoint object, so the two
			// are separate instances.
			this.cp = cp.clone();
		}

		public OpQueuePackOperation() {
			super(OperationType.OPQUEUEPACK);
		}

		@Override
		byte[] getSnapshot() {
			Serializer s = SerializerBuilder.getDefault();
			s.write(state.getCode());
			s.write(opqp.toBytes());
			s.write(cp.toBytes());
			return s.finish();
		}

		@Override
		void setSnapshot(byte[] bytes) {
			Deserializer d = DeserializerBuilder.getDefault(bytes);
			state = FullDataState.fromCode(d.readByte());
			opqp = OpQueuePack.fromBytes(d.readByteArray());
			cp = CheckPoint.fromBytes(d.readByteArray());
		}

		CheckPoint getCheckPoint() {
			return cp;
		}

		OpQueuePack getOpQueuePack() {
			return opqp;
		}

		FullDataState getFullDataState() {
			return state;
		}

		@Override
		String toStringOfParams() {
			return "state:" + state + " CP:" + cp + " OpQueuePack:" + opqp.toString();
		}

		@Override
		Object executeLocal(KaleidoDataTypeImpl datatype) {
			return null;
		}

		@Override
		Object executeRemote(KaleidoDataTypeImpl datatype) {
			return true;
		}
	}
}

package com.naver.kaleido;

import java.util.AbstractMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import com.naver.kaleido.PrivCheckPoint.CheckPoint;
import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOperations.Operation;

/**
 * Storage queries for datatypes and their operations.
 */
interface StorageQueries4DataType {
  /**
   * Returns the integer key the new datatype is stored under. Its snapshot is stored under the
   * same key, and later calls take it as dataIntKey.
   */
  int insertDatatype(ClientId cid, KaleidoDataTypeImpl datatype) throws KaleidoStorageException;
  
  void updateDatatype(int dataIntKey, KaleidoDataTypeImpl datatype)
      throws KaleidoStorageException;

  AbstractMap.SimpleEntry<Integer, RecordKaleidoData> loadDatatype(ClientId cid, String dataKey)
      throws KaleidoStorageException;

  RecordKaleidoData getRawDataType(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  Map<Integer, KaleidoDataTypeImpl> prefetchAllDatatypes(ClientId cid)
      throws KaleidoStorageException;

  KaleidoDataTypeImpl prefetchDatatype(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  void deleteDatatype(ClientId cid, int dataIntKey, String key) throws KaleidoStorageException;

  /**
   * Insert a bunch of operations and update a checkpoint to keep them consistent.
   * @param cid a client id
   * @param dataIntKey a key of a datatype
   * @param cp a checkpoint
   * @param operations a list of operations to persist
   * @param reset remove all old operations or not
   * @throws KaleidoStorageException throws when insertion is failure
   */
  void insertOpQueuePack(
      ClientId cid, int dataIntKey, CheckPoint cp,
      List<Operation> operations, boolean reset) throws KaleidoStorageException;
  
  /**
   * Remote and local operations are stored through separate inserts. insertOpQueuePack always
   * stores its operations through the remote path.
   */
  void insertRemoteOperation(ClientId cid, int dataIntKey, Operation op)
      throws KaleidoStorageException;
  
  void insertLocalOperation(ClientId cid, int dataIntKey, Operation op)
      throws KaleidoStorageException;

  void deleteOperation(ClientId cid, int dataIntKey, long localLamport)
      throws KaleidoStorageException;

  List<Operation> getOperationsFromLocalLamport(ClientId cid, int dataIntKey, long clientLamport)
      throws KaleidoStorageException;

  List<Operation> getOperationsBetweenLocalLamports(
      ClientId cid, int dataIntKey, long anchorLamport, long maxLamport)
      throws KaleidoStorageException;

  List<Operation> getAllOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  LinkedList<Operation> getLocalOperationsFromSeq(ClientId cid, int dataIntKey, int fromSeq)
      throws KaleidoStorageException;

  List<Operation> getOpQueuePackOpFromLocalLamport(ClientId cid, int dataIntKey, long lamport)
      throws KaleidoStorageException;

  void deleteOpQueuePackOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  /**
   * The SQLite implementation returns Integer.MIN_VALUE for a negative key without querying.
   */
  int getMaxSeq(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  /**
   * Overwrites the stored datatype and snapshot, then replaces the whole operation history with
   * the given queue.
   */
  void resetToSnapshot(
      ClientId cid,
      int dataIntKey, KaleidoDataTypeImpl datatype, OpQueue opList) throws KaleidoStorageException;

  /**
   * The owner is changed both on the datatype row and on the datatype's create operation in the
   * history.
   */
  void updateDatatypeOwner(ClientId cid, int dataIntKey) throws KaleidoStorageException;

  String getAllSeqOfLocalOperations(ClientId cid, int dataIntKey) throws KaleidoStorageException;
}

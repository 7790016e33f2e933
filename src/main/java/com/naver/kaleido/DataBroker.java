/*
 * Declares what a data type needs from local storage and sync: storing, rolling back and resetting
 * its operation queues, recording and delivering operations, building replayers, and updating its
 * state, key and owner. The per-data-type methods take the data type itself as their first
 * argument.
 */
package com.naver.kaleido;

import java.util.List;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;
import com.naver.kaleido.PrivOpQueue.OpQueue;
import com.naver.kaleido.PrivOpQueuePack.OpQueuePack;
import com.naver.kaleido.PrivOperations.Operation;
import com.naver.kaleido.PrivUid.Dtuid;

/**
 * A data type's link to storage and sync.
 */
interface DataBroker {
    /**
     * The methods that touch the local store declare KaleidoStorageException, so a failing store
     * reaches the caller; rollBack, deliverOperation and sync declare none.
     */
    void storeOpQueuePack(KaleidoDataTypeImpl dataType, OpQueuePack opqp, boolean reset) throws KaleidoStorageException;

    void rollBack(KaleidoDataTypeImpl dataType);

    void insertLocalOperation(KaleidoDataTypeImpl dataType, Operation op) throws KaleidoStorageException;

    void deliverOperation(KaleidoDataTypeImpl dataType, Operation op);

    void sync(KaleidoDataTypeImpl dataType);

    /**
     * With a null opList the operations are read from storage.
     */
    <T extends KaleidoDataType> Replayer<T> getReplayer(KaleidoDataTypeImpl dataType, List<Operation> opList);

    String getAllSeqOfLocalOperations(KaleidoDataTypeImpl dataType) throws KaleidoStorageException;

    OpQueue getOpQueueFromSeq(KaleidoDataTypeImpl dataType, int seq) throws KaleidoStorageException;

    void resetToSnapshot(KaleidoDataTypeImpl dataType, OpQueue saveQ) throws KaleidoStorageException;

    Dtuid getOwner();

    ClientId getClientId();

    void unload(KaleidoDataTypeImpl dataType) throws KaleidoStorageException;

    void updateState(KaleidoDataTypeImpl dataType) throws KaleidoStorageException;

    boolean changeDataKey(String oldKey, String newKey);

    /**
     * syncable takes no data type, so its answer concerns the broker as a whole and not one data
     * type.
     */
    boolean syncable();

    void updateDatatypeOwner(ClientId clientId, Dtuid dtuid) throws KaleidoStorageException;
}

package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;

import com.naver.kaleido.PrivOperations.Operation;

/**
 * The operations of one data type, either read from storage or given by the caller.
 */
class ReplayerImpl<T extends KaleidoDataType> implements Replayer<T> {
    private final List<Operation> operations;

    /**
     * Reads every stored operation of the data type now.
     */
    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, int dataIntKey) throws KaleidoStorageException {
        this(storage, cid, dataIntKey, storage.getAllOperations(cid, dataIntKey));
    }

    ReplayerImpl(StorageQueries4DataType storage, ClientId cid, int dataIntKey, List<Operation> ops) {
        this.operations = ops;
    }

    @Override
    public List<String> getOperations() {
        List<String> ret = new ArrayList<>();
        for (Operation op : operations) {
            ret.add(op.toString());
        }
        return ret;
    }
}

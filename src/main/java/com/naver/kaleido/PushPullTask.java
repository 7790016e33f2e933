package com.naver.kaleido;

import java.util.ArrayList;
import java.util.List;

import com.naver.kaleido.PrivKaleidoData.KaleidoDataTypeImpl;

/**
 * The data types of one client that wait for a push-pull. Data types are kept by identity, since
 * their hashCode changes with key and dtuid.
 */
class PushPullTask {
    private final ClientId cid;
    private final List<KaleidoDataTypeImpl> datatypes = new ArrayList<>();
    private boolean finished = false;

    PushPullTask(ClientId cid) {
        this.cid = cid;
    }

    ClientId getClientId() {
        return cid;
    }

    synchronized void addUpdatedDatatype(KaleidoDataTypeImpl datatype) {
        if (!finished && !contains(datatype)) {
            datatypes.add(datatype);
            notifyAll();
        }
    }

    synchronized void removeDatatypes(KaleidoDataTypeImpl datatype) {
        datatypes.removeIf(d -> d == datatype);
    }

    synchronized boolean contains(KaleidoDataTypeImpl datatype) {
        return datatypes.stream().anyMatch(d -> d == datatype);
    }

    /**
     * Waits up to timeoutMs (not at all for 0) for a data type, then takes every waiting one.
     */
    synchronized List<KaleidoDataTypeImpl> take(long timeoutMs) throws InterruptedException {
        if (datatypes.isEmpty() && !finished && timeoutMs > 0) {
            wait(timeoutMs);
        }
        List<KaleidoDataTypeImpl> batch = new ArrayList<>(datatypes);
        datatypes.clear();
        return batch;
    }

    /**
     * Puts back a batch whose push-pull failed.
     */
    synchronized void putBack(List<KaleidoDataTypeImpl> batch) {
        for (KaleidoDataTypeImpl datatype : batch) {
            addUpdatedDatatype(datatype);
        }
    }

    /**
     * Stops the task when its client is destroyed: nothing waits or is queued any more.
     */
    synchronized void finish() {
        finished = true;
        datatypes.clear();
        notifyAll();
    }
}

package com.naver.kaleido;

/**
 * The user's callbacks for one data type. They run on the SDK's executor, never on the caller's
 * thread.
 */
public interface DataHandler<T extends KaleidoDataType> {
    void onStateChanged(OnState<T> state);

    void onRemoteOperations(OnRemote<T> remote);
}

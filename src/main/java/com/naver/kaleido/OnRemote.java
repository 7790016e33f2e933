package com.naver.kaleido;

/**
 * Tells a data handler which remote operations were applied to its data type.
 */
public final class OnRemote<T extends KaleidoDataType> {
    private final T data;
    private final Replayer<? extends KaleidoDataType> replayer;

    private OnRemote(T data, Replayer<? extends KaleidoDataType> replayer) {
        this.data = data;
        this.replayer = replayer;
    }

    /**
     * clazz is not checked; W comes from the caller.
     */
    @SuppressWarnings("unchecked")
    static <W extends KaleidoDataType> OnRemote<W> create(Replayer<? extends KaleidoDataType> replayer,
                                                          PrivKaleidoData.KaleidoDataTypeImpl data, Class<?> clazz) {
        return new OnRemote<>((W) data, replayer);
    }

    public T getData() {
        return data;
    }

    public Replayer<? extends KaleidoDataType> getReplayer() {
        return replayer;
    }
}

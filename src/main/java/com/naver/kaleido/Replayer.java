package com.naver.kaleido;

import java.util.List;

/**
 * Shows the operations applied to a data type.
 */
public interface Replayer<T extends KaleidoDataType> {
    /**
     * Each operation as text, oldest first.
     */
    List<String> getOperations();
}

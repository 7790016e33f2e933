package com.naver.kaleido;

/**
 * Common type of the remote-operation callbacks that each data type declares as its own nested
 * OperationHandler.
 */
public interface OperationHandler {
}

package com.naver.kaleido;

import java.util.LinkedList;

/**
 * Builds the operation-handler callback of one remote operation. The handler is taken when the
 * delivery is built, and parameters come back in the order they were added, nulls included.
 */
class BaseRunnableDelivery {
    final OperationHandler opHandler;
    final LinkedList<Object> parameters = new LinkedList<>();

    BaseRunnableDelivery(OperationHandler opHandler) {
        this.opHandler = opHandler;
    }

    /**
     * Off when there is no handler to call.
     */
    boolean off() {
        return opHandler == null;
    }
}

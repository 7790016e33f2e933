package com.naver.kaleido;

/**
 * Runs storage tasks on one SQLiteLogger one at a time, on the caller's thread.
 */
class SQLiteLoggerSafeExecutor {

    /**
     * Work on the logger. Under withTransaction, true commits and false rolls back.
     */
    interface SQLiteTask {
        boolean execute(SQLiteLogger logger) throws KaleidoStorageException;
    }

    private final SQLiteLogger logger;

    SQLiteLoggerSafeExecutor(SQLiteLogger logger) {
        this.logger = logger;
    }

    /**
     * Runs the task in one transaction: it commits when the task returns true, and rolls back
     * when it returns false or throws (the exception is rethrown). Returns whether it committed.
     */
    synchronized boolean withTransaction(SQLiteTask task) throws KaleidoStorageException {
        logger.beginTransaction();
        boolean committed = false;
        try {
            if (task.execute(logger)) {
                logger.commit();
                committed = true;
            }
            return committed;
        } finally {
            if (!committed) {
                logger.rollback();
            }
        }
    }

    /**
     * Runs the task as it is, each statement on its own, and returns its result.
     */
    synchronized boolean execute(SQLiteTask task) throws KaleidoStorageException {
        return task.execute(logger);
    }

    synchronized void close() throws KaleidoStorageException {
        logger.close();
    }
}

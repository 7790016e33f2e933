/*
 * SQLiteCursor wraps the ResultSet of one query and turns each SQLException into an unchecked
 * KaleidoStorageException, naming the column for the getters. The cursor starts before the first
 * row, so next must return true before any getter reads.
 */
package com.naver.kaleido;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Rows of one query. Columns are looked up by their result label, aliases included; SQL NULL
 * reads as 0 or null.
 */
class SQLiteCursor {
    private final ResultSet resultSet;

    SQLiteCursor(ResultSet resultSet) {
        this.resultSet = resultSet;
    }

    boolean next() {
        try {
            // Returns false once the rows are used up; the result set is closed by
            // SQLiteLogger.query after its task returns, not here.
            return resultSet.next();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e);
        }
    }

    int getInt(String column) {
        try {
            return resultSet.getInt(column);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, column);
        }
    }

    long getLong(String column) {
        try {
            return resultSet.getLong(column);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, column);
        }
    }

    byte[] getBlob(String column) {
        try {
            return resultSet.getBytes(column);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, column);
        }
    }

    String getString(String column) {
        try {
            return resultSet.getString(column);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, column);
        }
    }
}

package com.naver.kaleido;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to a SQLite database. Values are bound to the ? of a statement by position, each
 * statement is logged at debug, and every SQLException becomes a KaleidoStorageException.
 */
class SQLiteLogger {
    static final Logger log = LoggerFactory.getLogger(SQLiteLogger.class);

    /**
     * Reads the rows of a query; it runs before query returns.
     */
    interface QueryTask {
        void handle(SQLiteCursor cursor);
    }

    private final Connection connection;

    /**
     * Opens the database file at path, creating it when missing, or a private in-memory database
     * when the settings ask for in-memory storage.
     */
    SQLiteLogger(String path) {
        String target = Config.Kaleido.getInMemoryStorage() ? ":memory:" : path;
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + target);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, "cannot open " + target);
        }
    }

    void execute(String sql, Object... args) throws KaleidoStorageException {
        try (PreparedStatement stmt = prepare(sql, args)) {
            stmt.execute();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, sql);
        }
    }

    /**
     * Returns the row id of the inserted row.
     */
    long insert(String sql, Object... args) throws KaleidoStorageException {
        try (PreparedStatement stmt = prepare(sql, args)) {
            stmt.executeUpdate();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, sql);
        }
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT last_insert_rowid()")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, sql);
        }
    }

    /**
     * Hands the rows to task before returning; the rows are closed afterwards.
     */
    void query(QueryTask task, String sql, Object... args) throws KaleidoStorageException {
        try (PreparedStatement stmt = prepare(sql, args);
             ResultSet rs = stmt.executeQuery()) {
            task.handle(new SQLiteCursor(rs));
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, sql);
        }
    }

    void beginTransaction() throws KaleidoStorageException {
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, "begin");
        }
    }

    void commit() throws KaleidoStorageException {
        try {
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, "commit");
        }
    }

    void rollback() throws KaleidoStorageException {
        try {
            connection.rollback();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, "rollback");
        }
    }

    void close() throws KaleidoStorageException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new KaleidoStorageException(e, "close");
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        if (log.isDebugEnabled()) {
            log.debug("{} {}", sql, Arrays.deepToString(args));
        }
        PreparedStatement stmt = connection.prepareStatement(sql);
        try {
            for (int i = 0; i < args.length; i++) {
                bind(stmt, i + 1, args[i]);
            }
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }

    /**
     * Integer, Long, Short and Byte are bound as integers, so a Byte type code compares equal to
     * an INTEGER column.
     */
    private static void bind(PreparedStatement stmt, int index, Object arg) throws SQLException {
        if (arg == null) {
            stmt.setNull(index, Types.NULL);
        } else if (arg instanceof byte[]) {
            stmt.setBytes(index, (byte[]) arg);
        } else if (arg instanceof String) {
            stmt.setString(index, (String) arg);
        } else if (arg instanceof Long || arg instanceof Integer || arg instanceof Short || arg instanceof Byte) {
            stmt.setLong(index, ((Number) arg).longValue());
        } else {
            stmt.setObject(index, arg);
        }
    }
}

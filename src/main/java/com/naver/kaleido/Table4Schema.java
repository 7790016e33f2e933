/*
 * Tracks and applies one-time schema migrations of the client database, using a SCHEMA_VERSION
 * table that records each applied script name with its install time. migrate compares the latest
 * recorded script with an ordered map of migration steps. For each step, its Runnable refills the
 * shared migrationQueries, those statements are executed, and then the script name is recorded.
 * createTable must run before migrate, because getLastScript reads SCHEMA_VERSION.
 */
package com.naver.kaleido;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class Table4Schema {
    /**
     * The anonymous Object's enclosing class is Table4Schema, so the logger is named after this
     * class without spelling the name out.
     */
    static final Logger log = LoggerFactory.getLogger(new Object() {}.getClass().getEnclosingClass());

    private static QueryMap queries = new QueryMap();
    /**
     * Holds only the statements of the step being applied; each migration Runnable clears and
     * refills it.
     */
    private static QueryMap migrationQueries = new QueryMap();

    static {
        initializeQueries();
    }

    public static void createTable(SQLiteLogger logger) throws KaleidoStorageException {
        logger.execute(queries.get("@create-table"));
    }

    /**
     * With no recorded script every step runs; otherwise steps up to and including the last
     * recorded one are skipped and the rest run in map order. For example, with 001.sql recorded
     * and a later 002.sql added, only 002.sql runs. A failed step returns false at once and leaves
     * earlier steps recorded, so the next call resumes after them. If the recorded name is absent
     * from the map, nothing runs and true is returned.
     */
    public static boolean migrate(SQLiteLogger logger) throws KaleidoStorageException {
        LinkedHashMap<String, Runnable> migrationMap = getMigrationMap();

        String lastScript = getLastScript(logger);
        boolean runScript = lastScript == null;

        for (Map.Entry<String, Runnable> entry : migrationMap.entrySet()) {
            String script = entry.getKey();
            if (runScript) {
                entry.getValue().run();
                if (!migrateForQueryMap(logger)) {
                    return false;
                }
                if (!record(logger, script)) {
                    return false;
                }
            }
            else if (lastScript.equals(script)) {
                runScript = true;
            }
        }
        return true;
    }

    /**
     * Exceptions are logged here and reported as false.
     */
    private static boolean migrateForQueryMap(SQLiteLogger logger) {
        try {
            // The statements of a step depend on each other, e.g. 001 renames CLIENTS before
            // copying from CLIENTS_ORIG, so they must execute in the order they were added.
            for (String query : migrationQueries.getAllQueries()) {
                logger.execute(query);
            }
            return true;
        }
        catch(Exception e) {
            log.error("Migration step failed.", e);
        }
        return false;
    }

    /**
     * Any failure to insert the row is reported only as false, which makes migrate stop before the
     * next step.
     */
    private static boolean record(SQLiteLogger logger, String script) {
        try {
            logger.insert(queries.get("@record"), script, new Date().getTime());
            return true;
        }
        catch(Exception e) {
        }
        return false;
    }

    /**
     * ID is an INTEGER PRIMARY KEY, for which SQLite assigns increasing values, so the highest ID
     * is the most recently recorded script; null is returned when the table is empty.
     */
    private static String getLastScript(SQLiteLogger logger) throws KaleidoStorageException {
        final List<String> lastScripts = new ArrayList<>();
        logger.query(new SQLiteLogger.QueryTask() {
            @Override
            public void handle(SQLiteCursor cursor) {
                if (cursor == null) {
                    return;
                }
                if (cursor.next()) {
                    lastScripts.add(cursor.getString("Script"));
                }
            }
        }, queries.get("@get-last-script"));

        return lastScripts.size() > 0 ? lastScripts.get(0) : null;
    }

    /**
     * The LinkedHashMap's insertion order is the order in which steps are applied, so new steps
     * must be appended after existing ones; the keys are the names recorded in SCHEMA_VERSION.
     */
    private static LinkedHashMap<String, Runnable> getMigrationMap() {
        String scriptPath = "queries/migrations";
        LinkedHashMap<String, Runnable> map = new LinkedHashMap<>();

        map.put(scriptPath + "/001.sql", initializeMigration001());

        return map;
    }

    private static void initializeQueries() {
        queries.addQuery("@create-table",
                "CREATE TABLE IF NOT EXISTS SCHEMA_VERSION (\n" +
                        "ID               INTEGER     PRIMARY KEY,\n" +
                        "Script           VARCHAR     NOT NULL,\n" +
                        "InstalledOn      BIGINT      NOT NULL)");

        queries.addQuery("@record", "INSERT INTO SCHEMA_VERSION (Script, InstalledOn) VALUES (?, ?)");

        queries.addQuery("@get-last-script", "SELECT Script FROM SCHEMA_VERSION ORDER BY ID DESC LIMIT 1");
    }



    /**
     * Rebuilds CLIENTS with an OwnerType text column in place of the Anonymous flag. The old table
     * is renamed and the new one created; rows with Anonymous 0 are copied as 'normal' and rows
     * with 1 as 'anonymous'; finally the renamed table is dropped.
     */
    private static Runnable initializeMigration001() {

        return new Runnable() {
            @Override
            public void run() {
                if (migrationQueries == null) {
                    return;
                }
                migrationQueries.clear();
                migrationQueries.addQuery("@alter-table", "ALTER TABLE CLIENTS RENAME TO CLIENTS_ORIG;");

                migrationQueries.addQuery("@create-table",
                        "CREATE TABLE IF NOT EXISTS CLIENTS (\n" +
                                "ClientKey      INTEGER     PRIMARY KEY,\n" +
                                "ClientNum      INTEGER     NOT NULL,\n" +
                                "Cuid           BLOB        NOT NULL,\n" +
                                "LocalKey       VARCHAR     UNIQUE,\n" +
                                "Owner          BLOB        NULL,\n" +
                                "OwnerType      VARCHAR     NOT NULL,\n" +
                                "CreateTime     BIGINT      NOT NULL,\n" +
                                "AccessTime     BIGINT      NULL,\n" +
                                "State          INTEGER     NOT NULL);");

                migrationQueries.addQuery("@insert-client-non-anonymous",
                        "INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" +
                                "        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'normal' as OwnerType, CreateTime, AccessTime, State\n" +
                                "        FROM CLIENTS_ORIG\n" +
                                "        WHERE Anonymous == 0;");

                migrationQueries.addQuery("@insert-client-anonymous",
                        "INSERT INTO CLIENTS(ClientKey, ClientNum, Cuid, LocalKey, Owner, OwnerType, CreateTime, AccessTime, State)\n" +
                                "        SELECT ClientKey, ClientNum, Cuid, LocalKey, Owner, 'anonymous' as OwnerType, CreateTime, AccessTime, State\n" +
                                "        FROM CLIENTS_ORIG\n" +
                                "        WHERE Anonymous == 1;");

                migrationQueries.addQuery("@drop-table", "DROP TABLE CLIENTS_ORIG;");
            }
        };
    }

}

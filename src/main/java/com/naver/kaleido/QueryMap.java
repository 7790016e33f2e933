package com.naver.kaleido;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named SQL statements, kept in the order they were added.
 */
class QueryMap {
    private final Map<String, String> queries = new LinkedHashMap<>();

    void addQuery(String key, String sql) {
        queries.put(key, sql);
    }

    String get(String key) {
        String ret = queries.get(key);
        if (ret == null) {
            throw new KaleidoRuntimeException("No query exists");
        }
        return ret;
    }

    /**
     * The stored query is a format string; the arguments fill its %s, such as a table suffix.
     */
    String get(String key, Object... args) {
        return String.format(get(key), args);
    }

    /**
     * Every query, in insertion order.
     */
    Collection<String> getAllQueries() {
        return queries.values();
    }

    void clear() {
        queries.clear();
    }
}

/*
 * Loads keyed text blocks from a classpath resource once, at construction, and returns them by
 * key, optionally filled in as a format pattern.
 */
package com.naver.kaleido;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

class QueryManager {

    /**
     * Keys keep their leading "@", so lookups must include it.
     */
    private Map<String, String> mQueryMap = new HashMap<String, String>();

    public QueryManager(String aResourceName) {
        InputStream is = getClass().getClassLoader().getResourceAsStream(aResourceName);
        BufferedReader br = new BufferedReader(new InputStreamReader(is, Config.UTF_8));

        String line;
        String key = null;
        StringBuffer query = null;
        try {
            while ((line = br.readLine()) != null) {
                // Blank lines are skipped; lines before the first key are dropped since query is
                // still null.
                if (line.isEmpty()) {
                    continue;
                }
                // A line starting with "@" is the key of the query on the following lines
                if (line.startsWith("@")) {
                    // Closes the previous block; a repeated key overwrites it.
                    if (key != null) {
                        mQueryMap.put(key, query.toString());
                    }
                    key = line;
                    query = new StringBuffer();
                } else {
                    if (query != null) {
                        query.append(line);
                    }
                }
            }
            // The last block has no following key line.
            if (key != null) {
                mQueryMap.put(key, query.toString());
            }
        } catch (IOException e) {}
        try {
            br.close();
        } catch (IOException e) {}
    }

    public String get(String aKey) {
        String ret = mQueryMap.get(aKey);
        if (ret == null) {
            throw new KaleidoRuntimeException("No query exists");
        }
        return ret;
    }

    public String get(String aKey, Object... aArgs) {
        // A missing key throws before formatting.
        return String.format(get(aKey), aArgs);
    }

}

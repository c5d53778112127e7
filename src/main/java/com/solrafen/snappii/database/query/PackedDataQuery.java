package com.solrafen.snappii.database.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Several queries sent together, by command id.
 */
public class PackedDataQuery {

    private final Map<String, DataQueryBase> queries = new LinkedHashMap<String, DataQueryBase>();

    public Map<String, DataQueryBase> getQueries() {
        return queries;
    }
}

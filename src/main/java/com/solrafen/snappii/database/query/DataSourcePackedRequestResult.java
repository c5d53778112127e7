/*
 * Collects the per-command results of a packed request in a hash map keyed by command id, which
 * keeps no insertion order.
 */
package com.solrafen.snappii.database.query;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of a packed request, by command id.
 */
public class DataSourcePackedRequestResult {

    private final HashMap<String, DataSourceOperationResult> resultsMap = new HashMap<String, DataSourceOperationResult>();

    public Map<String, DataSourceOperationResult> getResultsMap() {
        return resultsMap;
    }

    /**
     * Setting a result for an id that is already present replaces the earlier result.
     */
    public void setResultFor(String commandId, DataSourceOperationResult result) {
        resultsMap.put(commandId, result);
    }
}

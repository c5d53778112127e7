package com.solrafen.snappii.database.query;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Common part of every data source query: the target data source and whether the query may run
 * on the offline copy (and be queued) when there is no connection.
 */
public abstract class DataQueryBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dataSourceId;
    private boolean canBePerformedOnCachedData = true;

    public DataQueryBase() {
    }

    public DataQueryBase(DataQueryBase other) {
        dataSourceId = other.dataSourceId;
        canBePerformedOnCachedData = other.canBePerformedOnCachedData;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    /**
     * The query as one command of a packed request.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject queryJson = new JSONObject();
        toJson(queryJson);
        return queryJson;
    }

    protected void toJson(JSONObject queryJson) throws JSONException {
        queryJson.put("datasourceId", dataSourceId);
    }
}

/*
 * Builds an update query from a map of new column values plus the inherited where items, and
 * serializes it with operation "update" and a setClause object. The create factory targets one
 * record by adding a single EQUALS where item on the data source's primary key field, which it
 * looks up from the application config by id.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Update query: sets newValues on every row matched by the where items.
 */
public class UpdateDataQuery extends DataQueryWithWhere {

    private static final long serialVersionUID = 1L;

    /**
     * Replaced by a fresh copy on each set, so later changes to the caller's map don't reach the
     * query.
     */
    private HashMap<String, String> newValues = new HashMap<String, String>();

    /**
     * Updates the single record with the given primary key.
     */
    public static UpdateDataQuery create(int dataSourceId, String primaryKey, Map<String, String> newValues) {
        UpdateDataQuery result = new UpdateDataQuery();
        result.setDataSourceId(dataSourceId);
        result.setNewValues(newValues);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
        primaryKeyItem.setQueryVarValue("single", primaryKey);
        primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
        // Arrays.asList gives a fixed-size one-element list, so the primary key test is the only
        // where condition.
        result.setWhereItems(Arrays.asList(primaryKeyItem));
        return result;
    }

    public UpdateDataQuery() {
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        // Copying through the HashMap constructor also means a null argument throws
        // NullPointerException here.
        this.newValues = new HashMap<String, String>(newValues);
    }

    @Override
    protected void toJson(JSONObject queryJson) throws JSONException {
        // The parent's keys are written first; operation and setClause are then put on top and
        // override any keys with the same names.
        super.toJson(queryJson);
        queryJson.put("operation", "update");
        queryJson.put("setClause", new JSONObject(newValues));
    }
}

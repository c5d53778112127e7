/*
 * Adds where items and an optional parent record to the base query; DynamoDbImplementation reads
 * both to pick matching rows. The copy constructor shares the where item list and parent with the
 * original instead of copying them. toJson writes the formatted where items only when there is at
 * least one.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A query restricted by where items and, optionally, by a parent record through the data sources'
 * relationship.
 */
public abstract class DataQueryWithWhere extends DataQueryBase {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, not null, so a new query has no conditions and matches every row.
     */
    private List<WhereItem> whereItems = new ArrayList<WhereItem>();
    private DatasourceItem parentDataSourceItem;

    public DataQueryWithWhere() {
    }

    /**
     * The where item list is shared, not copied, so adding an item to the copy's list also adds it
     * to the original's.
     */
    public DataQueryWithWhere(DataQueryWithWhere other) {
        super(other);
        whereItems = other.whereItems;
        parentDataSourceItem = other.parentDataSourceItem;
    }

    public List<WhereItem> getWhereItems() {
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        this.whereItems = whereItems;
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    public JSONArray formatWhereClauses() throws JSONException {
        return DataQueryFormatter.formatWhereClauses(this);
    }

    @Override
    protected void toJson(JSONObject queryJson) throws JSONException {
        super.toJson(queryJson);
        // When the formatter returns an empty array the whereClause key is left out; otherwise it
        // is written as {"where": [...]}.
        JSONArray whereClauses = formatWhereClauses();
        if (whereClauses.length() > 0) {
            queryJson.put("whereClause", new JSONObject().put("where", whereClauses));
        }
    }
}

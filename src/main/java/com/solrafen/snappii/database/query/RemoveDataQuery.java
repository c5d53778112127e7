/*
 * Builds delete queries. Three factories turn a parent key, a list of ids or a primary key into
 * EQUALS where items on one data source, and toJson marks the serialized query with the delete
 * operation.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 2L;

    /**
     * Deletes all records related to parent item by foreign key
     *
     * @param parentIdFieldValue we don't need parentDataSourceId here
     */
    public static RemoveDataQuery createForChildren(int childDataSourceId, String childIdField, String parentIdFieldValue) {
        RemoveDataQuery result = new RemoveDataQuery();
        result.setDataSourceId(childDataSourceId);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(childDataSourceId);

        // The field is looked up by id in the child data source, so childIdField must be a field
        // id of that source.
        final WhereItem foreignKeyItem = new WhereItem(dataSource.getFieldById(childIdField));
        foreignKeyItem.setQueryVarValue("single", parentIdFieldValue);
        foreignKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
        // Arrays.asList gives a fixed-size list holding just this one item.
        result.setWhereItems(Arrays.asList(foreignKeyItem));
        return result;
    }

    /**
     * Deletes all records whose id field equals one of the given values
     *
     * @param idField the key column
     */
    public static RemoveDataQuery createForValues(int dataSourceId, String idField,
            List<String> idFieldValues
    ){
        RemoveDataQuery result = new RemoveDataQuery();
        result.setDataSourceId(dataSourceId);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

        List<WhereItem> whereItems = new ArrayList<>();
        // Each value gets its own EQUALS item carrying the OR comparator. For values 5 and 7 the
        // list is [id = 5 OR, id = 7 OR]. An empty value list sets an empty where list.
        for(String idFieldValue : idFieldValues) {
            final WhereItem foreignKeyItem = new WhereItem(dataSource.getFieldById(idField));
            foreignKeyItem.setQueryVarValue("single", idFieldValue);
            foreignKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
            foreignKeyItem.setComparator("OR");

            whereItems.add(foreignKeyItem);
        }
        result.setWhereItems(whereItems);
        return result;
    }

    public static RemoveDataQuery create(int datasourceId, String primaryKey) {
        RemoveDataQuery result = new RemoveDataQuery();
        result.setDataSourceId(datasourceId);

        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        // The key field comes from the data source's primary key definition, not from a field id
        // given by the caller.
        WhereItem primaryKeyItem = new WhereItem(dataSource.getPrimaryKeyField());
        primaryKeyItem.setQueryVarValue("single", primaryKey);
        primaryKeyItem.setCondition(AdvancedSearchCondition.EQUALS);
        result.setWhereItems(Arrays.asList(primaryKeyItem));

        return result;
    }

    public RemoveDataQuery(DataQueryWithWhere query) {
        super(query);
    }

    public RemoveDataQuery() {
    }

    @Override
    protected void toJson(JSONObject queryJson) throws JSONException {
        super.toJson(queryJson);
        // This is put after super.toJson, so it replaces any operation value the base class has
        // already put.
        queryJson.put("operation", "delete");
    }
}

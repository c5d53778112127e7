/*
 * Keeps data source records as items of a DynamoDB table and serves the data source operations
 * from them without any local state. Every read goes through selectRows, which scans the whole
 * table and filters the rows in memory, and every write goes through putRow, which stores all
 * non-empty values as string attributes. add writes a new item under a fresh key, while remove and
 * update first read the matching rows, change them in memory and write each one back whole.
 * selectSync adds sorting and paging on top of selectRows, and the handler-based methods run the
 * synchronous ones on an AsyncTask and report to the handler from onPostExecute.
 */
package com.solrafen.snappii.database;

import android.os.AsyncTask;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.LocalDataSourceRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Data sources kept in a DynamoDB table (geotracking). Every item holds its fields as string
 * attributes, keyed by the snappii_primary_key attribute. Items are read with a table scan and
 * filtered, sorted and paged here; removal marks an item deleted (snappii_is_deleted = True).
 */
class DynamoDbImplementation implements Implementation {

    private static final String TAG = DynamoDbImplementation.class.getSimpleName();
    /**
     * Soft-delete marker. remove sets it to "True", and selectRows skips any row whose value
     * equals "True" ignoring case, so a marked item stays in the table but is never read, updated
     * or removed again.
     */
    private static final String IS_DELETED_FIELD_ID = "snappii_is_deleted";

    /**
     * Timestamp written to snappii_last_update by add, remove and update, formatted with
     * DatasourceItem.DATETIME_FORMAT; a new SimpleDateFormat per call means no formatter is shared
     * between the background threads that call this.
     */
    private static String now() {
        return new SimpleDateFormat(DatasourceItem.DATETIME_FORMAT).format(new Date());
    }

    private AwsWrapper getAws() {
        return AwsWrapper.getInstance(SnappiiApplication.getContext());
    }

    private DataSource getDataSource(int dataSourceId) {
        return SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
    }

    /**
     * Returns the non-deleted rows of the query's table that pass its where items, each row a map
     * from attribute name to string value. The table is scanned in full and every test runs in
     * memory, so the cost follows the table size and not the number of matches; any failure from
     * the scan or from the filter is rethrown as IOException.
     */
    private List<Map<String, String>> selectRows(DataQueryWithWhere query) throws IOException {
        DataSource dataSource = getDataSource(query.getDataSourceId());
        // Copied because the parent condition is appended below, and getWhereItems hands out the
        // query's own list; appending to it directly would leave the extra condition in the query
        // for later calls.
        List<WhereItem> whereItems = new ArrayList<WhereItem>(query.getWhereItems());
        DatasourceItem parentItem = query.getParentDataSourceItem();
        if (DatasourceItem.isItemValid(parentItem)) {
            Relationship relationship = RelationshipUtils.getCommonRelationship(dataSource, getDataSource(parentItem.getDataSourceId()));
            // Only a relationship that is not many-to-many becomes a filter: child rows must hold,
            // in the relationship's child id field, the parent's value of its parent id field
            // (parent value "42" keeps child rows whose child field is "42"). For many-to-many, or
            // when no relationship links the two sources, no condition is added and the parent
            // does not limit the rows.
            if (relationship != null && relationship.getType() != Relationship.Type.MANY_TO_MANY) {
                DataField childField = new DataField();
                childField.setId(relationship.getChildIdField());
                String parentValue = parentItem.getRawValues().get(relationship.getParentIdField());
                whereItems.add(new WhereItem(childField, AdvancedSearchCondition.EQUALS, parentValue, WhereItem.COMPARATOR_AND));
            }
        }
        // Stays null when there are no where items and no parent condition, and then every
        // non-deleted row is returned.
        WhereClause whereClause = null;
        if (!whereItems.isEmpty()) {
            whereClause = new WhereClause();
            whereClause.build(whereItems);
        }
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        try {
            for (Map<String, AttributeValue> item : getAws().selectAllFromDynamo(dataSource.getTableName(), null)) {
                Map<String, String> row = new HashMap<String, String>();
                for (Map.Entry<String, AttributeValue> attribute : item.entrySet()) {
                    AttributeValue value = attribute.getValue();
                    // String attributes give their S value and numeric ones their N value as text;
                    // an attribute of any other type is stored as null.
                    row.put(attribute.getKey(), value.getS() != null ? value.getS() : value.getN());
                }
                // Deleted rows are dropped before the where clause is evaluated, so a where item
                // cannot bring them back.
                if ("True".equalsIgnoreCase(row.get(IS_DELETED_FIELD_ID))) {
                    continue;
                }
                if (whereClause != null) {
                    // The where clause reads values through a LocalDataSourceRecord, so the row
                    // map is set as that record's data map.
                    LocalDataSourceRecord record = new LocalDataSourceRecord();
                    record.setDataMap(row);
                    if (!whereClause.getResult(record)) {
                        continue;
                    }
                }
                rows.add(row);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        return rows;
    }

    /**
     * Builds one DynamoDB item from a row, storing every value as a string attribute; null and
     * empty values are left out of the item, and values read from numeric attributes are written
     * back as strings. AmazonClientException is wrapped in IOException so callers handle a single
     * exception type.
     */
    private void putRow(int dataSourceId, Map<String, String> row) throws IOException {
        Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
        for (Map.Entry<String, String> value : row.entrySet()) {
            if (value.getValue() != null && !value.getValue().isEmpty()) {
                item.put(value.getKey(), new AttributeValue().withS(value.getValue()));
            }
        }
        try {
            getAws().putDataToDynamoTable(getDataSource(dataSourceId).getTableName(), item);
        } catch (AmazonClientException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        return add(query.getDataSourceId(), query.getValues());
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        Map<String, String> row = new HashMap<String, String>(values);
        String primaryKey = UUID.randomUUID().toString();
        row.put(DataSource.PRIMARY_KEY_FIELD_ID, primaryKey);
        row.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getId()));
        row.put("snappii_last_update", now());
        putRow(dataSourceId, row);
        DataSourceAddResult result = new DataSourceAddResult();
        result.setSnappiiPrimaryKey(primaryKey);
        result.setSuccess(true);
        return result;
    }

    @Override
    public void add(final int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return add(dataSourceId, values);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof DataSourceAddResult) {
                    handler.onSuccess((DataSourceAddResult) result);
                } else {
                    handler.onError((Exception) result);
                }
            }
        }.execute();
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        return remove(RemoveDataQuery.create(dataSourceId, key));
    }

    /**
     * Soft-deletes each matching row by writing it back with the deleted flag and a new update
     * time, and lists the affected primary keys. Success is true only when at least one row
     * matched, so an unknown key gives success false with an empty list; if a write fails midway,
     * the rows written before it stay marked.
     */
    private DataSourceRemoveResult remove(RemoveDataQuery query) throws IOException {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        List<String> affected = new ArrayList<String>();
        for (Map<String, String> row : selectRows(query)) {
            row.put(IS_DELETED_FIELD_ID, "True");
            row.put("snappii_last_update", now());
            putRow(query.getDataSourceId(), row);
            affected.add(row.get(DataSource.PRIMARY_KEY_FIELD_ID));
        }
        result.setAffectedPrimaryKeys(affected);
        result.setSuccess(!affected.isEmpty());
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        try {
            return remove(query);
        } catch (IOException e) {
            Log.e(TAG, "on remove", e);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            result.setSuccess(false);
            return result;
        }
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        return remove(RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue));
    }

    @Override
    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    return selectSync(query);
                } catch (IOException e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof DataSourceSelectResult) {
                    handler.onSuccess((DataSourceSelectResult) result);
                } else {
                    handler.onError((Exception) result);
                }
            }
        }.execute();
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        DataSource dataSource = getDataSource(query.getDataSourceId());
        List<Map<String, String>> rows = selectRows(query);
        final List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            Collections.sort(rows, new Comparator<Map<String, String>>() {
                @Override
                public int compare(Map<String, String> row1, Map<String, String> row2) {
                    for (SortOption sortOption : sortOptions) {
                        String value1 = row1.get(sortOption.getFieldId());
                        String value2 = row2.get(sortOption.getFieldId());
                        if (sortOption.isChecked() && (value1 == null ? value2 != null : !value1.equals(value2))) {
                            int order = value1 == null ? -1 : value2 == null ? 1 : value1.compareTo(value2);
                            return "ASC".equals(sortOption.getSortType()) ? order : -order;
                        }
                    }
                    return 0;
                }
            });
        }
        DataSourceSelectResult result = new DataSourceSelectResult();
        result.setSuccess(true);
        // Total counts every matching row, before the page is cut.
        result.setTotal(rows.size());
        // Start is a page index, not a row offset: page size 20 and start 2 give rows 40 to 59.
        // The product is taken in long so a large page index cannot overflow int; a start past the
        // last row or a page size of 0 makes end not exceed start, and the page is empty.
        long start = (long) query.getPageSize() * query.getStart();
        long end = Math.min(start + query.getPageSize(), rows.size());
        for (long i = start; i < end; i++) {
            DatasourceItem item = new DatasourceItem();
            item.setDataSourceId(dataSource.getId());
            // Every stored attribute, the snappii_ system fields included, is passed to
            // fillDataSourceItem.
            for (Map.Entry<String, String> value : rows.get((int) i).entrySet()) {
                DataSourceUtils.fillDataSourceItem(dataSource, item, value.getKey(), value.getValue());
            }
            item.setParentItem(query.getParentDataSourceItem());
            result.getItems().add(item);
        }
        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        return update(UpdateDataQuery.create(dataSourceId, primaryKey, data));
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        List<String> affected = new ArrayList<String>();
        for (Map<String, String> row : selectRows(query)) {
            row.putAll(query.getNewValues());
            row.put("snappii_last_update", now());
            putRow(query.getDataSourceId(), row);
            affected.add(row.get(DataSource.PRIMARY_KEY_FIELD_ID));
        }
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setAffectedPrimaryKeys(affected);
        result.setSuccess(!affected.isEmpty());
        return result;
    }

    @Override
    public void packedRequest(final Map<String, DataQueryBase> queriesMap, final AsyncHandler<DataSourcePackedRequestResult> handler) {
        new AsyncTask<Void, Void, DataSourcePackedRequestResult>() {
            // Set in doInBackground and read in onPostExecute; AsyncTask runs onPostExecute after
            // doInBackground has finished, so the value set last is the one read.
            private IOException error;

            @Override
            protected DataSourcePackedRequestResult doInBackground(Void... params) {
                DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
                for (Map.Entry<String, DataQueryBase> entry : queriesMap.entrySet()) {
                    DataQueryBase query = entry.getValue();
                    DataSourceOperationResult operationResult = null;
                    try {
                        if (query instanceof SelectDataQuery) {
                            operationResult = selectSync((SelectDataQuery) query);
                        } else if (query instanceof RemoveDataQuery) {
                            operationResult = remove((RemoveDataQuery) query);
                        } else if (query instanceof UpdateDataQuery) {
                            operationResult = update((UpdateDataQuery) query);
                        } else if (query instanceof AddDataQuery) {
                            operationResult = add((AddDataQuery) query);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                        error = e;
                    }
                    if (operationResult != null) {
                        result.setResultFor(entry.getKey(), operationResult);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(DataSourcePackedRequestResult result) {
                if (error != null) {
                    handler.onError(error);
                } else {
                    handler.onSuccess(result);
                }
            }
        }.execute();
    }

    @Override
    public void clearCache() {
        // nothing is cached: every select scans the table
    }
}

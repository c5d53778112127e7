/*
 * Answers add, select, update and remove requests for data sources kept in on-device tables,
 * reached through localDataSourceHelper. Filtering, search, sorting, grouping, aggregation and
 * paging run in memory after all rows of a data source are loaded. selectLocal is the core: update
 * and remove by query first select the matching rows through it and then act on their primary
 * keys. setLocalDataSourceHelper has to be called before the add, select, update, remove and clear
 * methods, which all reach the helper. Most public methods turn SQLException into IOException,
 * writes pass the current user id from SnappiiApplication, and the async variants run on
 * AsyncTask.
 */
package com.solrafen.snappii.database;

import android.os.AsyncTask;
import android.util.Log;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.j256.ormlite.misc.TransactionManager;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.DataSourceHelperImpl;
import com.solrafen.snappii.database.orm.DataSourceRecord;
import com.solrafen.snappii.database.orm.LocalDataSourceRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.values.SValue;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

class LocalImplementation implements Implementation {

    private static final String TAG = LocalImplementation.class.getSimpleName();

    /**
     * In this class it is only used to read junction rows for many-to-many parent filtering in
     * performLocalFilterForParent.
     */
    private DataSourceManager dataSourceManager;

    /**
     * Accumulates values one at a time through add and yields the combined value from getResult;
     * performLocalAggregate creates a fresh one per call for SUM, AVG, MAX or MIN.
     */
    private abstract class LocalAggregator<T> {
        public abstract void add(T value);

        public abstract T getResult();
    }

    /**
     * Running mean: for values 2, 4 and 9, sum becomes 15 and count 3, so getResult gives 5.0.
     */
    private class AvgAgregator extends LocalAggregator<Double> {
        private double sum = 0;
        private int count = 0;

        @Override
        public void add(Double value) {
            sum += value;
            count++;
        }

        @Override
        public Double getResult() {
            // With no values added this returns 0 instead of the NaN that 0.0 / 0 would give.
            return count > 0 ? sum / count : 0;
        }
    }

    private class MaxAgregator extends LocalAggregator<Double> {
        /**
         * Starting at the most negative finite double lets any first value replace it. Because
         * parseDouble maps blank or unparseable text to 0, values "-5" and "" give a maximum of
         * 0.0.
         */
        private double max = -Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value > max) {
                max = value;
            }
        }

        @Override
        public Double getResult() {
            return max;
        }
    }

    private class MinAgregator extends LocalAggregator<Double> {
        /**
         * Starting at the largest double lets any first value replace it; values "3" and "x" give
         * a minimum of 0.0, since "x" is read as 0.
         */
        private double min = Double.MAX_VALUE;

        @Override
        public void add(Double value) {
            if (value < min) {
                min = value;
            }
        }

        @Override
        public Double getResult() {
            return min;
        }
    }

    private class SumAgregator extends LocalAggregator<Double> {
        /**
         * Starts at 0, so a sum over values that all fail to parse is 0.0.
         */
        private double sum = 0;

        @Override
        public void add(Double value) {
            sum += value;
        }

        @Override
        public Double getResult() {
            return sum;
        }
    }

    LocalImplementation(DataSourceManager dataSourceManager) {
        this.dataSourceManager = dataSourceManager;
    }

    /**
     * Set after construction through setLocalDataSourceHelper rather than passed to the
     * constructor; the data methods use it without a null check.
     */
    private DataSourceHelperImpl localDataSourceHelper;

    public void setLocalDataSourceHelper(DataSourceHelperImpl helper) {
        localDataSourceHelper = helper;
    }

    /**
     * A failure is only logged, so callers get no signal that the tables may still hold data.
     */
    public void clearAll() {
        try {
            localDataSourceHelper.clearAll();
        } catch (SQLException e) {
            Log.e(TAG, "on clearing local tables", e);
        }
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        try {
            return addLocal(query);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws IOException {
        try {
            return addLocal(dataSourceId, values);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }


    /**
     * Runs on a background thread and calls handler.onSuccess from that thread. On IOException
     * handler.onError is called from that thread.
     */
    @Override
    public void add(final int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    final DataSourceAddResult dataSourceAddResult = LocalImplementation.this.add(dataSourceId, values);
                    handler.onSuccess(dataSourceAddResult);
                } catch (IOException e) {
                    // The IOException passed on wraps the SQLException raised by addLocal.
                    e.printStackTrace();
                    handler.onError(e);
                }
                return null;
            }
        }.execute();
    }

    /**
     * Deletes every row of the given data source through the helper and reports success; an
     * SQLException propagates to the caller.
     */
    private DataSourceRemoveResult clearLocal(int dataSourceId) throws SQLException {
        localDataSourceHelper.clear(dataSourceId);
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.setSuccess(true);
        return result;
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        try {
            return removeLocal(dataSourceId, key);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /**
     * Mirrors the items of a select result into the local table on a background thread. Items
     * flagged as deleted are collected and removed in one batch after the loop; the others are
     * upserted under their primary key. An empty result is skipped, which also keeps get(0) below
     * from failing.
     */
    void putToShadowCopy(final DataSourceSelectResult result) {
        if (!result.getItems().isEmpty()) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    try {
                        // All upserts and the removal run in one ORMLite transaction, so an
                        // exception inside rolls the whole batch back; the failure is then only
                        // logged.
                        TransactionManager.callInTransaction(localDataSourceHelper.getLocalConnectionSource(), new
                                Callable<Object>() {
                                    public Object call() throws Exception {
                                        // The first item's data source id is used for every item,
                                        // so all items are expected to come from the same data
                                        // source.
                                        int dataSourceId = result.getItems().get(0).getDataSourceId();
                                        List<Integer> toDelete = new ArrayList<>();
                                        for (DatasourceItem newItem : result.getItems()) {
                                            // A key of "42" is written as row 42; a key such as
                                            // "abc" fails to parse and that item is skipped
                                            // entirely, whether or not it is marked deleted.
                                            int snappiiPrimaryKey = 0;
                                            boolean hasPrimaryKey = true;
                                            try {
                                                snappiiPrimaryKey = Integer.parseInt(newItem.getPrimaryKey());
                                            } catch (NumberFormatException e) {
                                                hasPrimaryKey = false;
                                            }
                                            if (hasPrimaryKey) {
                                                if (newItem.isSnappiiIsDeleted()) {
                                                    toDelete.add(snappiiPrimaryKey);
                                                } else {
                                                    updateOrCreateLocal(dataSourceId, snappiiPrimaryKey, newItem.getRawValues());
                                                }
                                            }
                                        }
                                        // Called even when nothing was marked deleted, in which
                                        // case an empty key list goes to the helper.
                                        removeLocal(dataSourceId, toDelete);
                                        return null;
                                    }
                                });
                    } catch (SQLException e) {
                        Log.e(TAG, "on putToShadowCopy", e);
                    }
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public DataSourceRemoveResult remove(final RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {

        DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            SelectDataQuery selectStub = new SelectDataQuery();
            selectStub.setDataSourceId(query.getDataSourceId());
            selectStub.setWhereItems(query.getWhereItems());
            selectStub.setParentDataSourceItem(query.getParentDataSourceItem());
            result = removeLocal(selectStub);
        } catch (SQLException e) {
            // Failure is reported through the result's success flag rather than an exception, so
            // packedRequest never records an error for a remove.
            result.setSuccess(false);
            Log.e(TAG, "on remove", e);
        }
        return result;

    }

    /**
     * Writes the given values to the row with this primary key under the current user id, creating
     * it if needed; putToShadowCopy uses it to mirror items.
     */
    DataSourceUpdateResult updateOrCreateLocal(Integer dataSourceId, Integer primaryKey, Map<String, String> data) throws SQLException {
        Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.updateOrCreate(dataSourceId, id, primaryKey, data);
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        return result;
    }


    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {

        RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childIdField,
                parentIdFieldValue);
        return remove(removeDataQuery, null);

    }

    @Override
    public void select(final SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler) {
        try {
            DataSourceSelectResult dataSourceSelectResult = selectLocal(query);
            handler.onSuccess(dataSourceSelectResult);
        } catch (SQLException e) {
            handler.onError(e);
        }
    }


    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        try {
            return selectLocal(query);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        try {
            return updateLocal(dataSourceId, Integer.valueOf(primaryKey), data);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        try {
            SelectDataQuery selectDataQuery = new SelectDataQuery();
            selectDataQuery.setDataSourceId(query.getDataSourceId());
            selectDataQuery.setWhereItems(query.getWhereItems());
            List<String> affectedPrimaryKeys = new ArrayList<>();
            final DataSourceSelectResult selectResult = selectLocal(selectDataQuery);
            for (DatasourceItem datasourceItem : selectResult.getItems()) {
                final String primaryKey = datasourceItem.getPrimaryKey();
                // Each item is updated under its own data source id, which for local rows is the
                // id stored with the record.
                updateLocal(datasourceItem.getDataSourceId(), Integer.valueOf(primaryKey), query.getNewValues());
                affectedPrimaryKeys.add(primaryKey);
            }
            DataSourceUpdateResult result = new DataSourceUpdateResult();
            result.setSuccess(true);
            result.setAffectedPrimaryKeys(affectedPrimaryKeys);
            return result;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /**
     * Commands run one after another in the map's key order on a background thread. A command
     * whose query type is not handled gets no entry in the result. The handler runs on the UI
     * thread through onPostExecute; if a command threw IOException, it gets onError instead.
     */
    @Override
    public void packedRequest(final Map<String, DataQueryBase> queriesMap, final AsyncHandler<DataSourcePackedRequestResult> handler) {

        new AsyncTask<Void, Void, DataSourcePackedRequestResult>() {
            // Holds only the latest failure: later IOExceptions overwrite earlier ones, remaining
            // commands still run, and if any failed the handler gets onError and the partial
            // result is discarded.
            private IOException error;

            @Override
            protected DataSourcePackedRequestResult doInBackground(Void... params) {
                DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();
                for (final String commandId : queriesMap.keySet()) {
                    final DataQueryBase query = queriesMap.get(commandId);
                    DataSourceOperationResult operationResult = null;
                    try {
                        if (query instanceof SelectDataQuery) {
                            operationResult = selectSync((SelectDataQuery) query);
                        } else if (query instanceof RemoveDataQuery) {
                            // This remove reports SQL failures through the result's flag instead
                            // of throwing, so a failed remove still gets an entry and does not set
                            // error.
                            operationResult = remove((RemoveDataQuery) query, null);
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
                        result.setResultFor(commandId, operationResult);
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(DataSourcePackedRequestResult dataSourcePackedRequestResult) {
                super.onPostExecute(dataSourcePackedRequestResult);
                if (error != null) {
                    handler.onError(error);
                } else {
                    handler.onSuccess(dataSourcePackedRequestResult);
                }
            }
        }.execute();
    }

    @Override
    public void clearCache() {

    }

    /**
     * Loads every row of the data source, then narrows and reshapes them step by step: parent
     * filter, where items, sort, group by with aggregates, single aggregate, and finally paging.
     * Paging comes last so setTotal reports the full count before the page is cut.
     */
    public DataSourceSelectResult selectLocal(SelectDataQuery query) throws SQLException {
        final int dataSourceId = query.getDataSourceId();
        final Config config = SnappiiApplication.getConfig();
        SnappiiApplication.getInstance().getUserInfo().getId();
        DataSource dataSource = config.getDataSourceById(dataSourceId);

        // first of all, read local records
        Collection<DataSourceRecord> localRecords = selectAllFromDataSource(dataSource);

        // travers all local records, adding statics data section
        for (DataSourceRecord localRecord : localRecords) {
            Map<String, String> dataMap = localRecord.getDataMap();
            // Adding these keys before filtering and sorting lets where items and sort options
            // refer to snappii_primary_key and snappii_is_deleted like any other field;
            // getDatasourceItem later turns them into item values.
            dataMap.put("snappii_primary_key", String.valueOf(localRecord
                    .getSnappiiPrimaryKey()));
            dataMap.put("snappii_is_deleted", "False");
            localRecord.setDataMap(dataMap);
        }

        // take into consideration filtering by parent, if it exists
        DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
        // Parent filtering only runs when a parent item is given and DatasourceItem.isItemValid
        // accepts it; otherwise every row passes.
        if (parentDataSourceItem != null && DatasourceItem.isItemValid(parentDataSourceItem)) {
            localRecords = performLocalFilterForParent(query.getDataSourceId(), localRecords, parentDataSourceItem);
        }


        // at this stage advanced seach and sorting is applied
        List<WhereItem> searchQueryItems = query.getWhereItems();
        if (searchQueryItems != null && !searchQueryItems.isEmpty()) {
            // The advanced search returns a lazy filtered view; sorting copies it into a list, and
            // otherwise the copy before paging evaluates it.
            localRecords = performLocalAdvancedSearch(localRecords,query);
        }

        List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            localRecords = performLocalSort(localRecords, sortOptions);
        }

        // group by and aggregates applied here
        GroupByClause groupByClause = query.getGroupBy();
        Aggregates aggregates = query.getAggregates();

        // Grouping needs both parts; when it runs, a later single aggregate works on the grouped
        // rows, so COUNT then counts groups. For example, three groups give a "result" of "3".
        if (groupByClause != null && aggregates != null) {

            localRecords = performLocalGroupByAndAggregate(localRecords, groupByClause, aggregates);
        }

        AggregateFunction function = query.getAggregateFunction();
        DataSourceEnums.AggregateFunctionType functionType = function.getFunctionType();
        if (functionType != DataSourceEnums.AggregateFunctionType.NONE) {
            // A single aggregate collapses the rows to one result record, or, for FIRST and LAST
            // without a field, one original record; with FIRST or LAST on no rows the list stays
            // empty.
            localRecords = performLocalAggregate(localRecords, function);
        }

        // Assemble select result
        DataSourceSelectResult dataSourceSelectResult = new DataSourceSelectResult();
        dataSourceSelectResult.setSuccess(true);
        // The total counts all rows after filtering and aggregation, not just the page below;
        // after a single aggregate it is 1.
        dataSourceSelectResult.setTotal(localRecords.size());

        // getStart is a page index, not a row offset: with page size 20 and start 2, rows 40 to 59
        // are wanted, and with 45 rows end becomes 45, so 5 items come back. A start past the end
        // yields no items.
        final int start = query.getPageSize() * query.getStart();
        final int end = Math.min(query.getPageSize() + start, localRecords.size());

        // add DatasourceItem objects to result
        ArrayList<DataSourceRecord> copy = new ArrayList<>(localRecords);
        for (int i = start; i < end; i++) {
            DatasourceItem datasourceItem = getDatasourceItem(dataSource, copy.get(i), query.getAggregates());
            // Every returned item keeps a link to the parent item used for filtering, which may be
            // null.
            datasourceItem.setParentItem(parentDataSourceItem);
            dataSourceSelectResult.getItems().add(datasourceItem);
        }

        return dataSourceSelectResult;
    }

    /**
     * Reads all rows of the data source. For favorites, rows whose favoritesMode is "Reference"
     * store only a pointer (parentDataSourceId, referencePrimaryKey, referenceMapping), so their
     * displayed fields are filled from the referenced items loaded through FavoritesUtils. Other
     * favorites rows, and references whose target is not found, keep their stored values.
     */
    private List<DataSourceRecord> selectAllFromDataSource(DataSource dataSource) throws SQLException {
        List<DataSourceRecord> localRecords;
        if (dataSource.getType() == DataSource.Type.FAVORITES) {
            localRecords = localDataSourceHelper.select(dataSource.getId());

            List<DataSourceRecord> referenceFavoritesRecord = new ArrayList<>();
            List<DatasourceItem> referenceFavoritesFakeItems = new ArrayList<>();

            for (Iterator<DataSourceRecord> iterator = localRecords.iterator(); iterator.hasNext(); ) {
                DataSourceRecord favoritesRecord = iterator.next();
                Map<String, String> dataMap = favoritesRecord.getDataMap();
                if ("Reference".equals(dataMap.get("favoritesMode"))) {
                    referenceFavoritesRecord.add(favoritesRecord);

                    DatasourceItem item = new DatasourceItem();
                    // Integer.valueOf throws NumberFormatException for a missing or non-numeric
                    // id, which is not caught here and aborts the select.
                    Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                    item.getRawValues().put("parentDataSourceId", String.valueOf(parentDatasourceId));

                    Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
                    item.getRawValues().put("referencePrimaryKey", String.valueOf(referencePrimaryKey));

                    item.getRawValues().put("referenceMapping", dataMap.get("referenceMapping"));

                    // These stub items carry only the reference fields and serve as the lookup
                    // request for FavoritesUtils.loadReferencedItems.
                    referenceFavoritesFakeItems.add(item);
                }
            }
            if (!referenceFavoritesFakeItems.isEmpty()) {
                List<DatasourceItem> referencedRealItems = FavoritesUtils.loadReferencedItems(referenceFavoritesFakeItems);

                HashMap<String, DatasourceItem> realItemsMap = new HashMap<>();
                for (Iterator<DatasourceItem> iterator = referencedRealItems.iterator(); iterator.hasNext(); ) {
                    DatasourceItem realItem = iterator.next();
                    int dataSourceId = realItem.getDataSourceId();
                    String parentPk = realItem.getPrimaryKey();
                    // Keys combine data source id and primary key, e.g. item 345 of data source 12
                    // becomes "12_345"; the lookup below builds the same form from the favorite's
                    // stored ids. If two loaded items share a key, the later one wins.
                    realItemsMap.put(String.valueOf(dataSourceId) + "_" + parentPk, realItem);
                }

                for (Iterator<DataSourceRecord> iterator = referenceFavoritesRecord.iterator(); iterator.hasNext(); ) {
                    DataSourceRecord favoritesRecord = iterator.next();
                    Map<String, String> dataMap = favoritesRecord.getDataMap();
                    Integer parentDatasourceId = Integer.valueOf(dataMap.get("parentDataSourceId"));
                    Integer referencePrimaryKey = Integer.valueOf(dataMap.get("referencePrimaryKey"));
                    DatasourceItem realItem = realItemsMap.get(String.valueOf(parentDatasourceId) + "_" + referencePrimaryKey);
                    if (realItem != null) {
                        Map<String, String> mapping = FavoritesUtils.parseMapping(dataMap.get("referenceMapping"));
                        // Each mapping entry names a favorites field and the field of the
                        // referenced item it copies from.
                        for (Map.Entry<String, String> mappingEntry : mapping.entrySet()) {
                            String favoritesFieldName = mappingEntry.getKey();
                            String parentFieldName = mappingEntry.getValue();
                            String parentFieldValue = realItem.getRawValues().get(parentFieldName);
                            // A field missing from the referenced item is stored as an empty
                            // string, so the favorite never keeps a stale value for a mapped
                            // field.
                            if (parentFieldValue == null) {
                                parentFieldValue = "";
                            }
                            dataMap.put(favoritesFieldName, parentFieldValue);
                        }

                        favoritesRecord.setDataMap(dataMap);
                    }
                }
            }
        } else {
            localRecords = localDataSourceHelper.select(dataSource.getId());
        }
        return localRecords;
    }

    /**
     * Sorts a copy, so the input collection, possibly a lazy filter view, is left as is. Options
     * are tried in list order; unchecked options, and options where either record lacks the field,
     * are skipped. The first usable option decides the order even when its values are equal, and
     * if none applies the records count as equal, keeping their order under the stable sort.
     */
    private List<DataSourceRecord> performLocalSort(Collection<DataSourceRecord> localRecords, final List<SortOption> sortOptions) {
        List<DataSourceRecord> temp = new ArrayList<>(localRecords);
        Collections.sort(temp, new Comparator<DataSourceRecord>() {
            public int compare(DataSourceRecord d1, DataSourceRecord d2) {
                for (int i = 0; i < sortOptions.size(); i++) {
                    SortOption sortOption = sortOptions.get(i);
                    if (sortOption.isChecked()) {
                        final String fieldId = sortOption.getFieldId();
                        String fieldValue1 = d1.getDataMap().get(fieldId);
                        String fieldValue2 = d2.getDataMap().get(fieldId);
                        if (fieldValue1 != null && fieldValue2 != null) {
                            // Values compare as strings, so "10" sorts before "9"; any sort type
                            // other than exactly "ASC" sorts descending.
                            return ("ASC".equals(sortOption.getSortType())) ?
                                    fieldValue1.compareTo(fieldValue2) :
                                    fieldValue2.compareTo(fieldValue1);
                        }
                    }
                }
                return 0;
            }
        });
        return temp;
    }

    /**
     * Groups rows by the first group-by field and applies the first aggregate function from the
     * map's iteration order to each group, producing one new record per group that holds the group
     * value and the aggregate under the function's field name. If either list is empty the rows
     * are returned unchanged.
     */
    private Collection<DataSourceRecord> performLocalGroupByAndAggregate(Collection<DataSourceRecord> localRecords, GroupByClause groupByClause, Aggregates aggregates) {
        // both a group by field and an aggregate function are needed below
        if (!groupByClause.getFields().isEmpty() && !aggregates.getAggregateFunctions().isEmpty()) {

            final DataField groupByField = groupByClause.getFields().get(0);
            // Multimaps.index builds an immutable multimap that rejects null keys, so a row
            // without a value for the group-by field makes this throw NullPointerException. Groups
            // keep the order in which their keys first appear.
            Multimap<String, DataSourceRecord> grouped = Multimaps.index(localRecords, new Function<DataSourceRecord, String>() {
                @Override
                public String apply(DataSourceRecord item) {
                    return item.getDataMap().get(groupByField.getId());
                }
            });

            Map.Entry<String, AggregateFunction> entry = aggregates.getAggregateFunctions().entrySet().iterator().next();
            AggregateFunction aggregateFunction = entry.getValue();

            localRecords = new ArrayList<>();

            for (String key : grouped.asMap().keySet()) {
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put(groupByField.getId(), key);

                // For example, rows (A, 10), (A, 20) and (B, 5) with SUM on the amount field give
                // one record for A holding "30.0" and one for B holding "5.0".
                Collection<DataSourceRecord> aggregateRecords = performLocalAggregate(grouped.get(key), aggregateFunction);

                for (DataSourceRecord aggregateRecord : aggregateRecords) {
                    // For FIRST or LAST without an affected field, the aggregate returns the
                    // original record, whose map has no "result" key, so the stored value is null.
                    final String value = aggregateRecord.getDataMap().get("result");
                    dataMap.put(aggregateFunction.getFieldName(), value);
                }

                // Group records are fresh objects that are not in the database, so the primary
                // key, user id and update time later copied from them are whatever
                // LocalDataSourceRecord holds by default.
                LocalDataSourceRecord resultRecord = new LocalDataSourceRecord();
                resultRecord.setDataMap(dataMap);

                localRecords.add(resultRecord);
            }
        }
        return localRecords;
    }

    /**
     * Reduces the rows to one record for COUNT, SUM, AVG, MAX and MIN, holding the value under
     * "result". FIRST and LAST return either the first or last record itself, when no affected
     * field is set, or a "result" record with that field's value. Other types return the rows
     * unchanged.
     */
    private Collection<DataSourceRecord> performLocalAggregate(Collection<DataSourceRecord> localRecords, AggregateFunction function) {
        final DataSourceEnums.AggregateFunctionType functionType = function.getFunctionType();
        if (localRecords.isEmpty()) {
            // With no rows, NONE, FIRST and LAST keep the empty collection, while every other type
            // yields a single "result" of "0", so SUM over nothing gives "0" while SUM over "1.5"
            // and "2" gives "3.5".
            switch (functionType) {
                case NONE:
                case FIRST:
                case LAST:
                    break;
                default:
                    localRecords = getSingleValueAggregateResult(String.valueOf(0));
                    break;
            }


        } else {
            final String affectedFieldId = function.getAffectedField();
            List<DataSourceRecord> temp = new ArrayList<>(localRecords);
            if (functionType == DataSourceEnums.AggregateFunctionType.COUNT) {
                localRecords = getSingleValueAggregateResult(String.valueOf(temp.size()));

            } else if (functionType == DataSourceEnums.AggregateFunctionType.FIRST) {
                if (StringUtils.isEmpty(affectedFieldId)) {
                    // Without an affected field the whole first record stands in for the result,
                    // keeping all its fields.
                    localRecords = getSingleItemAggregateResult(temp.get(0));
                } else {
                    localRecords = getSingleValueAggregateResult(temp.get(0).getDataMap().get(affectedFieldId));
                }
            } else if (functionType == DataSourceEnums.AggregateFunctionType.LAST) {
                if (StringUtils.isEmpty(affectedFieldId)) {
                    localRecords = getSingleItemAggregateResult(temp.get(temp.size() - 1));
                } else {
                    localRecords = getSingleValueAggregateResult(temp.get(temp.size() - 1).getDataMap().get(affectedFieldId));
                }
            } else {
                LocalAggregator<Double> aggregator;

                switch (functionType) {
                    case SUM:
                        aggregator = new SumAgregator();
                        break;
                    case AVG:
                        aggregator = new AvgAgregator();
                        break;
                    case MAX:
                        aggregator = new MaxAgregator();
                        break;
                    case MIN:
                        aggregator = new MinAgregator();
                        break;
                    default:
                        // Types not handled above, including NONE when reached through grouping,
                        // leave the rows as they are.
                        return localRecords;
                }

                for (DataSourceRecord record : temp) {
                    final String value = record.getDataMap().get(function.getAffectedField());
                    // parseDouble turns null, empty or unparseable values into 0, and they still
                    // count: AVG over "4" and "x" is (4 + 0) / 2 = 2.0.
                    aggregator.add(parseDouble(value));
                }

                // Double.toString formats the result, so whole sums appear as "30.0" rather than
                // "30".
                localRecords = getSingleValueAggregateResult(aggregator.getResult().toString());
            }
        }
        return localRecords;
    }

    /**
     * Returns 0 for null, empty or unparseable text; a parse failure is logged and otherwise
     * ignored.
     */
    private double parseDouble(String strNumber) {
        double mResult = 0;
        if (strNumber != null && strNumber.length() > 0) {
            try {
                mResult = Double.parseDouble(strNumber);
            } catch (Exception e) {

                Log.e(TAG, e.getMessage());
            }
        }

        return mResult;
    }

    /**
     * Wraps the record itself, not a copy, so later changes to its map affect the stored record
     * object.
     */
    private Collection<DataSourceRecord> getSingleItemAggregateResult(DataSourceRecord record) {
        Collection<DataSourceRecord> collection = new ArrayList<>();
        collection.add(record);
        return collection;
    }

    /**
     * Wraps a lone value in a new record under the key "result"; the record has no data source id
     * or primary key of its own.
     */
    private Collection<DataSourceRecord> getSingleValueAggregateResult(String value) {
        LocalDataSourceRecord resultRecord = new LocalDataSourceRecord();
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put("result", value);
        resultRecord.setDataMap(dataMap);

        Collection<DataSourceRecord> result = new ArrayList<>();
        result.add(resultRecord);
        return result;
    }

    /**
     * Keeps only the child rows related to the parent item through the relationship configured
     * between the two data sources. Without such a relationship, or for any other relationship
     * type, all rows pass. The result may be a lazy filter view.
     */
    private Collection<DataSourceRecord> performLocalFilterForParent(int dataSourceId, Collection<DataSourceRecord>
            localRecords, DatasourceItem parentDataSourceItem) throws SQLException {
        final Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());
        Relationship relationshipForDataSources = RelationshipUtils.getCommonRelationship(dataSource,
                parentDataSource);

        // in case no direct relationship between these datasources exists, no
        // filter is applied
        if (relationshipForDataSources != null) {
            String parentIdField = relationshipForDataSources.getParentIdField();
            String parentIdValue = parentDataSourceItem.getValues().get(parentIdField).getTextValue();
            final String childIdField = relationshipForDataSources.getChildIdField();

            Predicate<DataSourceRecord> filterPredicate = null;

            if (relationshipForDataSources.getType() == Relationship.Type.ONE_TO_MANY
                    || relationshipForDataSources.getType() == Relationship.Type.ONE_TO_ONE) {
                final String parentIdValueFinal = parentIdValue;
                filterPredicate = new Predicate<DataSourceRecord>() {
                    @Override
                    public boolean apply(DataSourceRecord localDataSourceRecord) {
                        Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                        String childIdValue = dataMap.get(childIdField);
                        // StringUtils.equals is null-safe, so a child with no value in
                        // childIdField matches only a parent whose id value is also null. For
                        // example, a parent id of "7" keeps children whose link field is "7".
                        return StringUtils.equals(parentIdValueFinal, childIdValue);
                    }
                };

            } else if (relationshipForDataSources.getType() == Relationship.Type.MANY_TO_MANY) {
                SelectDataQuery junctionQuery = new SelectDataQuery();
                junctionQuery.setDataSourceId(relationshipForDataSources.getJunctionTableId());
                DataField currentIdField = new DataField();
                currentIdField.setId("currentId");
                WhereItem whereItem = new WhereItem(currentIdField);
                whereItem.setCondition(AdvancedSearchCondition.EQUALS);
                whereItem.setQueryVarValue("single", parentIdValue);
                junctionQuery.setWhereItems(Arrays.asList(whereItem));
                // Page size Integer.MAX_VALUE with start 0 fetches every junction row: start
                // computes to 0 and end to the row count, with no overflow since 0 is added.
                junctionQuery.setPageSize(Integer.MAX_VALUE);
                junctionQuery.setStart(0);

                try {
                    // Junction rows are read through dataSourceManager rather than selectLocal. If
                    // that query throws, the select fails with an SQLException.
                    final DataSourceSelectResult junctionRecords = this.dataSourceManager.selectSync(junctionQuery);
                    filterPredicate = new Predicate<DataSourceRecord>() {
                        @Override
                        public boolean apply(DataSourceRecord localDataSourceRecord) {
                            Map<String, String> dataMap = localDataSourceRecord.getDataMap();
                            String childIdValue = dataMap.get(childIdField);
                            // Each child row scans all junction rows, so the cost grows with
                            // children times junction rows; a child without a link value never
                            // matches, because equals on a null argument is false.
                            for (DatasourceItem junctionItem : junctionRecords.getItems()) {
                                SValue relatedId = junctionItem.getValues().get("relatedId");
                                if (relatedId.getTextValue().equals(childIdValue)) {
                                    return true;
                                }
                            }
                            return false;
                        }
                    };
                } catch (Exception e) {
                    Log.e(TAG, "Many to many filtering", e);
                    throw new SQLException("Many to many filtering", e);
                }

            }

            if (filterPredicate != null) {
                // Collections2.filter returns a lazy view, so the predicate runs again each time
                // the result is iterated.
                localRecords = Collections2.filter(localRecords, filterPredicate);
            }

        }
        return localRecords;
    }

    /**
     * Keeps rows where any searchable field meets the search condition, testing fields in order
     * and adding each row at most once. With blank search text the rows are returned unchanged.
     */
    private Collection<DataSourceRecord> performLocalSimpleSearch(Collection<DataSourceRecord> localRecords,
                                                                  SelectDataQuery query) {
        // apply search only when search text is given
        String searchText = query.getSearchText();
        List<DataField> searchableFields = query.getSearchTextFields();
        Collection<DataSourceRecord> searched = new ArrayList<>();
        if (StringUtils.isNotBlank(searchText)) {

            for (DataField searchableField : searchableFields) {
                String searchableFieldId = searchableField.getId();
                for (DataSourceRecord localRecord : localRecords) {
                    String searchableFieldValue = localRecord.getDataMap().get(searchableFieldId);
                    // The contains check on a list scans it, so this is quadratic in the number of
                    // matching rows; it stops a row matched by two fields from being added twice.
                    if (!searched.contains(localRecord)) {
                        boolean compareResult;
                        switch (query.getSearchTextCondition()) {
                            case EQUALS:
                                compareResult = StringUtils.equals(searchableFieldValue, searchText);
                                break;
                            case NOT_EQUALS:
                                compareResult = !StringUtils
                                        .equals(searchableFieldValue, searchText);
                                break;
                            case CONTAINS:
                                // containsIgnoreCase returns false for a null field value, so with
                                // DOES_NOT_CONTAIN a row lacking the field is kept.
                                compareResult = StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                break;
                            case DOES_NOT_CONTAIN:
                                compareResult = !StringUtils.containsIgnoreCase(searchableFieldValue, searchText);
                                break;
                            default:
                                compareResult = false;
                                break;
                        }

                        if (compareResult) {
                            searched.add(localRecord);
                        }
                    }
                }
            }
            localRecords = searched;
        }
        return localRecords;
    }

    /**
     * If the where clause cannot be built, no records come back. A record whose
     * evaluation throws is dropped. The result is a lazy view, so each record is evaluated again
     * whenever the collection is iterated.
     */
    private Collection<DataSourceRecord> performLocalAdvancedSearch(Collection<DataSourceRecord> localRecords,
                                                                    SelectDataQuery query) {
        List<WhereItem> searchQueryItems = query.getWhereItems();
        if (searchQueryItems != null && !searchQueryItems.isEmpty()) {

            // The clause is built once and shared by every predicate call below.
            final WhereClause whereClause = new WhereClause();
            try {
                whereClause.build(searchQueryItems);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                return new ArrayList<>();
            }
            localRecords = Collections2.filter(localRecords, new Predicate<DataSourceRecord>() {
                @Override
                public boolean apply(DataSourceRecord localDataSourceRecord) {
                    boolean result = false;
                    try {
                        result = whereClause.getResult(localDataSourceRecord);
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                    return result;
                }
            });
        }
        return localRecords;
    }

    /**
     * Writes new values to one row under the current user id and reports that key as the only one
     * affected; the data is logged first.
     */
    private DataSourceUpdateResult updateLocal(Integer dataSourceId, Integer primaryKey, Map<String, String>
            data) throws Exception {
        Log.i(TAG, "Update local DS " + dataSourceId + "\n" + data.toString());
        Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
        localDataSourceHelper.update(dataSourceId, id, primaryKey, data);

        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        result.setAffectedPrimaryKeys(Arrays.asList(String.valueOf(primaryKey)));
        return result;
    }

    /**
     * Updates every row that matches the query's where items and parent item, with paging opened
     * up to Integer.MAX_VALUE so no match is cut off. All keys are collected before the first
     * update so the selection cannot shift while rows change.
     */
    private DataSourceUpdateResult updateLocal(UpdateDataQuery query,
                                               Map<String, String> data) throws SQLException {
        Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
        SelectDataQuery selectDataQuery = new SelectDataQuery();
        selectDataQuery.setWhereItems(query.getWhereItems());
        selectDataQuery.setDataSourceId(query.getDataSourceId());
        selectDataQuery.setPageSize(Integer.MAX_VALUE);
        selectDataQuery.setStart(0);
        selectDataQuery.setParentDataSourceItem(query.getParentDataSourceItem());
        // select objects to update
        DataSourceSelectResult itemsToRemove = selectLocal(selectDataQuery);
        List<Integer> primaryKeysToUpdate = new ArrayList<>();
        for (DatasourceItem datasourceItem : itemsToRemove.getItems()) {
            final Integer primaryKey = Integer.valueOf(datasourceItem.getPrimaryKey());
            primaryKeysToUpdate.add(primaryKey);
        }
        List<String> affectedPrimaryKeys = new ArrayList<>();
        for (Integer updatePk : primaryKeysToUpdate) {
            // Rows are updated under the query's data source id with the data argument, not the
            // query's own new values.
            localDataSourceHelper.update(query.getDataSourceId(), id, updatePk, data);
            affectedPrimaryKeys.add(String.valueOf(updatePk));
        }

        DataSourceUpdateResult result = new DataSourceUpdateResult();
        result.setSuccess(true);
        result.setAffectedPrimaryKeys(affectedPrimaryKeys);
        return result;
    }

    private DataSourceAddResult addLocal(AddDataQuery query) throws SQLException {
        return addLocal(query.getDataSourceId(), query.getValues());
    }

    /**
     * Inserts the values under the current user id; the key returned by the helper becomes the
     * result's primary key.
     */
    private DataSourceAddResult addLocal(int dataSourceId, Map<String, String> values) throws SQLException {
        Log.i(TAG, "Add to local DS " + dataSourceId + "\n" + values.toString());
        Integer id = SnappiiApplication.getInstance().getUserInfo().getId();
        Integer add = localDataSourceHelper.add(dataSourceId, id, values);
        DataSourceAddResult result = new DataSourceAddResult();
        result.setSnappiiPrimaryKey(add.toString());
        result.setSuccess(true);
        return result;
    }

    /**
     * Removes the rows that selectLocal returns for the query, so the query's filters and paging
     * decide which rows go.
     */
    private DataSourceRemoveResult removeLocal(SelectDataQuery query) throws SQLException {
        // select objects to delete
        DataSourceSelectResult itemsToRemove = selectLocal(query);
        List<Integer> primaryKeysToRemove = new ArrayList<>();
        for (DatasourceItem datasourceItem : itemsToRemove.getItems()) {
            final Integer primaryKey = Integer.valueOf(datasourceItem.getPrimaryKey());
            primaryKeysToRemove.add(primaryKey);
        }
        return removeLocal(query.getDataSourceId(), primaryKeysToRemove);
    }

    /**
     * The affected keys echo the requested list, whatever the helper actually deleted; an empty
     * list still goes to the helper.
     */
    private DataSourceRemoveResult removeLocal(int dataSourceId, List<Integer> primaryKeysToRemove) throws SQLException {
        localDataSourceHelper.remove(dataSourceId, primaryKeysToRemove);
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.setSuccess(true);
        List<String> affectedPrimaryKeys = new ArrayList<>();
        for (Integer primaryKey : primaryKeysToRemove) {
            affectedPrimaryKeys.add(String.valueOf(primaryKey));
        }
        result.setAffectedPrimaryKeys(affectedPrimaryKeys);
        return result;
    }

    /**
     * A key of "12" deletes row 12; a key such as "abc" is only logged. Either way the result
     * reports success with the key listed, while an SQLException from the helper propagates.
     */
    private DataSourceRemoveResult removeLocal(int dataSourceId, String key) throws SQLException {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        result.setAffectedPrimaryKeys(Collections.singletonList(key));
        result.setSuccess(true);

        try {
            int keyInt = Integer.valueOf(key);
            localDataSourceHelper.remove(dataSourceId, Integer.valueOf(keyInt));
        } catch (NumberFormatException e) {
            Log.e(TAG, "Unable to delete local record with ID = " + key + " from DS " + dataSourceId + ". Key is not Integer");
        }

        return result;
    }

    /**
     * Converts a record into a DatasourceItem. Fields declared by the data source but absent from
     * the record are first added as empty strings, so every schema field gets a value. These
     * writes go into the record's own map.
     */
    private DatasourceItem getDatasourceItem(DataSource dataSource, DataSourceRecord localRecord,
                                             Aggregates aggregates) {
        DatasourceItem datasourceItem = new DatasourceItem();

        Map<String, String> dataMap = localRecord.getDataMap();
        for (DataField dataField : dataSource.getFields()) {
            if (!dataMap.containsKey(dataField.getId())) {
                dataMap.put(dataField.getId(), "");
            }
        }
        for (Map.Entry<String, String> entry : dataMap.entrySet()) {
            // Null values are skipped; each remaining entry is filled both as a plain value and,
            // when aggregates are configured, as an aggregate value.
            if (entry.getValue() != null) {
                DataSourceUtils.fillDataSourceItem(dataSource, datasourceItem, entry.getKey(), entry.getValue());
                //in case of aggregates, filling data source item with calculated aggregates
                DataSourceUtils.fillAggregateDataSourceItem(dataSource, datasourceItem, aggregates, entry.getKey(), entry.getValue());
            }
        }
        // System fields come from the record itself; for group or aggregate result records these
        // are the defaults of a fresh LocalDataSourceRecord.
        datasourceItem.setDataSourceId(localRecord.getDataSourceId());
        datasourceItem.setSnappiiUserId(String.valueOf(localRecord.getSnappiiUserId()));
        datasourceItem.setSnappiiLastUpdate(localRecord.getSnappiiLastUpdate());
        datasourceItem.setSnappiiPrimaryKey(String.valueOf(localRecord.getSnappiiPrimaryKey()));
        return datasourceItem;
    }

}

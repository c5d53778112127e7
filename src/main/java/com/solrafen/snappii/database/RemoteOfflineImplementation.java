/*
 * Serves data-source operations while offline by working only on the local database mirror reached
 * through LocalImplementation. Each write runs locally first, is then stored as a pending query
 * record together with its local result, and then clears cached selects for its data source id;
 * most write paths flag the returned result as coming from cached data. Selects are answered from
 * the in-memory cache when present and otherwise from the mirror. Packed requests run against the
 * mirror, and their write commands are queued the same way.
 */
package com.solrafen.snappii.database;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

class RemoteOfflineImplementation implements Implementation {
    private static final String TAG = RemoteOfflineImplementation.class.getSimpleName();

    /**
     * Shared in-memory select cache, read before the mirror and cleared per data source after
     * every write.
     */
    private DataSourceCache cache;

    /**
     * For interaction with the local implementation
     */
    private LocalImplementation cachedImplementation;

    /**
     * 
     * @param cachedImplementation the local sqlite db implementation. (for offline datasource use local implementation)
     */
    RemoteOfflineImplementation(LocalImplementation cachedImplementation, DataSourceCache cache) {
        this.cachedImplementation = cachedImplementation;
        this.cache = cache;
    }

    /**
     * A new helper is fetched on each call and closed in finally, even when the insert fails.
     */
    private void addPendingQuery(DataQueryBase query, DataSourceOperationResult shadowResult) {
        final PendingQueryHelper helper = PendingQueryHelper.getHelper(SnappiiApplication.getContext());
        try {
            helper.add(new PendingQueryRecord(query, shadowResult));
        } catch (SQLException e) {
            // A failed insert is only logged, so the local change stands without a pending record
            // and the caller is not told.
            Log.e(TAG, "on add pending query", e);
        } finally {
            helper.close();
        }
    }

    @Override
    public DataSourceAddResult add(final int dataSourceId, final Map<String, String> values) throws IOException {
        return add(AddDataQuery.create(dataSourceId, values));
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        Log.i(TAG, "Add to cached offline local DS " + query.getDataSourceId() + "\n" + query.getValues().toString());
        // The local result, not a server reply, is both stored in the pending record and returned.
        DataSourceAddResult shadowResult = cachedImplementation.add(query);
        addPendingQuery(query, shadowResult);
        // Marks the result as coming from the local copy rather than the server.
        shadowResult.setOnCachedData(true);
        cache.removeByDataSourceId(query.getDataSourceId());
        return shadowResult;
    }

    @Override
    public void add(final int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
        // Runs the blocking add off the calling thread. The handler is called on that background
        // thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    final DataSourceAddResult result = add(dataSourceId, values);
                    handler.onSuccess(result);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.onError(e);
                }
                return null;
            }

        }.execute(); 
    }

    @Override
    public DataSourceRemoveResult remove(int dataSourceId, String key) throws IOException {
        DataSourceRemoveResult shadowResult = cachedImplementation.remove(dataSourceId, key);
        // The key is wrapped in a fresh RemoveDataQuery so the pending record has the same shape
        // as a removal built by a caller.
        addPendingQuery(RemoveDataQuery.create(dataSourceId, key), shadowResult);
        shadowResult.setOnCachedData(true);
        cache.removeByDataSourceId(dataSourceId);
        return shadowResult;
    }

    @Override
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        // Unlike the other writes, this path leaves the result unflagged.
        DataSourceRemoveResult removeResult = cachedImplementation.remove(query, handler);
        addPendingQuery(query, removeResult);
        cache.removeByDataSourceId(query.getDataSourceId());
        return removeResult;
    }

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        final DataSourceRemoveResult shadowResult = cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        // The queued query is rebuilt from the same three arguments used for the local removal.
        addPendingQuery(RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue), shadowResult);
        shadowResult.setOnCachedData(true);
        cache.removeByDataSourceId(childDataSourceId);
        return shadowResult;
    }

    @Override
    public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        // A cache hit skips the mirror entirely; both paths then go through the empty check below.
        DataSourceSelectResult result = cache.get(query);
        if(result == null) {
            try {
                result = cachedImplementation.selectSync(query);
            } catch (Exception e) {
                handler.onError(e);
                // Returns so the handler is not also called with a result.
                return;
            }
        }
        // here we don't know what is result - single raw value or some list
        if(result.getItems() == null || result.getItems().isEmpty()) {
            // An empty result, e.g. a filter matching zero local rows, is reported as an error
            // rather than as an empty success.
            handler.onError(new Exception("cannot load from cached copy"));
            return;
        }
        result.setOnCachedData(true);
        handler.onSuccess(result);
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        // Unlike select, an empty result is returned as is, with no error.
        DataSourceSelectResult result = cache.get(query);
        if (result == null) {
            result = cachedImplementation.selectSync(query);
        }
        result.setOnCachedData(true);
        return result;
    }

    @Override
    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
        final DataSourceUpdateResult shadowResult = cachedImplementation.update(dataSourceId, primaryKey, data);
        // The pending record is built from the same three arguments after the local update has
        // run.
        addPendingQuery(UpdateDataQuery.create(dataSourceId, primaryKey, data), shadowResult);
        shadowResult.setOnCachedData(true);
        cache.removeByDataSourceId(dataSourceId);
        return shadowResult;
    }

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult shadowResult = cachedImplementation.update(query);
        addPendingQuery(query, shadowResult);
        shadowResult.setOnCachedData(true);
        cache.removeByDataSourceId(query.getDataSourceId());
        return shadowResult;
    }

    @Override
    public void packedRequest(final Map<String, DataQueryBase> queriesMap, final AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        // Runs every command against the mirror; the callback below rewrites the results map in
        // place before handing it on.
        cachedImplementation.packedRequest(queriesMap, new AsyncHandler<DataSourcePackedRequestResult>(){

            @Override
            public void onSuccess(DataSourcePackedRequestResult result) {
                // queue pending adds, updates & removes; serve selects from cache when possible
                final Map<String, DataSourceOperationResult> resultsMap = result.getResultsMap();
                for (Map.Entry<String, DataSourceOperationResult> entry : resultsMap.entrySet()) {
                    final String commandId = entry.getKey();
                    // A result id with no matching query gives null, which matches neither branch,
                    // so that result is only flagged.
                    final DataQueryBase query = queriesMap.get(commandId);
                    DataSourceOperationResult shadowResult = entry.getValue();
                    if (query instanceof RemoveDataQuery || query instanceof UpdateDataQuery || query instanceof AddDataQuery) {
                        // Each write is queued separately with its own local result, in the map's
                        // iteration order.
                        addPendingQuery(query, shadowResult);
                        cache.removeByDataSourceId(query.getDataSourceId());
                    } else if (query instanceof SelectDataQuery) {
                        final SelectDataQuery selectDataQuery = (SelectDataQuery) query;
                        final DataSourceSelectResult selectResult = cache.get(selectDataQuery);
                        if (selectResult != null) {
                            // A cached select result replaces the mirror's answer in the map, so
                            // the caller sees what a single select would return from the cache.
                            shadowResult = selectResult;
                            entry.setValue(selectResult);
                        }
                    }
                    // The flag is set on whichever result ends up in the map, including a cached
                    // one.
                    shadowResult.setOnCachedData(true);
                }
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }});        
    }

    @Override
    public void clearCache() {
        // Clears the mirror through clearAll; the in-memory select cache is left as is.
        cachedImplementation.clearAll();        
    }
}

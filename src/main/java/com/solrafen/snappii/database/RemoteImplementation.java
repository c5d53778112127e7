/*
 * Serves data-source operations by talking to the server through a requestor and keeping two local
 * copies in step: an in-memory result cache keyed by query and a local database mirror reached
 * through LocalImplementation. Every write goes to the server first, then drops all cached selects
 * for that data source id, then replays the change on the mirror, so a server failure leaves both
 * copies untouched. Selects may be answered from the cache, and fresh non-aggregate server results
 * are written to the cache, the mirror and the per-source row totals. Async variants either run
 * the blocking call on an AsyncTask or hand a wrapping handler to the requestor.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

class RemoteImplementation implements Implementation {
    private static final String TAG = RemoteImplementation.class.getSimpleName();

    /**
     * Results of earlier selects, invalidated per data source id on every write so that a later
     * select for that source misses and goes to the server.
     */
    private final DataSourceCache cache;
    /**
     * Total row counts per data source id, refreshed only by successful non-aggregate async
     * selects.
     */
    private final DataSourceRowCountStorage totalRowsStorage;

    /**
     * For interaction with the local implementation
     */
    private LocalImplementation cachedImplementation;

    /**
     * Server communications
     */
    private NewSnappiiRequestor requestor;

    /**
     * 
     * @param cachedImplementation the local sqlite db implementation that mirrors the remote data
     */
    RemoteImplementation(LocalImplementation cachedImplementation, DataSourceCache cache, DataSourceRowCountStorage totalRowsStorage) {
        this.cache = cache;
        this.totalRowsStorage = totalRowsStorage;
        
        Context context = SnappiiApplication.getContext();
        this.requestor = new NewSnappiiRequestor(context);
        this.cachedImplementation = cachedImplementation;
    }

    @Override
    public DataSourceAddResult add(final int dataSourceId, final Map<String, String> values) throws IOException {
        final AddDataQuery query = AddDataQuery.create(dataSourceId, values);
        return add(query);
    }

    @Override
    public DataSourceAddResult add(AddDataQuery query) throws IOException {
        // Blocking server call; an IOException here propagates before the cache or mirror is
        // touched.
        DataSourceAddResult result = requestor.dataSourceAdd(query
        );
        cache.removeByDataSourceId(query.getDataSourceId());
        // also add to local
        try {
            // The server assigns the primary key, and it must parse as an int to be mirrored. A
            // non-numeric key throws NumberFormatException, which the general catch below only
            // logs, so the server result is still returned while the mirror lacks the row.
            int pkInt = Integer.parseInt(result.getSnappiiPrimaryKey());
            cachedImplementation.updateOrCreateLocal(query.getDataSourceId(), pkInt, query.getValues());
        } catch (SQLException e) {
            // A database error on the mirror reaches the caller as IOException even though the
            // server add has already succeeded.
            throw new IOException(e);
        } catch (Exception ex) {
            Log.d(TAG, ex.getMessage(), ex);
        }

        return result;
    }

	@Override
	public void add(final int dataSourceId, final Map<String, String> values, final AsyncHandler<DataSourceAddResult> handler) {
		// Runs the blocking add off the calling thread. The handler is called on that background
		// thread, with onError on IOException.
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
        // A null key throws NullPointerException here, before any request is sent.
        RemoveDataQuery query = RemoveDataQuery.create(dataSourceId, key.toString());
        DataSourceRemoveResult result = requestor.dataSourceRemove(query, null);
        cache.removeByDataSourceId(dataSourceId);
        // and remove from local
        try {
            // Mirror failures are only logged, because the server removal has already happened and
            // its result is returned.
            cachedImplementation.remove(dataSourceId, key);
        } catch (IOException e) {
            Log.e(TAG, "on remove from shadow", e);
        }
        return result;
    }

	@Override
	public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
	    // Default that is returned if the requestor throws while a handler is present; the error
	    // then reaches the caller only through handler.onError.
	    DataSourceRemoveResult result = new DataSourceRemoveResult();
        try {
            // Any exception from here on, including one from the cache or mirror steps, skips the
            // remaining steps.
            result = requestor.dataSourceRemove(query, handler);
            cache.removeByDataSourceId(query.getDataSourceId());
            // and remove from local
            cachedImplementation.remove(query, null);
        } catch (Exception ex) {
            if (handler != null) {
            handler.onError(ex);
            } else {
                // Without a handler, a failure is reported by returning success=false instead of
                // throwing.
                result = new DataSourceRemoveResult();
                result.setSuccess(false);
            }
        }
        return result;
	}

    @Override
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws IOException {
        // Targets every child row whose childIdField equals parentIdFieldValue, e.g. all rows with
        // parentId "42".
        final RemoveDataQuery removeDataQuery = RemoveDataQuery.createForChildren(childDataSourceId, childIdField, parentIdFieldValue);
        final DataSourceRemoveResult result = requestor.dataSourceRemove(removeDataQuery, null);
        cache.removeByDataSourceId(childDataSourceId);
        // Unlike remove, nothing catches a mirror failure here, so it reaches the caller after the
        // server removal has already succeeded.
        cachedImplementation.removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        return result;
    }

	@Override
	public void select(final SelectDataQuery query, final AsyncHandler<DataSourceSelectResult> handler) {
        // query can have "selectFromCache" field. if true, try to get simple Select query result from cache.
        // if we don't have a result - send request to server
        boolean fromCache = false;
        // On a cache hit the handler is called synchronously on the caller's thread and no request
        // is made.
        if (query.isAllowSelectFromCache()) {
            DataSourceSelectResult cachedResult = cache.get(query);
            if (cachedResult != null) {
                fromCache = true;
                handler.onSuccess(cachedResult);
            }
        }
        if (!fromCache) {
            final boolean finalFromCache = fromCache;
            BaseAsyncHandler<DataSourceSelectResult> baseAsyncHandler = new BaseAsyncHandler<DataSourceSelectResult>(handler) {

                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    // Failed results are still passed to the handler but are never cached or
                    // mirrored.
                    if (result.isSuccess()) {
                        cache.put(query, result);
                        // do not put aggregated queries into local
                        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
                            // Aggregate results are kept only in the in-memory cache, never in the
                            // mirror.
                            putToShadowCopy(result);
                            // Totals are stored per data source id, so the latest non-aggregate
                            // select for a source overwrites the previous total whatever filter it
                            // used.
                            totalRowsStorage.datasourceTotalCount().put(query.getDataSourceId(), result.getTotal());
                        }
                    }
                    if (!finalFromCache) { // don't call handler if success result is from cache
                        super.onSuccess(result);
                    }
                }
            };

            try {
                // An exception while sending is printed and passed to the handler as an error.
                requestor.dataSourceSelect(query, baseAsyncHandler);
            } catch (Exception e) {
                e.printStackTrace();
                handler.onError(e);
            }
        }
		
	}

    /**
     * Copies result rows into the local mirror; called only for non-aggregate results.
     */
    private void putToShadowCopy(DataSourceSelectResult result) {
        cachedImplementation.putToShadowCopy(result);
    }

    @Override
    public DataSourceSelectResult selectSync(SelectDataQuery query) throws IOException {
        DataSourceSelectResult result;
        // Blocking server call with no handler; its returned result is used directly.
        result = requestor.dataSourceSelect(query, null);
        // Only a successful result is cached. Unlike select, the result is mirrored without
        // checking isSuccess, and the row total is not updated.
        if (result.isSuccess()) {
            cache.put(query, result);
        }
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            putToShadowCopy(result);
        }
        return result;
    }

	@Override
	public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data) throws IOException {
		UpdateDataQuery query = UpdateDataQuery.create(dataSourceId, primaryKey, data);
        return update(query);
	}

    @Override
    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        // Same order as add: server first, then cache invalidation, then the mirror, where an
        // IOException is only logged.
        DataSourceUpdateResult result = requestor.dataSourceUpdate(query);
        cache.removeByDataSourceId(query.getDataSourceId());
        try {
            // and update local
            cachedImplementation.update(query);
        } catch (IOException e) {
            Log.e(TAG, "on update shadow", e);
        }
        return result;
    }

	@Override
	public void packedRequest(Map<String, DataQueryBase> queriesMap, final AsyncHandler<DataSourcePackedRequestResult> handler) {
		BaseAsyncHandler<DataSourcePackedRequestResult> baseAsyncHandler = new BaseAsyncHandler<DataSourcePackedRequestResult>(handler) {
			
			@Override
			public void onSuccess(DataSourcePackedRequestResult result) {
				// Forwards straight to the caller's handler, so nothing from a packed request is
				// cached or mirrored and no cache entry is invalidated, even when the pack
				// contains writes.
				handler.onSuccess(result);
			}
			
		};
		try {
            requestor.dataSourcePackedRequest(queriesMap, baseAsyncHandler);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage(), e);
            handler.onError(e);
        }		
	}

    @Override
    public void clearCache() {
        // Clears only the in-memory results; the mirror and the row totals are kept.
        cache.clear();
    }
}

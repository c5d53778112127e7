/*
 * Acts as a single shared entry point for data-source reads and writes, routing each call to one
 * of several Implementation objects. The choice depends on the data source's configuration (remote
 * or local, DynamoDB geotracking type) and on whether the device is connected and the query may
 * run against pending or cached data. The remote and offline-remote implementations share one TTL
 * cache and one shadow local store. Successful add, remove and update calls that go through the
 * routing methods then notify the listeners registered for that data source id. Packed requests
 * are split by implementation, and their results are merged as each part finishes.
 */
package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.LocalDataSourceHelper;
import com.solrafen.snappii.database.orm.ShadowDataSourceHelper;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.PackedDataQuery;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceManager implements DataSourceRowCountStorage {
    private static final String TAG = DataSourceManager.class.getSimpleName();

    /**
     * Not read anywhere in this class; caching is set up unconditionally in the constructor.
     */
    private static final boolean USE_CACHE = true;
    /**
     * Evaluates to 60000 and is passed straight to the TTL cache as its lifetime.
     */
    private static final long CACHE_TTL = 60 * 1000;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    private static volatile DataSourceManager instance;
    /**
     * Maps a data source id to its listeners in insertion order; every access below synchronizes
     * on this object.
     */
    private final Multimap<Integer, DataSourceInvalidateListener> dataSourceInvalidateListeners = LinkedListMultimap.create();
    private DataSourceCache cache;
    private LocalImplementation localImplementation;
    /**
     * A second LocalImplementation backed by the shadow database helper rather than the main local
     * one; both remote implementations read and write through it.
     */
    private LocalImplementation shadowImplementation;
    private RemoteOfflineImplementation remoteOfflineImplementation;
    private DynamoDbImplementation dynamoDbImplementation;
    private RemoteImplementation remoteImplementation;
    /**
     * Row totals keyed by data source id, filled by implementations that receive this manager as
     * their row-count storage.
     */
    private SparseIntArray datasourceTotalCount;

    /**
     * Order matters: the cache and shadowImplementation must exist before the remote and offline
     * implementations, because their constructors take both.
     */
    private DataSourceManager() {
        final Context context = SnappiiApplication.getContext();
        cache = new DataSourceCacheWithTTL(CACHE_TTL);
        localImplementation = new LocalImplementation(this);
        localImplementation.setLocalDataSourceHelper(LocalDataSourceHelper.getHelper(context));
        shadowImplementation = new LocalImplementation(this);
        shadowImplementation.setLocalDataSourceHelper(ShadowDataSourceHelper.getHelper(context));
        remoteOfflineImplementation = new RemoteOfflineImplementation(shadowImplementation, cache);
        dynamoDbImplementation = new DynamoDbImplementation();
        remoteImplementation = new RemoteImplementation(shadowImplementation, cache, this);
        datasourceTotalCount = new SparseIntArray();
    }

    @Override
    public SparseIntArray datasourceTotalCount() {
        return datasourceTotalCount;
    }

    /**
     * Lazy double-checked singleton; the inner null check stops two threads that both saw null
     * from building two managers.
     */
    public static DataSourceManager getInstance() {
        if (instance == null) {
            synchronized (DataSourceManager.class) {
                if (instance == null) {
                    instance = new DataSourceManager();
                }
            }
        }
        return instance;
    }

    public int getDatasourceTotalCount(int datasourceId) {
        // Unknown ids yield 0 rather than throwing.
        return datasourceTotalCount.get(datasourceId, 0);
    }

    public DataSourceAddResult add(int dataSourceId, Map<String, String> values) throws Exception {
        // Passing true lets an offline remote source fall back to the offline implementation
        // instead of failing.
        DataSourceAddResult result = getImplementation(dataSourceId, true).add(dataSourceId, values);
        if (result.isSuccess()) {
            // Listeners receive a one-element list holding the key the implementation assigned to
            // the new record.
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Arrays.asList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    public DataSourceAddResult add(AddDataQuery query) throws Exception {
        int dataSourceId = query.getDataSourceId();
        DataSourceAddResult result = getImplementation(dataSourceId, query.isCanBePerformedOnCachedData()).add(query);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, Arrays.asList(result.getSnappiiPrimaryKey()));
        }
        return result;
    }

    /**
     * Throws IllegalArgumentException for an unknown id. For a remote, non-DynamoDB source, the
     * online implementation is used when connected or when pending work is not allowed; otherwise
     * the offline one is used. Example: disconnected, pendingIsAllowed true gives
     * remoteOfflineImplementation, but with pendingIsAllowed false it gives remoteImplementation.
     */
    private Implementation getImplementation(int datasourceId, boolean pendingIsAllowed) throws Exception {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(datasourceId);
        if (dataSource == null) {
            throw new IllegalArgumentException("Datasource with id = " + datasourceId + " not found");
        }
        // DynamoDB geotracking sources ignore connectivity entirely, and non-remote sources always
        // go local.
        Implementation result = dataSource.isRemote() ? (dataSource.getType() == DataSource.Type.GEOTRACKING_DYNAMO_DB
                ? dynamoDbImplementation
                : (Utils.isConnected() || !pendingIsAllowed) ? remoteImplementation : remoteOfflineImplementation)
                : localImplementation;
        return result;
    }

    /**
     * Chooses by an explicit type instead of by configuration: GLOBAL and RUNTIME map to the
     * online remote implementation whatever the connectivity, and unlisted types map to null.
     */
    private Implementation getImplementationForType(DataSourceType type) {
        Implementation remoteImplementation;
        switch (type) {
            case GLOBAL:
            case RUNTIME:
                remoteImplementation = this.remoteImplementation;
                break;
            case LOCAL:
                remoteImplementation = localImplementation;
                break;
            case SHADOW:
                remoteImplementation = shadowImplementation;
                break;
            default:
                remoteImplementation = null;
                break;
        }
        return remoteImplementation;
    }

    /**
     * Routes by connectivity alone, without the DynamoDB branch or the unknown-id check of the
     * two-argument overload; only the handler-based add uses it.
     */
    private Implementation getImplementation(int datasourceId) {
        DataSource dataSource =  SnappiiApplication.getConfig().getDataSourceById(datasourceId);

        return dataSource.isRemote() ?
                (Utils.isConnected() ? remoteImplementation : remoteOfflineImplementation) :
                localImplementation;
    }

    public void select(SelectDataQuery query, DataSourceType forcedType, AsyncHandler<DataSourceSelectResult> handler) {
        getImplementationForType(forcedType).select(query, handler);
    }

    public void syncDatasourceWithListeners(int dataSourceId) {
        // Fires RECORD_ADDED with an empty key list, telling listeners the source changed without
        // naming rows.
        notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_ADDED, new ArrayList<String>());
    }

    public DataSourceRemoveResult remove(int dataSourceId, String key) throws Exception {
        DataSourceRemoveResult result = getImplementation(dataSourceId, true).remove(dataSourceId, key);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, Arrays.asList(key));
        }
        return result;
    }

    /**
     * Any routing or implementation exception is logged and turned into a failed result, so
     * callers never see it thrown; listeners get the keys the implementation reports as affected.
     */
    public DataSourceRemoveResult remove(RemoveDataQuery query, AsyncHandler<DataSourceRemoveResult> handler) {
        DataSourceRemoveResult result;
        try {
            result = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).remove(query, handler);
            if (result.isSuccess()) {
                notifyListeners(query.getDataSourceId(), DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result = new DataSourceRemoveResult();
            result.setSuccess(false);
        }
        return result;
    }

    public void add(int dataSourceId, Map<String, String> values, AsyncHandler<DataSourceAddResult> handler) {
        getImplementation(dataSourceId).add(dataSourceId, values, handler);
    }

    /**
     * Deletes the child rows whose childIdField equals the parent value and notifies listeners
     * with every affected key.
     */
    public DataSourceRemoveResult removeAll(int childDataSourceId, String childIdField, String parentIdFieldValue) throws Exception {
        DataSourceRemoveResult result = getImplementation(childDataSourceId, true).removeAll(childDataSourceId, childIdField, parentIdFieldValue);
        if (result.isSuccess()) {
            notifyListeners(childDataSourceId, DataSourceInvalidateListener.Reason.RECORD_DELETED, result.getAffectedPrimaryKeys());
        }
        return result;
    }

    public void select(SelectDataQuery selectQuery, AsyncHandler<DataSourceSelectResult> handler) {
        try {
            // Routing errors, such as an unknown data source id, are logged and delivered through
            // handler.onError instead of being thrown.
            getImplementation(selectQuery.getDataSourceId(), selectQuery.isCanBePerformedOnCachedData()).select(selectQuery, handler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            handler.onError(e);
        }
    }

    public DataSourceSelectResult selectSync(SelectDataQuery selectQuery) throws Exception {
        return getImplementation(selectQuery.getDataSourceId(), selectQuery.isCanBePerformedOnCachedData()).selectSync(selectQuery);
    }

    public DataSourceUpdateResult update(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult updateResult;
        try {
            // Exceptions are logged and converted into a result with success set to false.
            updateResult = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData()).update(query);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            updateResult = new DataSourceUpdateResult();
            updateResult.setSuccess(false);
        }
        return updateResult;
    }

    @Deprecated
    public DataSourceSelectResult selectSync(SelectDataQuery selectQuery, DataSourceType forcedType) throws Exception {
        return getImplementationForType(forcedType).selectSync(selectQuery);
    }

    @Deprecated
    public DataSourceRemoveResult remove(final int dataSourceId, final String key, DataSourceType forcedType) throws Exception {
        final DataSourceRemoveResult result = getImplementationForType(forcedType).remove(dataSourceId, key);
        return result;
    }

    public DataSourceUpdateResult update(Integer dataSourceId, String primaryKey, Map<String, String> data)
            throws Exception {
        DataSourceUpdateResult result = getImplementation(dataSourceId, true).update(dataSourceId, primaryKey, data);
        if (result.isSuccess()) {
            notifyListeners(dataSourceId, DataSourceInvalidateListener.Reason.RECORD_UPDATED, Arrays.asList(primaryKey));
        }

        return result;
    }

    public void packedRequest(PackedDataQuery packedQuery, final AsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        // Groups the pack's command ids by the implementation that will run them, so each
        // implementation gets one batched call.
        final Map<Implementation, Map<String, DataQueryBase>> queriesToImplementationMap = getPackedImplementationMap(packedQuery);
        final DataSourcePackedRequestResult packedRequestResult = new DataSourcePackedRequestResult();

        for (final Implementation implementation : queriesToImplementationMap.keySet()) {
            implementation.packedRequest(queriesToImplementationMap.get(implementation), new AsyncHandler<DataSourcePackedRequestResult>() {
                @Override
                public void onSuccess(DataSourcePackedRequestResult result) {
                    // Callbacks from different implementations may arrive on different threads, so
                    // merging into the shared result is locked.
                    synchronized (packedRequestResult) {
                        for (String commandId : result.getResultsMap().keySet()) {
                            packedRequestResult.setResultFor(commandId, (DataSourceOperationResult) result.getResultsMap().get(commandId));
                        }
                    }

                    // The map doubles as the set of implementations still pending: each success
                    // removes its own entry, and only the last one to finish reports the merged
                    // result. If any implementation fails, its entry stays, so onSuccess is never
                    // reached and only onError is called.
                    synchronized (queriesToImplementationMap) {
                        queriesToImplementationMap.remove(implementation);
                        if (queriesToImplementationMap.isEmpty())
                            handler.onSuccess(packedRequestResult);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        }
    }

    private Map<Implementation, Map<String, DataQueryBase>> getPackedImplementationMap(PackedDataQuery packedQuery) {
        Map<Implementation, Map<String, DataQueryBase>> queriesToImplementationMap = new HashMap<Implementation, Map<String, DataQueryBase>>();
        Map<String, DataQueryBase> dataQueryBaseMap = packedQuery.getQueries();
        for (String commandId : dataQueryBaseMap.keySet()) {
            DataQueryBase query = dataQueryBaseMap.get(commandId);
            // A query whose data source cannot be resolved is logged and left out, so the merged
            // result holds no entry for its command id.
            try {
                Implementation impl = getImplementation(query.getDataSourceId(), query.isCanBePerformedOnCachedData());
                if (!queriesToImplementationMap.containsKey(impl)) {
                    queriesToImplementationMap.put(impl, new HashMap<String, DataQueryBase>());
                }
                queriesToImplementationMap.get(impl).put(commandId, query);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return queriesToImplementationMap;
    }

    public void clearCache() {
        localImplementation.clearCache();
        remoteImplementation.clearCache();
        remoteOfflineImplementation.clearCache();
    }

    /**
     * With no ids, the listener is attached to every data source currently in the config. Null ids
     * are skipped, and containsEntry stops the same listener from being added twice for one id.
     */
    public void registerInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            if (dataSourceIds.length == 0) {
                for (DataSource dataSource : SnappiiApplication.getConfig().getDataSources()) {
                    if (!dataSourceInvalidateListeners.containsEntry(dataSource.getId(), listener)) {
                        dataSourceInvalidateListeners.put(dataSource.getId(), listener);
                    }
                }
            } else {
                for (Integer dataSourceId : dataSourceIds) {
                    if (dataSourceId != null && !dataSourceInvalidateListeners.containsEntry(dataSourceId, listener)) {
                        dataSourceInvalidateListeners.put(dataSourceId, listener);
                    }
                }
            }
        }
    }

    public void unregisterInvalidateListener(DataSourceInvalidateListener listener, Integer... dataSourceIds) {
        synchronized (dataSourceInvalidateListeners) {
            // With no ids and a loaded config, the listener is removed from every id. The values()
            // view removes one occurrence per call, so the loop repeats until none remain. With no
            // ids and no config, nothing is removed.
            if (dataSourceIds.length == 0 && SnappiiApplication.getConfig() != null) {
                Collection<DataSourceInvalidateListener> values = dataSourceInvalidateListeners.values();
                while (values.remove(listener)) {
                }
            } else {
                for (Integer dataSourceId : dataSourceIds) {
                    if (dataSourceId != null) {
                        dataSourceInvalidateListeners.remove(dataSourceId, listener);
                    }
                }
            }
        }
    }

    DataSourceCache getCache() {
        return cache;
    }

    /**
     * Listeners run synchronously on the caller's thread while the listener lock is held.
     */
    void notifyListeners(int invalidatedDataSourceId, DataSourceInvalidateListener.Reason reason, List<String> primaryKeys) {
        synchronized (dataSourceInvalidateListeners) {
            Collection<DataSourceInvalidateListener> listeners = dataSourceInvalidateListeners.get(invalidatedDataSourceId);
            if (listeners != null) {
                for (DataSourceInvalidateListener listener : listeners) {
                    listener.onDataSourceInvalidated(invalidatedDataSourceId, reason, primaryKeys);
                }
            }
        }
    }

    void putToShadowCopy(DataSourceSelectResult result) {
        shadowImplementation.putToShadowCopy(result);
    }
}

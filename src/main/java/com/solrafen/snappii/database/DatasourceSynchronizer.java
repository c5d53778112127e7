package com.solrafen.snappii.database;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.orm.PendingQueryRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sends the data source changes made offline (pending queries) to the server, oldest first. A
 * record added offline got a temporary key in the shadow copy; once the server gives it a real
 * key, later queries that name the temporary key are rewritten to the real one.
 */
public class DatasourceSynchronizer {

    private static final String TAG = DatasourceSynchronizer.class.getSimpleName();

    private final Context context;
    private final Config config;

    public DatasourceSynchronizer(Context context, Config config) {
        this.context = context;
        this.config = config;
    }

    public int getCount() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        try {
            return helper.getUnfinished().size();
        } catch (SQLException e) {
            Log.e(TAG, "on count pending queries", e);
            return 0;
        } finally {
            helper.close();
        }
    }

    /**
     * Stops at the first query that does not succeed (the requestor reports a lost connection the
     * same way), so the order of changes is kept and the rest wait for the next sync. Returns true
     * when no pending query is left.
     */
    public boolean startSync() {
        PendingQueryHelper helper = PendingQueryHelper.getHelper(context);
        NewSnappiiRequestor requestor = new NewSnappiiRequestor(context);
        DataSourceManager manager = DataSourceManager.getInstance();
        Map<String, String> primaryKeyMapping = new HashMap<String, String>();
        Set<Integer> changedDataSources = new HashSet<Integer>();
        boolean allFinished = true;
        try {
            List<PendingQueryRecord> records = helper.getUnfinished();
            for (int i = 0; i < records.size(); i++) {
                PendingQueryRecord record = records.get(i);
                DataQueryBase query = record.getQuery();
                if (config.getDataSourceById(query.getDataSourceId()) != null) {
                    DataSourceOperationResult result;
                    try {
                        result = requestor.performQuery(query);
                    } catch (IOException e) {
                        Log.e(TAG, "on send pending query " + record.getId(), e);
                        allFinished = false;
                        break;
                    }
                    if (!result.isSuccess()) {
                        Log.w(TAG, "Pending query " + record.getId() + " failed, kept for the next sync");
                        allFinished = false;
                        break;
                    }
                    if (query instanceof AddDataQuery) {
                        String offlineKey = ((DataSourceAddResult) record.getShadowResult()).getSnappiiPrimaryKey();
                        String serverKey = ((DataSourceAddResult) result).getSnappiiPrimaryKey();
                        primaryKeyMapping.put(offlineKey, serverKey);
                        // later queries are rewritten and stored at once, so a sync that stops
                        // before them still leaves them naming the server key
                        for (PendingQueryRecord laterRecord : records.subList(i + 1, records.size())) {
                            if (laterRecord.getQuery() instanceof DataQueryWithWhere
                                    && substitutePrimaryKeys((DataQueryWithWhere) laterRecord.getQuery(), primaryKeyMapping)) {
                                helper.update(laterRecord);
                            }
                        }
                        try {
                            // the row comes back under its server key with the next select
                            manager.remove(query.getDataSourceId(), offlineKey, DataSourceType.SHADOW);
                        } catch (Exception e) {
                            Log.e(TAG, "on remove offline shadow row", e);
                        }
                    }
                    changedDataSources.add(query.getDataSourceId());
                }
                record.setFinished(true);
                helper.update(record);
            }
        } catch (SQLException e) {
            Log.e(TAG, "on sync pending queries", e);
            allFinished = false;
        } finally {
            helper.close();
        }
        for (Integer dataSourceId : changedDataSources) {
            manager.getCache().removeByDataSourceId(dataSourceId);
            manager.syncDatasourceWithListeners(dataSourceId);
        }
        return allFinished;
    }

    private boolean substitutePrimaryKeys(DataQueryWithWhere query, Map<String, String> primaryKeyMapping) {
        boolean changed = false;
        for (WhereItem item : query.getWhereItems()) {
            if (item.getField() != null && DataSource.PRIMARY_KEY_FIELD_ID.equals(item.getField().getId())) {
                for (Map.Entry<String, String> queryVar : item.getQueryVars().entrySet()) {
                    if (primaryKeyMapping.containsKey(queryVar.getValue())) {
                        queryVar.setValue(primaryKeyMapping.get(queryVar.getValue()));
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }
}

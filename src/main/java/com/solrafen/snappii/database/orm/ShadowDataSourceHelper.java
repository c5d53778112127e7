/*
 * Keeps data source rows held on the device in an SQLite database through ORMLite, serving the
 * add, update, select and remove calls of DataSourceHelperImpl. Rows are ShadowDataSourceRecord
 * objects addressed by data source id plus snappii primary key. Records created here get keys
 * counted downward from the smallest key in use. Callers obtain one shared instance through
 * getHelper and must balance each call with close, because a static usage counter closes the
 * database only when the last user releases it. updateOrCreate wraps its read and write in one
 * transaction through runAtTransation.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class ShadowDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {
    public static final String TAG = ShadowDataSourceHelper.class.getSimpleName();
    private static final String DATABASE_NAME = "ShadowDataSource";
    private static final int DATABASE_VERSION = 3;
    private static ShadowDataSourceHelper helper = null;
    /**
     * Counts getHelper calls not yet matched by close. Both methods change it only while holding
     * the ShadowDataSourceHelper class lock.
     */
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public ShadowDataSourceHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Created lazily by getShadowDataSourceDao and reused for every later query.
     */
    private Dao<ShadowDataSourceRecord, Integer> shadowDataSourceDao;

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ShadowDataSourceRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Any version change drops the table with all stored rows and recreates it empty. Failures
        // are logged and not rethrown.
        try {
            TableUtils.dropTable(connectionSource, ShadowDataSourceRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<ShadowDataSourceRecord, Integer> getShadowDataSourceDao() throws SQLException {
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(ShadowDataSourceRecord.class);
        }
        return shadowDataSourceDao;
    }

    /**
     * Sorts this data source's rows by key ascending and takes the first, so the result is the
     * smallest key in use, or -100 when the data source has no rows.
     */
    private int getMinSnappiiPrimaryKey(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.orderBy(ShadowDataSourceRecord.PRIMARY_KEY_COLUMN, true);
        queryBuilder.where().eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
        queryBuilder.limit(1L);
        ShadowDataSourceRecord maxPrimaryKeyRecord = getShadowDataSourceDao().queryForFirst(queryBuilder.prepare());
        // local records get negative keys, starting below -100
        return  maxPrimaryKeyRecord != null ? maxPrimaryKeyRecord.getSnappiiPrimaryKey() : -100;
    }

    /**
     * Runs the callable on this helper's connection source, so all its database work commits
     * together or is rolled back if it throws.
     */
    private void runAtTransation(Callable transaction) throws SQLException {
        TransactionManager.callInTransaction(getConnectionSource(), transaction);
    }

    /**
     * Inserts a row with the given key and the current time. The record itself derives its numeric
     * id from the data source id and the key. Throws SQLException unless exactly one row was
     * created.
     */
    public Integer add(int dataSourceId, int snappiiPK, int userId, Map<String, String> fieldsMap) throws SQLException {
        ShadowDataSourceRecord shadowDataSourceRecord = new ShadowDataSourceRecord();
        shadowDataSourceRecord.setDataSourceId(dataSourceId);
        shadowDataSourceRecord.setSnappiiUserId(userId);
        shadowDataSourceRecord.setSnappiiPrimaryKey(snappiiPK);
        shadowDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
        shadowDataSourceRecord.setDataMap(fieldsMap);
        if (getShadowDataSourceDao().create(shadowDataSourceRecord) == 1) {
            return shadowDataSourceRecord.getSnappiiPrimaryKey();
        }
        throw new SQLException("Can`t add local record");
    }

    @Override
    public synchronized Integer add(int dataSourceId, int userId, Map<String, String> fieldsMap) throws SQLException  {
        int snappiiPrimaryKey = getMinSnappiiPrimaryKey(dataSourceId) - 1;
        return add(dataSourceId, snappiiPrimaryKey, userId, fieldsMap);
    }

    @Override
    public DataSourceRecord update(int dataSourceId, int userId, int pk, Map<String, String> fieldsMap) throws SQLException {
        ShadowDataSourceRecord recordToUpdate = selectOne(dataSourceId, pk);
        if (recordToUpdate != null) {
            recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
            recordToUpdate.setSnappiiUserId(userId);
            Map<String, String> dataMap = recordToUpdate.getDataMap();
            Map<String, String> updatedDataMap = new HashMap<String, String>(dataMap);

            updatedDataMap.putAll(fieldsMap);
            recordToUpdate.setDataMap(updatedDataMap);
            if (getShadowDataSourceDao().update(recordToUpdate) == 1) {
                return recordToUpdate;
            }
        }
        throw new SQLException("Can`t update local record");
    }

    @Override
    public void updateOrCreate(final int dataSourceId, final int userId, final int pk, final Map<String, String> fieldsMap) throws SQLException {
        Callable transaction = new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                ShadowDataSourceRecord record = selectOne(dataSourceId, pk);
                if (record != null) {
                    record.setSnappiiUserId(userId);
                    record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
                    record.setDataMap(fieldsMap);
                    getShadowDataSourceDao().update(record);
                } else {
                    add(dataSourceId, pk, userId, fieldsMap);
                }
                return null;
            }
        };
        runAtTransation(transaction);
    }

    @Override
    public List<DataSourceRecord> getDataSourceIds() throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.groupBy(ShadowDataSourceRecord.DATASOURE_ID_COLUMN);
        PreparedQuery<ShadowDataSourceRecord> preparedQuery = queryBuilder.prepare();
        List<DataSourceRecord> list = new ArrayList<DataSourceRecord>();

        list.addAll(getShadowDataSourceDao().query(preparedQuery));
        return list;
    }

    @Override
    public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.where().eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
        PreparedQuery<ShadowDataSourceRecord> preparedQuery = queryBuilder.prepare();
        List<DataSourceRecord> list = new ArrayList<DataSourceRecord>();

        list.addAll(getShadowDataSourceDao().query(preparedQuery));
        return list;
    }

    @Override
    public ShadowDataSourceRecord selectOne(int dataSourceId, Integer pk) throws SQLException {
        QueryBuilder<ShadowDataSourceRecord, Integer> queryBuilder = getShadowDataSourceDao().queryBuilder();
        queryBuilder.where().eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId).and().eq(ShadowDataSourceRecord.PRIMARY_KEY_COLUMN, pk);
        PreparedQuery<ShadowDataSourceRecord> preparedQuery = queryBuilder.prepare();
        List<ShadowDataSourceRecord> selectResult = getShadowDataSourceDao().query(preparedQuery);
        if (selectResult.size() == 1) {
            return selectResult.get(0);
        }
        return null;
    }

    @Override
    public void remove(int dataSourceId, Integer pk) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getShadowDataSourceDao().deleteBuilder();
        deleteBuilder.where().eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId).and().eq(ShadowDataSourceRecord.PRIMARY_KEY_COLUMN, pk);
        PreparedDelete<ShadowDataSourceRecord> preparedQuery =  deleteBuilder.prepare();
        getShadowDataSourceDao().delete(preparedQuery);
    }

    @Override
    public void remove(int dataSourceId, List<Integer> pkList) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getShadowDataSourceDao().deleteBuilder();
        if (!pkList.isEmpty()) {
            Where<ShadowDataSourceRecord, Integer> where = deleteBuilder.where();
            // Each eq pushes a clause; or(n) folds the last n clauses into one, and and(2) joins
            // that group with the data source condition. For keys [5, 7] this yields (key=5 OR
            // key=7) AND dataSourceId=id.
            for (Integer pk : pkList) {
                where.eq(ShadowDataSourceRecord.PRIMARY_KEY_COLUMN, pk);
            }
            where.or(pkList.size());
            where.eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
            where.and(2);
            deleteBuilder.setWhere(where);
            PreparedDelete<ShadowDataSourceRecord> preparedQuery =  deleteBuilder.prepare();
            getShadowDataSourceDao().delete(preparedQuery);
        }
    }

    @Override
    public void clear(int dataSourceId) throws SQLException {
        DeleteBuilder<ShadowDataSourceRecord, Integer> deleteBuilder = getShadowDataSourceDao().deleteBuilder();
        deleteBuilder.where().eq(ShadowDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
        PreparedDelete<ShadowDataSourceRecord> preparedQuery =  deleteBuilder.prepare();
        getShadowDataSourceDao().delete(preparedQuery);
    }

    @Override
    public void clearAll() throws SQLException {
        TableUtils.clearTable(connectionSource, ShadowDataSourceRecord.class);
    }

    /**
     * Builds the shared instance from the application context on first use. Each call adds one to
     * the usage count, which close must later subtract.
     */
    public static synchronized ShadowDataSourceHelper getHelper(Context context) {
        if (helper == null) {
            helper = new ShadowDataSourceHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public ConnectionSource getLocalConnectionSource() {
        return helper.getConnectionSource();
    }

    @Override
    public void close() {
        synchronized (ShadowDataSourceHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }
}

/*
 * Keeps data-source rows in a local SQLite database. Each row holds a data source id, the id of
 * the user who last wrote it, a timestamp, and a field map that LocalDataSourceRecord stores as
 * JSON text. Every operation except clearAll is scoped by data source id, and a row within a data
 * source is named by its generated primary key. Writes stamp the current time and the user. update
 * merges new fields over the old ones, while updateOrCreate replaces the whole map and can insert
 * a row under a key the caller chooses. The schema is dropped and rebuilt on upgrade and left as
 * it is on downgrade.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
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

public class LocalDataSourceHelper extends OrmLiteSqliteOpenHelper implements DataSourceHelperImpl<DataSourceRecord> {

	public static final String TAG = LocalDataSourceHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "LocalDataSource";
	private static final int DATABASE_VERSION = 2;

	private Dao<LocalDataSourceRecord, Integer> localDataSourceDao;

	public LocalDataSourceHelper(Context context) {
		// getHelper passes the application context; code that calls this constructor directly
		// passes whatever context it has.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, LocalDataSourceRecord.class);
		} catch (final SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, LocalDataSourceRecord.class, true);
			 onCreate(sqLiteDatabase, connectionSource);
		} catch (final SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	/**
	 * An empty override replaces SQLiteOpenHelper's default, which throws when the stored version
	 * is newer. An older build therefore opens the existing data unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing
	}

	private Dao<LocalDataSourceRecord, Integer> getLocalDataSourceDao() throws SQLException {
		if (localDataSourceDao == null) {
			localDataSourceDao = getDao(LocalDataSourceRecord.class);
		}
		return localDataSourceDao;
	}

	@Override
	public Integer add(int dataSourceId, int userId, Map<String, String> data) throws SQLException {
		LocalDataSourceRecord localDataSourceRecord = new LocalDataSourceRecord();
		localDataSourceRecord.setDataSourceId(dataSourceId);
		localDataSourceRecord.setSnappiiUserId(userId);
		localDataSourceRecord.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		localDataSourceRecord.setDataMap(data);
		// create returns the number of rows inserted, and ORMLite writes the generated
		// snappiiPrimaryKey back into the object. That key is returned as the new row's id. Any
		// count other than one becomes an SQLException.
		if (getLocalDataSourceDao().create(localDataSourceRecord) == 1) {
			return localDataSourceRecord.getSnappiiPrimaryKey();
		} else {
			throw new SQLException("Can`t add local record");
		}
	}

	@Override
	public LocalDataSourceRecord update(int dataSourceId, int userId, int primaryKey, Map<String, String> data) throws SQLException {
		// A missing row, or an update count other than one, ends in the exception at the bottom of
		// the method.
		LocalDataSourceRecord recordToUpdate = selectOne(dataSourceId, primaryKey);
		if (recordToUpdate != null) {
			recordToUpdate.setSnappiiLastUpdate(Calendar.getInstance().getTime());
			recordToUpdate.setSnappiiUserId(userId);

			Map<String, String> dataMap = recordToUpdate.getDataMap();
			// Old fields are copied first, then the new values overwrite matching keys, and keys
			// absent from data are kept. For example, stored {a:1, b:2} updated with {b:3} becomes
			// {a:1, b:3}.
			Map<String, String> mergedData = new HashMap<String, String>(dataMap);
			mergedData.putAll(data);
			recordToUpdate.setDataMap(mergedData);

			if (getLocalDataSourceDao().update(recordToUpdate) == 1) {
				return recordToUpdate;
			}
		}
		throw new SQLException("Can`t update local record");
	}

	@Override
	public void updateOrCreate(
		int dataSourceId,
		int userId,
		int primaryKey,
		Map<String, String> data) throws SQLException {
		// Unlike update, this record replaces the whole field map instead of merging with it, and
		// it carries the caller's key.
		LocalDataSourceRecord record = new LocalDataSourceRecord();
		record.setDataSourceId(dataSourceId);
		record.setSnappiiUserId(userId);
		record.setSnappiiPrimaryKey(primaryKey);
		record.setSnappiiLastUpdate(Calendar.getInstance().getTime());
		record.setDataMap(data);

		Dao<LocalDataSourceRecord, Integer> dao = getLocalDataSourceDao();
		// There are three cases. If the key already belongs to this data source, the row is
		// overwritten. If the key exists under another data source, the call is rejected.
		// Otherwise the row is created and updateId then sets its key to primaryKey; both steps
		// must report one row, or an exception is thrown.
		if (selectOne(dataSourceId, primaryKey) != null) {
			dao.update(record);
		} else if (dao.idExists(primaryKey)) {
			throw new SQLException("Can`t update local record");
		} else if (dao.create(record) != 1 || dao.updateId(record, primaryKey) != 1) {
			throw new SQLException("Can`t add local record");
		}
	}

	@Override
	public List<DataSourceRecord> getDataSourceIds() throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
		// Grouping by data source id gives one row per data source. SQLite decides which row of
		// each group is returned, so only the data source id of each result is meaningful.
		queryBuilder.groupBy(LocalDataSourceRecord.DATASOURE_ID_COLUMN);

		PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
		ArrayList<DataSourceRecord> selectItems = new ArrayList<DataSourceRecord>();
		selectItems.addAll(getLocalDataSourceDao().query(preparedQuery));

		return selectItems;
	}

	@Override
	public List<DataSourceRecord> select(int dataSourceId) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
		queryBuilder.where().eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);

		PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
		ArrayList<DataSourceRecord> selectItems = new ArrayList<DataSourceRecord>();
		selectItems.addAll(getLocalDataSourceDao().query(preparedQuery));

		return selectItems;
	}

    @Override
    public LocalDataSourceRecord selectOne(int dataSourceId, Integer key) throws SQLException {
		QueryBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().queryBuilder();
		queryBuilder
			.where()
			.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
			.and()
                .eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, key);

		PreparedQuery<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
		List<LocalDataSourceRecord> selectResult = getLocalDataSourceDao().query(preparedQuery);

		// The key column is the table's generated id, so at most one row can match; no match gives
		// null.
		return selectResult.size() == 1 ? selectResult.get(0) : null;
	}

    @Override
    public void remove(int dataSourceId, Integer key) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().deleteBuilder();
        queryBuilder
                .where()
                .eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId)
                .and()
                .eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, key);

        PreparedDelete<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
        getLocalDataSourceDao().delete(preparedQuery);
    }

    @Override
    public void remove(int dataSourceId, List<Integer> keys) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().deleteBuilder();
        // An empty key list leaves the table untouched and builds no WHERE clause.
        if (!keys.isEmpty()) {
            Where<LocalDataSourceRecord, Integer> where = queryBuilder.where();
            // The key clauses are OR-ed together, and and(2) joins that group with the data source
            // clause. For example, keys [4, 9] and data source 2 give "(key = 4 OR key = 9) AND
            // dataSourceId = 2".
            for (Integer key : keys) {
                where.eq(LocalDataSourceRecord.PRIMARY_KEY_COLUMN, key);
            }
            where.or(keys.size());
            where.eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);
            where.and(2);

            queryBuilder.setWhere(where);

            PreparedDelete<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
            getLocalDataSourceDao().delete(preparedQuery);
        }
    }

    @Override
    public void clear(int dataSourceId) throws SQLException {
        DeleteBuilder<LocalDataSourceRecord, Integer> queryBuilder = getLocalDataSourceDao().deleteBuilder();
        queryBuilder
                .where()
                .eq(LocalDataSourceRecord.DATASOURE_ID_COLUMN, dataSourceId);

        PreparedDelete<LocalDataSourceRecord> preparedQuery = queryBuilder.prepare();
        getLocalDataSourceDao().delete(preparedQuery);
    }

    @Override
    public void clearAll() throws SQLException {
        // Empties the table for every data source at once, unlike clear, which deletes one data
        // source's rows.
        TableUtils.clearTable(getConnectionSource(), LocalDataSourceRecord.class);
    }

    /**
     * Each call builds a new helper instead of reusing a shared one, so each caller owns its
     * instance and closes it itself.
     */
    public synchronized static LocalDataSourceHelper getHelper(Context context) {
        return new LocalDataSourceHelper(context.getApplicationContext());
    }

    @Override
    public ConnectionSource getLocalConnectionSource() {
        return getConnectionSource();
    }

    @Override
    public void close() {
        super.close();
    }
}

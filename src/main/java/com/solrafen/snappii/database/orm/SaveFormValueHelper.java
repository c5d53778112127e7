/*
 * Stores saved form values in SQLite, looked up by form id together with a data source item key.
 * save inserts or overwrites a record by its id, delete removes it, and selectOne finds it by that
 * pair. It uses the same shared instance and usage count as PendingQueryHelper: each getHelper
 * call is paired with one close, and the database closes only when the last user releases it. The
 * table is dropped and rebuilt on upgrade, and a downgrade leaves the stored data unchanged.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SaveFormValueHelper extends OrmLiteSqliteOpenHelper {

	public static final String TAG = SaveFormValueHelper.class.getSimpleName();

	private static final String DATABASE_NAME = "FormValues";
	private static final int DATABASE_VERSION = 9;

	private Dao<SaveFormValueRecord, Integer> dao;

	private static SaveFormValueHelper helper;
	private static AtomicInteger usageCounter = new AtomicInteger(0);

	public SaveFormValueHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, SaveFormValueRecord.class);
		} catch (final SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			TableUtils.dropTable(connectionSource, SaveFormValueRecord.class, true);
			onCreate(sqLiteDatabase, connectionSource);
		} catch (final SQLException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// nothing
	}

	private Dao<SaveFormValueRecord, Integer> getDao() throws SQLException {
		if (dao == null) {
			dao = getDao(SaveFormValueRecord.class);
		}
		return dao;
	}

	/**
	 * The static synchronized method and the synchronized block in close both lock
	 * SaveFormValueHelper.class, so counting up and counting down never overlap.
	 */
	public synchronized static SaveFormValueHelper getHelper(Context context) {
		if (helper == null) {
			helper = new SaveFormValueHelper(context.getApplicationContext());
		}
		usageCounter.incrementAndGet();
		return helper;
	}

	@Override
	public void close() {
		synchronized (SaveFormValueHelper.class) {
			if (usageCounter.decrementAndGet() == 0) {
				super.close();
				helper = null;
			}
		}
	}

	public SaveFormValueRecord save(SaveFormValueRecord form) throws SQLException {
		// createOrUpdate inserts when the record's id is unset or has no row, and updates
		// otherwise. In either case one changed row means success, and any other count is thrown.
		Dao.CreateOrUpdateStatus status = getDao().createOrUpdate(form);
		if (status.getNumLinesChanged() == 1) {
			return form;
		} else {
			throw new SQLException("Can`t add local record");
		}
	}

	public SaveFormValueRecord delete(SaveFormValueRecord record) throws SQLException {
		getDao().delete(record);
		return record;
	}

	public SaveFormValueRecord selectOne(String formId, String datasourceItemPrimaryKey) throws SQLException {
		QueryBuilder<SaveFormValueRecord, Integer> queryBuilder = getDao().queryBuilder();

		// Two equality clauses joined by and(2) give "formId = ? AND dataSourceItemPrimaryKey =
		// ?". The column names are string literals here, so they must match SaveFormValueRecord's
		// columns.
		Where<SaveFormValueRecord, Integer> where = queryBuilder.where();
		where.eq("formId", formId);
		where.eq("dataSourceItemPrimaryKey", datasourceItemPrimaryKey);
		where.and(2);

		queryBuilder.setWhere(where);

		PreparedQuery<SaveFormValueRecord> preparedQuery = queryBuilder.prepare();
		List<SaveFormValueRecord> selectResult = getDao().query(preparedQuery);

		// Returns null when no record matches, and also when more than one does, since this helper
		// does not keep the pair unique.
		return selectResult.size() == 1 ? selectResult.get(0) : null;
	}
}

/*
 * Keeps pending data queries in SQLite so they can be read back in the order they were created.
 * Callers add a record, write changed records back with update, fetch the unfinished ones oldest
 * first, or delete every unfinished one. Access goes through one shared instance from getHelper,
 * which counts acquisitions. Each getHelper call must be matched by one close, and the database is
 * closed and the shared instance dropped only when the count returns to zero. The table is dropped
 * and rebuilt on upgrade, which discards queued queries.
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
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingQueryHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = PendingQueryHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "PendingQueries";
    private static final int DATABASE_VERSION = 5;

    private Dao<PendingQueryRecord, Integer> dao;

    /**
     * The shared instance and the usage count are changed only under the class lock, which both
     * getHelper and close take.
     */
    private static PendingQueryHelper helper;
    private static AtomicInteger usageCounter = new AtomicInteger(0);

    public PendingQueryHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PendingQueryRecord.class);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, PendingQueryRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * The DAO is made on first use and then reused; this method overloads the base class's
     * getDao(Class).
     */
    private Dao<PendingQueryRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(PendingQueryRecord.class);
        }
        return dao;
    }

    /**
     * Two getHelper calls raise the count to 2. The first close lowers it to 1 and keeps the
     * database open, and the second reaches 0, closes it and clears helper, so the next getHelper
     * builds a new instance.
     */
    public static synchronized PendingQueryHelper getHelper(Context context) {
        if (helper == null) {
            helper = new PendingQueryHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return helper;
    }

    @Override
    public void close() {
        synchronized (PendingQueryHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public PendingQueryRecord add(PendingQueryRecord form) throws SQLException {
        // A successful create fills in the generated id on the passed object, which is then
        // returned to the caller.
        if (getDao().create(form) == 1) {
            return form;
        } else {
            throw new SQLException("Can`t add local record");
        }
    }

    public PendingQueryRecord update(PendingQueryRecord record) throws SQLException {
        // The passed object is returned as it is, after its row is written.
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<PendingQueryRecord, Integer> deleteQueryBuilder = getDao().deleteBuilder();
        // Only rows whose finished flag is false are deleted; finished records stay.
        deleteQueryBuilder.where().eq(PendingQueryRecord.FINISHED_COLUMN, false);

        PreparedDelete<PendingQueryRecord> preparedPendingQuery = deleteQueryBuilder.prepare();
        getDao().delete(preparedPendingQuery);
    }

    public List<PendingQueryRecord> getUnfinished() throws SQLException {
        QueryBuilder<PendingQueryRecord, Integer> queryBuilder = getDao().queryBuilder();
        // Ascending createdAt returns the oldest pending query first.
        queryBuilder.orderBy(PendingQueryRecord.CREATED_AT_COLUMN, true);
        queryBuilder.where().eq(PendingQueryRecord.FINISHED_COLUMN, false);

        PreparedQuery<PendingQueryRecord> preparedQuery = queryBuilder.prepare();
        return getDao().query(preparedQuery);
    }
}

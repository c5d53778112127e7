/*
 * Stores a list of user action strings in its own SQLite database through ORMLite, one
 * UserActionsRecord per string. Callers share one instance from getHelper and must pair each call
 * with close, because the database is closed only when the usage count returns to zero. addAll
 * writes in a batch, selectAll reads everything back and clear empties the table.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public class UserActionsTableHelper extends OrmLiteSqliteOpenHelper {
    private static final String DATABASE_NAME = "UserActions";
    private static final int DATABASE_VERSION = 1;
    private Dao<UserActionsRecord, Integer> dao;
    private static UserActionsTableHelper helper = null;
    private static AtomicInteger usageCounter = new AtomicInteger();
    private static final String TAG = UserActionsTableHelper.class.getSimpleName();

    public UserActionsTableHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, UserActionsRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, UserActionsRecord.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Creation locks on FormSubmitTaskHelper.class, so it is serialized with other code that locks
     * on that class. The counter increment is inside the same lock as close.
     */
    public static UserActionsTableHelper getHelper(Context context) {
        synchronized (FormSubmitTaskHelper.class) {
            if (helper == null) {
                helper = new UserActionsTableHelper(context.getApplicationContext());
            }
            usageCounter.incrementAndGet();
            return helper;
        }
    }

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            if (usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    /**
     * Removes every row and keeps the table.
     */
    public void clear() throws SQLException {
        TableUtils.clearTable(connectionSource, UserActionsRecord.class);
    }

    /**
     * Creates one record per string, in list order, inside callBatchTasks so the inserts run as
     * one batch. An exception from any insert propagates to the caller.
     */
    public void addAll(final List<String> userActions) throws Exception {
        final Dao<UserActionsRecord, Integer> dao = getDao();
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (String userAction : userActions) {
                    UserActionsRecord record = new UserActionsRecord();
                    record.setUserAction(userAction);
                    dao.create(record);
                }
                return null;
            }
        });
    }

    public List<UserActionsRecord> selectAll() throws SQLException {
        return getDao().queryForAll();
    }

    /**
     * Caches the DAO after the first lookup. This private overload takes no class argument and
     * wraps OrmLite's getDao(Class).
     */
    private Dao<UserActionsRecord, Integer> getDao() throws SQLException {
        if (dao == null) {
            dao = getDao(UserActionsRecord.class);
        }
        return dao;
    }
}

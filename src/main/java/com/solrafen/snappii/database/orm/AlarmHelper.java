/*
 * Owns the SQLite database of alarms through ORMLite. It creates the AlarmRecord table on first
 * open, and on an upgrade drops and recreates it, so stored alarms are lost. Callers read all
 * alarms or only active ones, and add, update or delete records through one lazily created DAO.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class AlarmHelper extends OrmLiteSqliteOpenHelper{
    public static final String TAG = AlarmHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "alarms";
    /**
     * Raising this value makes onUpgrade run, which discards every stored alarm.
     */
    private static final int DATABASE_VERSION = 5;

    private Dao<AlarmRecord, Integer> alarmDao;

    public AlarmHelper(Context context) {
        // Keeps the application context rather than the caller's, so an Activity passed in is not
        // retained.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AlarmRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
        try {
            TableUtils.dropTable(connectionSource, AlarmRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Synchronized so concurrent first calls create and cache a single DAO instance.
     */
    private synchronized Dao<AlarmRecord, Integer> getAlarmDao() throws SQLException {
        if(alarmDao == null) {
            alarmDao = getDao(AlarmRecord.class);
        }
        return alarmDao;
    }

    public List<AlarmRecord> getAllAlarms() throws SQLException {
        return getAlarmDao().queryForAll();
    }

    public List<AlarmRecord> getActiveAlarms() throws SQLException {
        final QueryBuilder<AlarmRecord, Integer> qb = getAlarmDao().queryBuilder();
        // Filters on the isActive column, which AlarmRecord must map under exactly that name.
        qb.where().eq("isActive", true);
        return getAlarmDao().query(qb.prepare());
    }

    public void removeAlarm(AlarmRecord alarm) throws SQLException {
        getAlarmDao().delete(alarm);
    }

    public void add(AlarmRecord alarm) throws SQLException {
        // Inserts when no row with the alarm's id exists yet, otherwise overwrites that row.
        getAlarmDao().createOrUpdate(alarm);
    }

    public void updateAlarm(AlarmRecord alarm) throws SQLException {
        getAlarmDao().update(alarm);
    }
}

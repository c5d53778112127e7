/*
 * Stores form submission tasks in their own SQLite database through ORMLite and shares a single
 * open helper across callers. getHelper hands out the static instance and counts each call. close
 * only closes the database and clears the instance when that count returns to zero, so every
 * getHelper must be paired with exactly one close. Tasks are added, stamped with a new update time
 * on each update, looked up or removed by id, and unfinished ones can be listed newest first or
 * deleted in bulk.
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
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FormSubmitTaskHelper extends OrmLiteSqliteOpenHelper{
    public static final String TAG = FormSubmitTaskHelper.class.getSimpleName();


    private static final String DATABASE_NAME = "FormSubmitTasks";
    /**
     * Raising this value makes onUpgrade drop the SubmitTasks table, discarding queued
     * submissions.
     */
    private static final int DATABASE_VERSION = 11;

    private Dao<FormSubmitTaskRecord, Integer> dao;
    private static FormSubmitTaskHelper helper;
    /**
     * Counts getHelper calls not yet matched by close; getHelper and close both change it while
     * holding the class lock.
     */
    private static AtomicInteger  usageCounter = new AtomicInteger(0);

    public FormSubmitTaskHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, FormSubmitTaskRecord.class);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion){
        try {
            TableUtils.dropTable(connectionSource, FormSubmitTaskRecord.class , true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }

    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private Dao<FormSubmitTaskRecord, Integer> getDao() throws SQLException{
        if(dao == null){
            dao = getDao(FormSubmitTaskRecord.class);
        }
        return dao;
    }

    public FormSubmitTaskRecord add(FormSubmitTaskRecord form) throws SQLException{
        // create returns the number of rows inserted; on success ORMLite has written the generated
        // id into form, so the same object comes back with its id set.
        if(getDao().create(form) == 1) {
            return form;
        }else{
            throw new SQLException("Can`t add local record");
        }
    }

    /**
     * Creates the helper from the application context on the first call and reuses it until the
     * last close; every call, first or not, increments the usage count.
     */
    public static synchronized FormSubmitTaskHelper getHelper(Context context){
        if(helper == null){
            helper = new FormSubmitTaskHelper(context.getApplicationContext());
        }
        usageCounter.incrementAndGet();
        return  helper;
        
    }

    @Override
    public void close() {
        synchronized (FormSubmitTaskHelper.class) {
            // Only the close that brings the count to zero releases the connection; the next
            // getHelper then builds a fresh helper.
            if(usageCounter.decrementAndGet() == 0) {
                super.close();
                helper = null;
            }
        }
    }

    public FormSubmitTaskRecord update(FormSubmitTaskRecord record) throws SQLException {
        // Stamps the current time before writing; getUnfinished orders its results by this time.
        record.setLastUpdateAt(Calendar.getInstance().getTime());
        getDao().update(record);
        return record;
    }

    public void deleteUnfinished() throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        Where<FormSubmitTaskRecord, Integer> where = deleteBuilder.where();
        where.eq(FormSubmitTaskRecord.FINISHED_COLUMN, false);
        PreparedDelete<FormSubmitTaskRecord> preparedDelete = deleteBuilder.prepare();
        getDao().delete(preparedDelete);
    }

    public List<FormSubmitTaskRecord> getUnfinished() throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq(FormSubmitTaskRecord.FINISHED_COLUMN, false);
        // Descending order puts the most recently updated unfinished tasks first.
        queryBuilder.orderBy(FormSubmitTaskRecord.UPDATED_AT_COLUMN, false);
        PreparedQuery<FormSubmitTaskRecord> preparedQuery = queryBuilder.prepare();
        return getDao().query(preparedQuery);
    }

    public FormSubmitTaskRecord selectOne(Integer id) throws SQLException {
        QueryBuilder<FormSubmitTaskRecord, Integer> queryBuilder = getDao().queryBuilder();
        queryBuilder.where().eq(FormSubmitTaskRecord.PRIMARY_KEY_COLUMN, id);
        PreparedQuery<FormSubmitTaskRecord> preparedQuery = queryBuilder.prepare();
        List<FormSubmitTaskRecord> selectResult = getDao().query(preparedQuery);

        // Returns null unless exactly one row matches the id.
        if (selectResult.size() == 1) {
            return selectResult.get(0);
        }

        return null;
    }

    public void remove(Integer id) throws SQLException {
        DeleteBuilder<FormSubmitTaskRecord, Integer> deleteBuilder = getDao().deleteBuilder();
        Where<FormSubmitTaskRecord, Integer> where = deleteBuilder.where();
        where.eq(FormSubmitTaskRecord.PRIMARY_KEY_COLUMN, id);
        PreparedDelete<FormSubmitTaskRecord> preparedDelete = deleteBuilder.prepare();
        getDao().delete(preparedDelete);
    }
}

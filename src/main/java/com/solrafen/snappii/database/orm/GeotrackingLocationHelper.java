/*
 * Stores location records in a local SQLite database through ORMLite, with a "controlId" column so
 * that the records collected for one control can be read or deleted together. The table is created
 * when the database is first made, and on any version change it is dropped and created again, so
 * stored locations do not survive an upgrade. Every data method goes through one lazily created
 * DAO. Callers insert records one at a time, read them back by control id, and remove them by
 * control id, by a list of row ids, or by passing the record objects themselves.
 */
package com.solrafen.snappii.database.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GeotrackingLocationHelper extends OrmLiteSqliteOpenHelper {

    public static final String TAG = GeotrackingLocationHelper.class.getSimpleName();

    private static final String DATABASE_NAME = "geotracking";
    private static final int DATABASE_VERSION = 4;

    private Dao<GeotrackingLocationRecord, Integer> shadowDataSourceDao;

    public GeotrackingLocationHelper(Context context) {
        // The application context is passed, so the helper never holds on to a shorter-lived
        // context such as an activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, GeotrackingLocationRecord.class);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // Dropping with ignoreErrors true and then re-creating discards every stored location
            // on upgrade. An SQLException is only logged, so the database can be left without the
            // table.
            TableUtils.dropTable(connectionSource, GeotrackingLocationRecord.class, true);
            onCreate(sqLiteDatabase, connectionSource);
        } catch (final SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private Dao<GeotrackingLocationRecord, Integer> getGeotrackingDao() throws SQLException {
        // The DAO is made on first use and then reused by every query method; this check is not
        // synchronized.
        if (shadowDataSourceDao == null) {
            shadowDataSourceDao = getDao(GeotrackingLocationRecord.class);
        }
        return shadowDataSourceDao;
    }

    /**
     * Matches rows whose controlId column equals the argument and returns them in a new ArrayList.
     */
    public List<GeotrackingLocationRecord> getCollectedLocations(String controlId) throws SQLException {
        QueryBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().queryBuilder();
        queryBuilder.where().eq("controlId", controlId);

        ArrayList<GeotrackingLocationRecord> locationList = new ArrayList<GeotrackingLocationRecord>();
        locationList.addAll(getGeotrackingDao().query(queryBuilder.prepare()));

        return locationList;
    }

    public void removeAllLocations(String controlId) throws SQLException {
        DeleteBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().deleteBuilder();
        queryBuilder.where().eq("controlId", controlId);
        getGeotrackingDao().delete(queryBuilder.prepare());
    }

    public void insert(GeotrackingLocationRecord location) throws SQLException {
        getGeotrackingDao().create(location);
    }

    public void removeById(List<Integer> idList) throws SQLException {
        DeleteBuilder<GeotrackingLocationRecord, Integer> queryBuilder = getGeotrackingDao().deleteBuilder();
        // match any of the given ids
        Where<GeotrackingLocationRecord, Integer> where = queryBuilder.where();
        // Each id adds one equality clause, and or(n) then joins the last n clauses. For example,
        // ids [3, 7] give "id = 3 OR id = 7".
        for(Integer id : idList) {
            where.eq("id", id);
        }
        where.or(idList.size());
        queryBuilder.setWhere(where);
        getGeotrackingDao().delete(queryBuilder.prepare());
    }

    public void remove(List<GeotrackingLocationRecord> markToDelete) throws SQLException {
        // ORMLite deletes these rows by the id of each record in the collection.
        getGeotrackingDao().delete(markToDelete);
    }
}

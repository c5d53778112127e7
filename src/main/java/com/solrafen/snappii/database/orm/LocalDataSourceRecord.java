/*
 * Maps one row of the ORMLite table "data". It holds the data source id, the user who last wrote
 * the row, the write time and the generated primary key. The record's own string fields are kept
 * together in one text column as a JSON object. setDataMap and getDataMap convert between that
 * JSON text and a Map, and LocalDataSourceHelper uses them rather than the raw fields string.
 */
package com.solrafen.snappii.database.orm;

import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

@DatabaseTable(tableName = "data")
public class LocalDataSourceRecord implements DataSourceRecord {
    public static final String TAG = LocalDataSourceRecord.class.getSimpleName();

    /**
     * These column names are public so that the query builders in LocalDataSourceHelper use the
     * same names as the field annotations below.
     */
    public static final String PRIMARY_KEY_COLUMN = "snappiiPrimaryKey";
    public static final String DATASOURE_ID_COLUMN = "dataSourceId";
    public static final String FIELDS_COLUMN = "fields";
    public static final String USER_ID_COLUMN = "snappiiUserId";
    public static final String SNAPPII_LAST_UPDATE_COLUMN = "snappiiLastUpdate";

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(columnName = DATASOURE_ID_COLUMN)
    private Integer dataSourceId;

    @DatabaseField(columnName = FIELDS_COLUMN)
    private String fields;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private Integer snappiiUserId; //user who inserted or modified the record

    /**
     * generatedId lets SQLite assign the key on insert. LocalDataSourceHelper reads it back after
     * create, or replaces it with updateId.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private Integer snappiiPrimaryKey;

    @DatabaseField(columnName = SNAPPII_LAST_UPDATE_COLUMN)
    private Date snappiiLastUpdate;

    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    @Override
    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    @Override
    public Integer getSnappiiUserId() {
        return snappiiUserId;
    }

    @Override
    public void setSnappiiUserId(Integer snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    @Override
    public Integer getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    @Override
    public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    @Override
    public String getFields() {
        return fields;
    }

    @Override
    public void setFields(String fields) {
        this.fields = fields;
    }

    @Override
    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    @Override
    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    @Override
    public void setDataMap(Map<String, String> dataMap) {
        // The whole map is replaced by its JSON form, so any fields not in dataMap are lost;
        // update merges maps before calling this.
        JSONObject jsonObject = new JSONObject(dataMap);
        this.fields = jsonObject.toString();
    }

    @Override
    public Map<String, String> getDataMap() {
        // Each call parses fields again and returns a new map, so changes to the map reach the
        // record only through setDataMap.
        Map<String, String> dataMap = new HashMap<String, String>();

        try {
            // If fields cannot be parsed, the exception is logged and the map built so far, empty
            // when parsing fails at once, is returned.
            JSONObject jsonObject = new JSONObject(this.fields);

            Iterator<?> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                // getString turns non-string JSON values, such as numbers or booleans, into their
                // text form.
                String value = jsonObject.getString(key);
                dataMap.put(key, value);
            }
        } catch(Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return dataMap;
    }
}

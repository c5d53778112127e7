/*
 * Represents one shadow data source row as an ORMLite entity and stores its field values as a JSON
 * object string. The numeric id is not set directly: setting the data source id or the snappii
 * primary key recomputes it from both, so the id packs that pair. setDataMap and getDataMap
 * convert between the string column and a Map.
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

@DatabaseTable(tableName = "ShadowData")
public class ShadowDataSourceRecord implements DataSourceRecord {

    public static final String TAG = ShadowDataSourceRecord.class.getSimpleName();

    public ShadowDataSourceRecord() {
    }

    public static final String PRIMARY_KEY_COLUMN = "snappiiPrimaryKey";
    public static final String DATASOURE_ID_COLUMN = "dataSourceId";
    public static final String USER_ID_COLUMN = "snappiiUserId";
    public static final String FIELDS_COLUMN = "fields";
    public static final String SNAPPII_LAST_UPDATE_COLUMN = "snappiiLastUpdate";

    /**
     * Primary key filled by recalculateId. The two columns below are also declared as a unique
     * combination.
     */
    @DatabaseField(id = true)
    private Long id;

    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, uniqueCombo = true)
    private Integer snappiiPrimaryKey;

    @DatabaseField(columnName = DATASOURE_ID_COLUMN, uniqueCombo = true)
    private Integer dataSourceId;

    @DatabaseField(columnName = USER_ID_COLUMN)
    private Integer snappiiUserId;

    @DatabaseField(columnName = FIELDS_COLUMN)
    private String fields;

    @DatabaseField(columnName = SNAPPII_LAST_UPDATE_COLUMN)
    private Date snappiiLastUpdate;

    @Override
    public Integer getSnappiiPrimaryKey() {
        return snappiiPrimaryKey;
    }

    @Override
    public void setSnappiiPrimaryKey(Integer snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
        recalculateId();
    }

    @Override
    public Integer getDataSourceId() {
        return dataSourceId;
    }

    @Override
    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
        recalculateId();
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
        JSONObject jsonObject = new JSONObject(dataMap);
        fields = jsonObject.toString();
    }

    @Override
    public Map<String, String> getDataMap() {
        Map<String, String> map = new HashMap<String, String>();
        try {
            JSONObject jsonObject = new JSONObject(fields);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return map;
    }

    /**
     * Places the data source id in the upper 32 bits and adds the key, treating null as 0. For
     * example, data source 3 and key -101 give 3 × 4294967296 − 101 = 12884901787.
     */
    public void recalculateId() {
        int dataSource = dataSourceId != null ? dataSourceId : 0;
        int primaryKey = snappiiPrimaryKey != null ? snappiiPrimaryKey : 0;
        id = (long) dataSource;
        id = id << 32;
        id += primaryKey;
    }
}

/*
 * Holds one row of a data source: system fields (user id, explicit primary key, last update,
 * deleted flag), typed SValue field values, raw string values, the owning data source id and an
 * optional parent row. The primary key resolves from the explicit key or, failing that, from the
 * configured key field's value. Equality and hashing switch between key-based and value-based
 * comparison depending on whether an explicit key is set.
 */
package com.solrafen.snappii.database;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DatasourceItem implements Serializable {
    public static final String DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    private String snappiiUserId;
    private String snappiiPrimaryKey;
    private Date snappiiLastUpdate;
    private boolean snappiiIsDeleted;

    /**
     * Field values keyed by field id; getPrimaryKey looks up the key field's id here.
     */
    private Map<String, SValue> values = new HashMap<>();
    private Map<String, String> rawValues = new HashMap<>();

    private Integer dataSourceId;

    private DatasourceItem parentItem;

    public static DatasourceItem createEmpty() {
        DatasourceItem newItem = new DatasourceItem();

        return newItem;
    }

    /**
     * Links the new child to the parent and takes the parent's user id; parentItem must not be
     * null because it is dereferenced.
     */
    public static DatasourceItem createEmptyChild(DatasourceItem parentItem, Integer childDatasourceId) {
        DatasourceItem result = createEmpty();
        result.setParentItem(parentItem);
        result.setDataSourceId(childDatasourceId);
        result.setSnappiiUserId(parentItem.getSnappiiUserId());
        return result;
    }

    /**
     * An item counts as usable only once it belongs to a data source.
     */
    public static boolean isItemValid(DatasourceItem item) {
        return item != null && item.getDataSourceId() != null;
    }

    public DatasourceItem() {
    }


    /**
     * Builds fresh maps but shares the SValue objects, the parent item and the Date with the
     * source item.
     */
    public DatasourceItem copy() {
        final DatasourceItem newItem = new DatasourceItem();
        newItem.values.putAll(values);
        newItem.rawValues.putAll(rawValues);
        newItem.setParentItem(getParentItem());
        newItem.dataSourceId = dataSourceId;
        newItem.snappiiIsDeleted = snappiiIsDeleted;
        newItem.snappiiUserId = snappiiUserId;
        newItem.snappiiPrimaryKey = snappiiPrimaryKey;
        newItem.snappiiLastUpdate = snappiiLastUpdate;
        return newItem;
    }

    public String getSnappiiUserId() {
        return snappiiUserId;
    }

    public void setSnappiiUserId(String snappiiUserId) {
        this.snappiiUserId = snappiiUserId;
    }

    /**
     * An explicit key wins, and a missing data source id gives an empty string. Otherwise the key
     * field is looked up in the config and its value's text is returned. Example: no explicit key,
     * key field id "id", values holding "id" with text "42" gives "42"; a missing value gives "".
     */
    public String getPrimaryKey() {
        String snappiiPrimaryKey;
        if (this.snappiiPrimaryKey != null) {
            snappiiPrimaryKey = this.snappiiPrimaryKey;
        } else if (getDataSourceId() == null) {
            snappiiPrimaryKey = "";
        } else {
            // Needs the loaded config to know this data source id, or getDataSourceById returns
            // null and this dereference throws.
            final DataField primaryKey = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId()).getPrimaryKeyField();
            SValue value = values.get(primaryKey.getId());
            snappiiPrimaryKey = value != null ? value.getTextValue() : "";
        }
        return snappiiPrimaryKey;
    }

    public void setSnappiiPrimaryKey(String snappiiPrimaryKey) {
        this.snappiiPrimaryKey = snappiiPrimaryKey;
    }

    public Date getSnappiiLastUpdate() {
        return snappiiLastUpdate;
    }

    public void setSnappiiLastUpdate(Date snappiiLastUpdate) {
        this.snappiiLastUpdate = snappiiLastUpdate;
    }

    public boolean isSnappiiIsDeleted() {
        return snappiiIsDeleted;
    }

    public void setSnappiiIsDeleted(boolean snappiiIsDeleted) {
        this.snappiiIsDeleted = snappiiIsDeleted;
    }

    public Map<String, SValue> getValues() {
        return values;
    }

    public Map<String, String> getRawValues() {
        return rawValues;
    }

    /**
     * Replaces the map reference itself, so later changes made by the caller to that map show up
     * in this item.
     */
    public void setValues(Map<String, SValue> values) {
        this.values = values;
    }

    public Integer getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(Integer dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public DatasourceItem getParentItem() {
        return parentItem;
    }

    public void setParentItem(DatasourceItem parentItem) {
        this.parentItem = parentItem;
    }

    /**
     * Builds a new item that carries this item's parent link, data source id, last update and user
     * id, with no values, no explicit key and deleted forced to false.
     */
    public DatasourceItem createParentWrapper() {
        DatasourceItem parentWrapper = new DatasourceItem();
        parentWrapper.setParentItem(parentItem);
        parentWrapper.setDataSourceId(getDataSourceId());
        parentWrapper.setSnappiiIsDeleted(false);
        parentWrapper.setSnappiiLastUpdate(getSnappiiLastUpdate());
        parentWrapper.setSnappiiUserId(getSnappiiUserId());
        return parentWrapper;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /**
     * Like hashCode: rows with an explicit key compare data source id, resolved primary key and
     * last update; rows without one compare data source id and field values.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DatasourceItem)) return false;

        DatasourceItem that = (DatasourceItem) o;

        if (dataSourceId != null ? !dataSourceId.equals(that.dataSourceId) : that.dataSourceId != null)
            return false;
        // An item with an explicit key never equals one without, even if their field values match.
        if (StringUtils.isNotEmpty(snappiiPrimaryKey) != StringUtils.isNotEmpty(that.snappiiPrimaryKey))
            return false;
        if (StringUtils.isEmpty(snappiiPrimaryKey))
            return values != null ? values.equals(that.values) : that.values == null;
        // Both items have an explicit key here, so getPrimaryKey returns those keys without
        // touching the config.
        if (getPrimaryKey() != null ? !getPrimaryKey().equals(that.getPrimaryKey()) : that.getPrimaryKey() != null)
            return false;
        if (getSnappiiLastUpdate() != null ? !getSnappiiLastUpdate().equals(that.getSnappiiLastUpdate()) : that.getSnappiiLastUpdate() != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = dataSourceId != null ? dataSourceId.hashCode() : 0;
        // Uses the same keyed or keyless split as equals, so equal items hash alike: keyed rows
        // mix id, key and last update, and keyless rows mix id and the values map.
        if (StringUtils.isNotEmpty(snappiiPrimaryKey)) {
            result = 31 * result + (getPrimaryKey() != null ? getPrimaryKey().hashCode() : 0);
            result = 31 * result + (snappiiLastUpdate != null ? snappiiLastUpdate.hashCode() : 0);
        } else {
            result = 31 * result + (values != null ? values.hashCode() : 0);
        }
        return result;
    }
}

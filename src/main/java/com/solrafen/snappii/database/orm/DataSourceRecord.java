/*
 * Common accessors for a stored data source row: its values as a string map, which
 * WhereClause.getResult reads by field id, plus owning user, primary key, source id, fields string
 * and last update time.
 */
package com.solrafen.snappii.database.orm;

import java.util.Date;
import java.util.Map;

public interface DataSourceRecord {
    Date getSnappiiLastUpdate();

    void setSnappiiLastUpdate(Date snappiiLastUpdate);

    Map<String, String> getDataMap();

    void setDataMap(Map<String, String> dataMap);

    Integer getSnappiiUserId();

    void setSnappiiUserId(Integer snappiiUserId);

    Integer getSnappiiPrimaryKey();

    void setSnappiiPrimaryKey(Integer snappiiPrimaryKey);

    Integer getDataSourceId();

    void setDataSourceId(Integer dataSourceId);

    String getFields();

    void setFields(String fields);
}

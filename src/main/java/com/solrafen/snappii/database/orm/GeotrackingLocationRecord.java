/*
 * Stores one location point as a row of the locations table through ORMLite, grouped by the
 * tracking control and session that produced it. The id is generated by the database on insert and
 * has no setter, so it stays null until the record has been created.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * A location collected by a tracking button (controlId) during a session, kept until it is sent.
 */
@DatabaseTable(tableName = "locations")
public class GeotrackingLocationRecord {

    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "controlId")
    private String controlId;

    @DatabaseField(columnName = "sessionId")
    private String sessionId;

    @DatabaseField(columnName = "latitude")
    private double latitude;

    @DatabaseField(columnName = "longitude")
    private double longitude;

    @DatabaseField(columnName = "time")
    private Date time;

    /**
     * No-argument constructor used by ORMLite to build records when reading rows.
     */
    public GeotrackingLocationRecord() {
    }

    public Integer getId() {
        return id;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}

/*
 * Persists one reminder as a row of the alarms table through ORMLite, which maps each annotated
 * field to the named column. The id is generated by the database on insert and is null until then.
 * getRepeatPeriodInSec combines repeatPeriod with repeatUnit into seconds, and activeDays is
 * stored as one serialized value. A new record is ONE_SHOT, repeats DAILY and is active.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A reminder. ONE_SHOT fires once at startTime, ALARM every day at its time (activeDays name the
 * week days shown), REPEATBLE every repeatPeriod repeatUnits from startTime.
 */
@DatabaseTable(tableName = "alarms")
public class AlarmRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Type {
        ONE_SHOT,
        ALARM,
        /**
         * Enum columns hold the constant's name by ORMLite's default, so renaming a constant, this
         * spelling included, keeps existing rows from being read back.
         */
        REPEATBLE
    }

    public enum RepeatUnit {
        MINUTE(60),
        HOURLY(3600),
        DAILY(24 * 3600),
        WEEKLY(7 * 24 * 3600);

        /**
         * Length of one unit in seconds, used by getRepeatPeriodInSec.
         */
        private final int seconds;

        RepeatUnit(int seconds) {
            this.seconds = seconds;
        }
    }

    /**
     * Generated by the database on insert; null on a record that has not been created yet.
     */
    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "description")
    private String description;

    @DatabaseField(columnName = "appName")
    private String appName;

    @DatabaseField(columnName = "type")
    private Type type = Type.ONE_SHOT;

    @DatabaseField(columnName = "startTime")
    private Date startTime;

    @DatabaseField(columnName = "repeatPeriod")
    private int repeatPeriod;

    @DatabaseField(columnName = "repeatUnit")
    private RepeatUnit repeatUnit = RepeatUnit.DAILY;

    /**
     * The column is named snoozeDuration, so renaming this field does not change what is stored;
     * the value is in seconds.
     */
    @DatabaseField(columnName = "snoozeDuration")
    private int snoozeDuraionInSec;

    /**
     * Stored as a serialized Java object in one column, which is why the field is declared as the
     * Serializable ArrayList rather than List.
     */
    @DatabaseField(columnName = "activeDays", dataType = DataType.SERIALIZABLE)
    private ArrayList<Integer> activeDays = new ArrayList<Integer>();

    @DatabaseField(columnName = "ringtoneUri")
    private String ringtoneUri;

    @DatabaseField(columnName = "vibrate")
    private boolean vibrate;

    @DatabaseField(columnName = "isActive")
    private boolean active = true;

    public AlarmRecord() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public int getRepeatPeriod() {
        return repeatPeriod;
    }

    public void setRepeatPeriod(int repeatPeriod) {
        this.repeatPeriod = repeatPeriod;
    }

    /**
     * Period times the unit's seconds: 3 HOURLY gives 10800. The product is an int, so with WEEKLY
     * (604800 seconds) it stays in range only up to 3550 weeks.
     */
    public int getRepeatPeriodInSec() {
        return repeatPeriod * repeatUnit.seconds;
    }

    public RepeatUnit getRepeatUnit() {
        return repeatUnit;
    }

    public void setRepeatUnit(RepeatUnit repeatUnit) {
        this.repeatUnit = repeatUnit;
    }

    public int getSnoozeDuraionInSec() {
        return snoozeDuraionInSec;
    }

    public void setSnoozeDuraionInSec(int snoozeDuraionInSec) {
        this.snoozeDuraionInSec = snoozeDuraionInSec;
    }

    /**
     * Returns the stored list itself, so changes made through it change this record.
     */
    public List<Integer> getActiveDays() {
        return activeDays;
    }

    public void setActiveDays(List<Integer> activeDays) {
        // Copies the list, so later changes to the caller's list do not reach this record.
        this.activeDays = new ArrayList<Integer>(activeDays);
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}

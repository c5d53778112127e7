/*
 * A date/time form input set up from JSON, holding a display format, a default value, a
 * placeholder and a Calendar snapshot. The JSON constructor lets the superclass parse first, then
 * reads "format" and "default". "default" may be a plain value or an array. The Calendar is taken
 * when the control is created and taken again whenever the placeholder changes.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.HasDefaultValue;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

public class DatetimeInput extends LoginSignUpInput implements HasFieldId, HasDefaultValue {
	private final static String TAG = DatetimeInput.class.getName();

    private String defaultValue;
    /**
     * DATETIME is used only when "format" is missing. A present but unrecognised format becomes
     * TEXT through resolveType.
     */
    private DataType format = DataType.DATETIME;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    /**
     * Holds the moment of construction until setPlaceHolder takes a new snapshot.
     */
    private Calendar curDateTime = Calendar.getInstance();

    public DatetimeInput(SnappiiButton parent) {
        super(parent);
    }

    public DatetimeInput(SnappiiButton parent, JsonObject json) {
        super(parent, json);
        parseFromJson(json);
    }

    private void parseFromJson(JsonObject json) {
        JsonElement formatJson = json.get("format");
        if (formatJson != null) {
            // For example "date" gives DATE, and "boolean" gives TEXT.
            setFormat(DataType.resolveType(formatJson.getAsString()));
        }
        if (json.get("default") != null) {
            JsonElement dafaultValue = json.get("default");
            if (dafaultValue.isJsonArray()) {
                // Takes the first non-blank entry of the array
                JsonArray defaultValueArray = dafaultValue.getAsJsonArray();
                // An empty array, or one holding only blank strings, leaves defaultValue null.
                for (JsonElement defaultValueArrayItem : defaultValueArray) {
                    String defaultValue = defaultValueArrayItem.getAsString();
                    if (StringUtils.isNotBlank(defaultValue)) {
                        setDefaultValue(defaultValue);
                        break;
                    }
                }
            } else {
                // A non-array value is stored as it is, even when blank.
                setDefaultValue(dafaultValue.getAsString());
            }
        }
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
        // Changing the placeholder also resets the stored time to now.
        curDateTime = Calendar.getInstance();
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Returns the stored Calendar object itself, so a caller who changes it changes this control's
     * state.
     */
    public Calendar getCurDateTime() {
        return curDateTime;
    }

}

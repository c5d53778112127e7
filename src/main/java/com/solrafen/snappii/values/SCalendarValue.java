package com.solrafen.snappii.values;

import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Date, time or date-time value. The text is the calendar written in the device pattern of the
 * format, and text set from outside (formula results) is parsed back with that pattern.
 */
public class SCalendarValue extends SValue {

    private Calendar calendar;
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCalendarValue other) {
        super.copyTo(other);
        other.calendar = calendar != null ? (Calendar) calendar.clone() : null;
        other.format = format;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    @Override
    public String getTextValue() {
        return calendar != null ? DateTimeUtils.formatDateToLocalString(calendar.getTime(), format) : "";
    }

    @Override
    public void setTextValue(String textValue) {
        // Text that already shows the calendar leaves it as it is, seconds included.
        if (StringUtils.equals(textValue, getTextValue())) {
            return;
        }
        Date date = DateTimeUtils.localStringToDate(textValue, DateTimeUtils.getDateFieldType(format));
        if (date != null) {
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } else {
            calendar = null;
        }
    }

    public static SCalendarValue createEmpty() {
        SCalendarValue value = new SCalendarValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SCalendarValue clone(String newControlId) {
        SCalendarValue cloned = new SCalendarValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // Sent in the data source UTC format, which does not depend on the device settings.
        jsonObject.put("value", calendar != null ? DateTimeUtils.formatLocalDateTimeToUTC(format, calendar.getTime()) : "");
    }
}

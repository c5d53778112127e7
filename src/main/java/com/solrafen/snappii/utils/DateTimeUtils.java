/*
 * Converts dates between device-local display strings, fixed patterns used by formulas, and the
 * data source's ISO-like text with a zone offset. Display patterns come from getDateFormat,
 * getTimeFormat and getDateTimeFormat. These read the Android context's settings unless
 * BlyAppFixes.checkBlyApp matches the loaded app config, in which case java.text locale defaults
 * are used. The format and parse methods fetch these patterns again on every call. Field types
 * travel as the strings "date", "time" and "datetime"; the DataType overloads convert through
 * getDateFieldType and then delegate. Time-only data-source values carry a "0001-01-01" date
 * prefix, which the parse methods replace with today's date before parsing.
 */
package com.solrafen.snappii.utils;

import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DataType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class DateTimeUtils {
    private static final String TAG = DateTimeUtils.class.getSimpleName();
    /**
     * WEEK_IN_MSECS works out to 7 × 86,400,000 = 604,800,000; the _SECS constants are the same
     * spans in seconds.
     */
    public static final long MINUTE_IN_MSECS = 60 * 1000;
    public static final long HOUR_IN_MSEC = MINUTE_IN_MSECS * 60;
    public static final long DAY_IN_MSECS = HOUR_IN_MSEC * 24;
    public static final long WEEK_IN_MSECS = DAY_IN_MSECS * 7;
    public static final long MINUTE_IN_SECS = 60;
    public static final long HOUR_IN_SECS = MINUTE_IN_SECS * 60;
    public static final long DAY_IN_SECS = HOUR_IN_SECS * 24;
    public static final long WEEK_IN_SECS = DAY_IN_SECS * 7;

    public static final String TIME_FORMAT = "hh:mm a";
    public static final String TIME_FORMAT_FOR_FORMULAS = "hh:mm:ss a";

    /**
     * Everything except HH, mm, ss and Z is literal text, so a time prints like
     * "0001-01-01T14:05:00.0000000+0300". Its first ten characters also serve the parse methods as
     * the marker for time-only input.
     */
    public static final String TIME_FORMAT_FROM_DATASOURCE = "0001-01-01'T'HH:mm:ss.0000000Z";

    public static final String DATE_FORMAT = "MM/dd/yyyy";
    public static final String DATE_FORMAT_FROM_DATA_SOURCE = "yyyy-MM-dd";

    public static final String DATE_TIME_FORMAT = "MM/dd/yyyy, hh:mm a";
    public static final String DATE_TIME_FORMAT_FOR_FORMULAS = "MM/dd/yyyy, hh:mm:ss a";
    /**
     * The seven zeros are literal, so formatted values never carry real fractions and parsing
     * needs exactly that text; Z writes the offset in the form "+0000".
     */
    public static final String DATE_TIME_FORMAT_FROM_DATA_SOURCE = "yyyy-MM-dd'T'HH:mm:ss.0000000Z";
    /**
     * Millisecond pattern without a zone, used by the formula parser and as the second attempt in
     * parseUTCStringDate.
     */
    public static final String DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    public static final long DAY = DateUtils.DAY_IN_MILLIS;
    /**
     * These are fixed spans: MONTH is always 31 days and YEAR 365 days, regardless of the
     * calendar.
     */
    public static final long MONTH = DAY * 31;
    public static final long YEAR = DAY * 365;
    public static final long HOUR = DateUtils.HOUR_IN_MILLIS;
    public static final List<String> dayShortNames;

    static {
        // getShortWeekdays leaves index 0 empty because Calendar.SUNDAY is 1, so the slice from
        // index 1 leaves seven names starting with Sunday. The names are fixed at class load in
        // the default locale of that moment.
        String[] shortNames = (new DateFormatSymbols(Locale.getDefault())).getShortWeekdays();
        dayShortNames = Arrays.asList(ArrayUtils.subarray(shortNames, 1, shortNames.length));
    }

    /**
     * Non-time fields use the full data-source pattern. Time fields keep only the text after a
     * single "T" and parse it as "HH:mm:ss.SSS", so "0001-01-01T08:30:00.000" becomes
     * "08:30:00.000". The zone argument sets only the Calendar used to read fields, while parsing
     * uses the formatter's default zone. On a parse failure it logs and returns null.
     */
    private static Calendar parseDateTime(String fieldType, String txtValue, TimeZone timeZone) {
        try {
            final Calendar instance;
            if (timeZone != null) {
                instance = Calendar.getInstance(timeZone);
            } else {
                instance = Calendar.getInstance();
            }
            SimpleDateFormat sdf = new SimpleDateFormat();
            if (!fieldType.equals("time")) {
                sdf.applyPattern(DATE_TIME_FORMAT_FROM_DATA_SOURCE);
            } else {
                sdf.applyPattern("HH:mm:ss.SSS");

                String[] strArr = txtValue.split("T");
                if(strArr.length == 2){
                    txtValue = strArr[1];
                }
            }
            instance.setTime(sdf.parse(txtValue));
            return instance;
        } catch (ParseException e) {
            Log.e(TAG, "Failed datetime parsing: " + txtValue, e);
        }
        return null;
    }

    public static String getDateFormat() {
        String dateFormat;
        if (BlyAppFixes.checkBlyApp()) {
            dateFormat = BlyAppFixes.getDateFormat();
        } else {
            dateFormat = DATE_FORMAT;
            try {
                // Any exception, including a ClassCastException when the context's format is not a
                // SimpleDateFormat, leaves DATE_FORMAT in place.
                dateFormat = ((SimpleDateFormat) DateFormat.getDateFormat(SnappiiApplication.getContext())).toPattern();
            } catch (Exception ignored) {

            }
        }
        return dateFormat;
    }

    // Fixed time pattern used when passing values to formulas.
    public static String getTimeFormatForFormulas() {
        return TIME_FORMAT_FOR_FORMULAS;
    }

    public static String getTimeFormat() {
        String timeFormat;
        if (BlyAppFixes.checkBlyApp()) {
            timeFormat = BlyAppFixes.getTimeFormat();
        } else {
            timeFormat = TIME_FORMAT;
            try {
                // As in getDateFormat, any failure keeps TIME_FORMAT.
                timeFormat = ((SimpleDateFormat) DateFormat.getTimeFormat(SnappiiApplication.getContext())).toPattern();
            } catch (Exception ignored) {

            }
        }
        return timeFormat;
    }

    // Fixed date-time pattern used when passing values to formulas.
    public static String getDateTimeFormatForFormulas() {
        return DATE_TIME_FORMAT_FOR_FORMULAS;
    }

    /**
     * Joins the device date and time patterns with a space, so "M/d/yy" and "h:mm a" give "M/d/yy
     * h:mm a". If either format is not a SimpleDateFormat, DATE_TIME_FORMAT is used; unlike the
     * two single getters, exceptions here are not caught.
     */
    public static String getDateTimeFormat() {
        String dateTimeFormat;
        if (BlyAppFixes.checkBlyApp()) {
            dateTimeFormat = BlyAppFixes.getDateTimeFormat();
        } else {
            java.text.DateFormat dateFormat  = DateFormat.getDateFormat(SnappiiApplication.getContext());
            java.text.DateFormat timeFormat = DateFormat.getTimeFormat(SnappiiApplication.getContext());
            if (dateFormat instanceof SimpleDateFormat && timeFormat instanceof  SimpleDateFormat) {
                String datePart = ((SimpleDateFormat) dateFormat).toPattern();
                String timePart = ((SimpleDateFormat) timeFormat).toPattern();
                dateTimeFormat = datePart + " " + timePart;
            } else {
                dateTimeFormat = DATE_TIME_FORMAT;
            }
        }
        return dateTimeFormat;
    }

    public static String formatDateToLocalString(Date date, DataType dataFieldType) {
        String dateFieldType = getDateFieldType(dataFieldType);
        return formatDateToLocalString(date, dateFieldType);

    }

    /**
     * The constructor pattern is always replaced. "datetime" and "date" pick their own patterns,
     * and any other string, "time" included, gets the time pattern. Output uses the device's
     * default zone.
     */
    public static String formatDateToLocalString(Date date, String dataFieldType) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
        sdf.setTimeZone(TimeZone.getDefault());

        String value;
        if (dataFieldType.equals("datetime")) {
            sdf.applyPattern(getDateTimeFormat());
            value = sdf.format(date);
        } else if (dataFieldType.equals("date")) {
            sdf.applyPattern(getDateFormat());
            value = sdf.format(date);
        } else {
            sdf.applyPattern(getTimeFormat());
            value = sdf.format(date);
        }

        return value;
    }

    public static String formatDateToLocalStringForFormulas(Date date, DataType dataFieldType) {
        String dateFieldType = getDateFieldType(dataFieldType);
        return formatDateToLocalStringForFormulas(date, dateFieldType);

    }

    /**
     * Datetime and time use the fixed formula patterns with seconds, but date still uses the
     * device date pattern, so the date part of formula text can vary by device.
     */
    public static String formatDateToLocalStringForFormulas(Date date, String dataFieldType) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");
        sdf.setTimeZone(TimeZone.getDefault());

        String value;
        if (dataFieldType.equals("datetime")) {
            sdf.applyPattern(getDateTimeFormatForFormulas());
            value = sdf.format(date);
        } else if (dataFieldType.equals("date")) {
            sdf.applyPattern(getDateFormat());
            value = sdf.format(date);
        } else {
            sdf.applyPattern(getTimeFormatForFormulas());
            value = sdf.format(date);
        }

        return value;
    }

    /**
     * Only the caller's format is used, because applyPattern overwrites the constructor pattern.
     * Text that is blank after trimming returns null, and so does a failed parse, which is logged.
     * A null string throws at trim.
     */
    public static Date localStringToDateWithFormat(String dateString, String format) {
        dateString = dateString.trim();
        Date result = null;
        if (StringUtils.isNotEmpty(dateString)) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            sdf.applyPattern(format);
            try {
                result = sdf.parse(dateString);
            } catch (ParseException e) {
                Log.e(TAG, "localStringToDateWithFormat", e);
            }
        }
        return result;
    }

    /**
     * Chooses the pattern as formatDateToLocalString does, so text formatted there parses back
     * with the same field type, though with only the precision the pattern carries. Blank input
     * logs a warning and returns null, and so does a parse failure.
     */
    public static Date localStringToDate(String date, String dataFieldType) {
        Date value = null;

        if (StringUtils.isNotBlank(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());

            try {
                if (dataFieldType.equals("datetime")) {
                    sdf.applyPattern(getDateTimeFormat());
                } else if (dataFieldType.equals("date")) {
                    sdf.applyPattern(getDateFormat());
                } else {
                    sdf.applyPattern(getTimeFormat());
                }

                value = sdf.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.w(TAG, "Empty string date to parsing");
        }

        return value;
    }

    /**
     * Parses local display text with the pattern for fieldType, then formats it through the Date
     * overload; a parse failure yields "".
     */
    public static String formatLocalDateTimeToUTC(String fieldType, String txtValue) {
        String out = "";
        try {
            SimpleDateFormat sdf;
            if (fieldType.equals("date"))
                sdf = new SimpleDateFormat(getDateFormat());
            else
                if (fieldType.equals("datetime"))
                    sdf = new SimpleDateFormat(getDateTimeFormat());
                else
                    sdf = new SimpleDateFormat(getTimeFormat());
            Date parse =  sdf.parse(txtValue);
            out = formatLocalDateTimeToUTC(fieldType, parse);
        } catch (ParseException e) {
            Log.e(TAG, "Failed datetime parsing: " + txtValue, e);
        }
        return out;
    }

    public static String formatLocalDateTimeToUTC(DataType fieldType, Date date) {
        String type = getDateFieldType(fieldType);
        return formatLocalDateTimeToUTC(type, date);
    }

    public static String formatLocalDateTimeToUTC(DataType fieldType, String date) {
        String type = getDateFieldType(fieldType);
        return formatLocalDateTimeToUTC(type, date);
    }

    /**
     * DATE maps to "date" and TIME to "time"; every other value, DATETIME included, maps to
     * "datetime".
     */
    public static String getDateFieldType(DataType fieldType) {
        String type;
        switch (fieldType) {
            case DATE:
                type = "date";
                break;
            case TIME:
                type = "time";
                break;
            case DATETIME:
            default:
                type = "datetime";
        }
        return type;
    }

    /**
     * Time values get today's date so the printed offset is today's, and they print as the
     * placeholder-date pattern in local time. Date values have their clock zeroed, and both the
     * calendar and the formatter switch to the first zone ID with zero raw offset before the time
     * is read. Datetime values print the local clock with the device offset. The fraction is
     * always printed as the seven literal zeros.
     */
    public static String formatLocalDateTimeToUTC(String fieldType, Date parse) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(parse);

        SimpleDateFormat outFormat = new SimpleDateFormat(DateTimeUtils.DATE_TIME_FORMAT_FROM_DATA_SOURCE);
        if ("time".equals(fieldType)) {
            Calendar now = Calendar.getInstance();
            cal.set(Calendar.YEAR, now.get(Calendar.YEAR));
            cal.set(Calendar.MONTH, now.get(Calendar.MONTH));
            cal.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DATE));

            outFormat = new SimpleDateFormat(DateTimeUtils.TIME_FORMAT_FROM_DATASOURCE);
        } else if ("date".equals(fieldType)) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            outFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
        }

        return outFormat.format(cal.getTime());
    }

    /**
     * Parses with the millisecond pattern in the device zone. Text containing the placeholder date
     * is time-only: the placeholder becomes today's date so the parse applies today's offset, and
     * then the date is reset to 1 January 1970 with the clock kept, e.g. "0001-01-01T09:15:00.000"
     * gives 09:15 local on 1970-01-01. Other text parses directly, and a mismatch throws
     * ParseException.
     */
    public static Date parseUTCStringDateForFormulas(String utcDateString) throws ParseException {
        SimpleDateFormat sdf = new SimpleDateFormat();
        sdf.applyPattern(DateTimeUtils.DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE);
        sdf.setTimeZone(TimeZone.getDefault());
        Date date;
        if (utcDateString.contains(DateTimeUtils.TIME_FORMAT_FROM_DATASOURCE.substring(0, 10))) {
            SimpleDateFormat shortDateFormat = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_FROM_DATA_SOURCE);
            String dateString = shortDateFormat.format(Calendar.getInstance().getTime());
            String dTxtValue = utcDateString.replace(DateTimeUtils.TIME_FORMAT_FROM_DATASOURCE.substring(0, 10), dateString);
            Date newDate = sdf.parse(dTxtValue);

            Calendar cal = Calendar.getInstance();
            cal.setTime(newDate);

            cal.set(Calendar.YEAR, 1970);
            cal.set(Calendar.MONTH, 0);
            cal.set(Calendar.DAY_OF_MONTH, 1);
            date = cal.getTime();
        } else {
            date = sdf.parse(utcDateString);
        }
        return date;
    }

    /**
     * "date" values parse as yyyy-MM-dd in the device zone. For other values the placeholder date
     * is swapped for today's date and the text is parsed with the data-source pattern in the first
     * zero-offset zone; a Z offset in the text overrides that zone. On failure the millisecond
     * pattern is tried in the same zone, and if that also fails the error is logged and a
     * ParseException carrying the original string is thrown.
     */
    public static Date parseUTCStringDate(String utcDateString, String dateType) throws ParseException {
        Date date;
        if ("date".equals(dateType)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_FROM_DATA_SOURCE, Locale.US);
            date = simpleDateFormat.parse(utcDateString);
        } else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DateTimeUtils.DATE_TIME_FORMAT_FROM_DATA_SOURCE, Locale.US);

            simpleDateFormat.setTimeZone(TimeZone.getTimeZone(TimeZone.getAvailableIDs(0)[0]));
            SimpleDateFormat shortDateFormat = new SimpleDateFormat(DateTimeUtils.DATE_FORMAT_FROM_DATA_SOURCE, Locale.US);

            String dateString = shortDateFormat.format(Calendar.getInstance().getTime());
            // Replacement changes only time-only input; full dates contain no placeholder and pass
            // through unchanged.
            String dTxtValue = utcDateString.replace(DateTimeUtils.TIME_FORMAT_FROM_DATASOURCE.substring(0, 10), dateString);
            try {
                date = simpleDateFormat.parse(dTxtValue);
            } catch (ParseException e) {
                simpleDateFormat.applyPattern(DateTimeUtils.DATE_TIME_FORMAT_FROM_GLOBAL_DATA_SOURCE);

                try {
                    date = simpleDateFormat.parse(dTxtValue);
                } catch (ParseException exc) {
                    Log.e(TAG, exc.getMessage());
                    throw new ParseException(utcDateString, 0);
                }

            }

        }
        return date;
    }

    /**
     * The Calendar uses the "UTC" zone, so field reads give UTC values of the parsed instant.
     */
    public static Calendar parseUTCDateTime(String fieldType, String txtValue) {
        return parseDateTime(fieldType, txtValue, TimeZone.getTimeZone("UTC"));
    }

    public static Calendar parseLocalDateTime(String fieldType, String txtValue) {
        return parseDateTime(fieldType, txtValue, null);
    }



    /**
     * Alternate patterns taken from java.text defaults for the JVM default locale, used by the
     * outer getters whenever checkBlyApp is true.
     */
    public static class BlyAppFixes {

        /**
         * Returns true only when a config is loaded and its app database id equals one of the four
         * listed values; with no config it returns false.
         */
        private static boolean checkBlyApp() {
            boolean checkBlyApp = false;

            // if there is an app config then it is possible to check the app through it;
            if (SnappiiApplication.getConfig() != null) {
                Integer appDbId = SnappiiApplication.getConfig().getAppDbId();
                if (appDbId == 69355 || appDbId == 69411 || appDbId == 5715 || appDbId == 69690) {
                    checkBlyApp = true;
                }
            }
            return checkBlyApp;
        }

        public static String getDateFormat() {
            // SHORT date style, or DATE_FORMAT when the instance is not a SimpleDateFormat.
            java.text.DateFormat dateInstance = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
            return dateInstance instanceof SimpleDateFormat ? ((SimpleDateFormat) dateInstance).toPattern() : DATE_FORMAT;
        }

        public static String getTimeFormat() {
            // MEDIUM time style, or TIME_FORMAT when the instance is not a SimpleDateFormat.
            java.text.DateFormat timeInstance = java.text.DateFormat.getTimeInstance(java.text.DateFormat.MEDIUM);
            return timeInstance instanceof SimpleDateFormat ? ((SimpleDateFormat) timeInstance).toPattern() : TIME_FORMAT;
        }

        public static String getDateTimeFormat() {
            java.text.DateFormat dateTimeInstance = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);
            return dateTimeInstance instanceof SimpleDateFormat ? ((SimpleDateFormat) dateTimeInstance).toPattern() : DateTimeUtils.getDateTimeFormat();
        }
    }

}

/*
 * Supplies chart-configuration helpers: display date patterns for axis values, frequency counts of
 * string items, enums that map configuration text to chart settings, and series colors. Each enum
 * stores its configuration text and returns it from toString. Each enum's fromString goes through
 * the shared getEnumValueByString, which matches trimmed input case-insensitively against that
 * text, so the string constants and toString must stay in step. Colors come from the fixed
 * PIE_COLORS palette by index, and indexes past its end get a random RGB color. Date patterns are
 * delegated to DateTimeUtils, so chart labels follow the same device or app-specific patterns as
 * the rest of the app.
 */
package com.solrafen.snappii.utils;

import android.graphics.Color;

import com.solrafen.snappii.config.controls.DataType;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

public class ChartUtils {
    private static final String TAG = ChartUtils.class.getSimpleName();
    /**
     * Axis type texts are matched after trimming and ignoring case, so " Numeric " resolves to
     * NUMERIC.
     */
    private static final String CHART_AXIS_TYPE_TEXT = "text";
    private static final String CHART_AXIS_TYPE_TIME = "time";
    private static final String CHART_AXIS_TYPE_DATE = "date";
    private static final String CHART_AXIS_TYPE_DATETIME = "datetime";
    private static final String CHART_AXIS_TYPE_NUMERIC = "numeric";
    private static final String CHART_AXIS_TYPE_DO_NOT_USE = "_dontuse_";
    private static final String LEGEND_POSITION_LEFT = "Left";
    private static final String LEGEND_POSITION_RIGHT = "Right";
    private static final String LEGEND_POSITION_CENTER = "Center";
    private static final String LEGEND_POSITION_NONE = "None";
    private static final String CHART_TYPE_LINE = "LineChart";
    private static final String CHART_TYPE_COLUMN = "ColumnChart";
    private static final String CHART_TYPE_BAR = "BarChart";
    private static final String CHART_TYPE_PIE = "PieChart";
    private static final String CHART_TYPE_SCATTER = "ScatterChart";
    /**
     * Several enums share the text "None"; each lookup scans only its own enum's constants, so the
     * shared text does not clash.
     */
    private static final String CHART_REFRESH_NONE = "None";
    private static final String CHART_REFRESH_AUTO = "Auto";
    private static final String CHART_REFRESH_MANUAL = "Manual";
    private static final String MARKET_TYPE_NONE = "None";
    private static final String MARKET_TYPE_CIRCLE = "Circle";
    private static final String MARKET_TYPE_SQUARE = "Square";
    private static final String MARKET_TYPE_RHOMBUS = "Rhombus";
    private static final String LINE_TYPE_NONE = "None";
    private static final String LINE_TYPE_LINE = "Line";
    private static final String LINE_TYPE_DOTTED = "Dotted";
    private static final String LINE_TYPE_DASHED = "Dashed";
    /**
     * Sixteen fixed colors indexed by getColor: indexes 0 to 15 always return the same color, and
     * higher indexes are not wrapped around but replaced by random colors.
     */
    public static final int[] PIE_COLORS = {
            Color.rgb(192, 255, 140),
            Color.rgb(255, 247, 140),
            Color.rgb(255, 208, 140),
            Color.rgb(140, 234, 255),
            Color.rgb(255, 140, 157),
            Color.rgb(179, 100, 53),
            Color.rgb(64, 89, 128),
            Color.rgb(149, 165, 124),
            Color.rgb(217, 184, 162),
            Color.rgb(191, 134, 134),
            Color.rgb(179, 48, 80),
            Color.rgb(193, 37, 82),
            Color.rgb(255, 102, 0),
            Color.rgb(245, 199, 0),
            Color.rgb(106, 150, 31),
            Color.DKGRAY
    };

    /**
     * TIME and DATE get their own patterns; DATETIME and any other DataType fall through to the
     * combined pattern. A new formatter is built on every call because the pattern is read from
     * current settings.
     */
    public static SimpleDateFormat getSimpleDateFormat(DataType type) {
        SimpleDateFormat dateFormat;
        switch (type) {
            case TIME :
                dateFormat = new SimpleDateFormat(DateTimeUtils.getTimeFormat());
                break;
            case DATE :
                dateFormat = new SimpleDateFormat(DateTimeUtils.getDateFormat());
                break;
            case DATETIME : default :
                dateFormat = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
                break;
        }
        return dateFormat;
    }

    /**
     * Counts occurrences in one pass: the first sighting stores 1 and each later one adds 1. For
     * ["a","b","a"] the result is {a=2, b=1}; an empty list gives an empty map.
     */
    public static Map<String, Integer> findFrequencyAllItemMap(List<String> list) {
        Map<String, Integer> map = new HashMap<>();
        for (String temp : list) {
            Integer count = map.get(temp);
            map.put(temp, (count == null) ? 1 : count + 1);
        }
        return map;
    }

    /**
     * Copying into a TreeMap makes keys iterate in natural string order, e.g. ["b","a","b"] gives
     * {a=1, b=2}; a null element, which the HashMap accepts, makes this copy throw
     * NullPointerException.
     */
    public static Map<String, Integer> findFrequencyAllItemMapSorted(List<String> list) {
        Map<String, Integer> map = findFrequencyAllItemMap(list);
        Map<String, Integer> treeMap = new TreeMap<>(map);
        return treeMap;
    }

    /**
     * toString returns the configuration text rather than the constant name, and that text is what
     * fromString compares against.
     */
    public enum ChartAxisType {
        TEXT(CHART_AXIS_TYPE_TEXT),
        TIME(CHART_AXIS_TYPE_TIME),
        DATE(CHART_AXIS_TYPE_DATE),
        DATETIME(CHART_AXIS_TYPE_DATETIME),
        NUMERIC(CHART_AXIS_TYPE_NUMERIC),
        DO_NOT_USE(CHART_AXIS_TYPE_DO_NOT_USE);

        private String type;

        ChartAxisType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        /**
         * Null throws NullPointerException and unmatched text throws IllegalArgumentException,
         * e.g. "text " resolves to TEXT but "string" throws.
         */
        public static ChartAxisType fromString(String typeString) {
            return getEnumValueByString(ChartAxisType.class, typeString);
        }
    }

    public enum ChartLegendPosition {
        NONE(LEGEND_POSITION_NONE),
        LEFT(LEGEND_POSITION_LEFT),
        CENTER(LEGEND_POSITION_CENTER),
        RIGHT(LEGEND_POSITION_RIGHT);

        private String position;

        ChartLegendPosition(String position) {
            this.position = position;
        }

        @Override
        public String toString() {
            return position;
        }

        public static ChartLegendPosition fromString(String positionString) {
            return getEnumValueByString(ChartLegendPosition.class, positionString);
        }
    }

    /**
     * Matching ignores case, so both "PieChart" and "piechart" give PIE.
     */
    public enum ChartType {
        LINE(CHART_TYPE_LINE),
        COLUMN(CHART_TYPE_COLUMN),
        BAR(CHART_TYPE_BAR),
        PIE(CHART_TYPE_PIE),
        SCATTER(CHART_TYPE_SCATTER);

        private String type;

        ChartType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartType fromString(String typeString) {
            return getEnumValueByString(ChartType.class, typeString);
        }
    }

    public enum ChartRefresh {
        NONE(CHART_REFRESH_NONE),
        AUTO(CHART_REFRESH_AUTO),
        MANUAL(CHART_REFRESH_MANUAL);

        private String type;

        ChartRefresh(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartRefresh fromString(String typeString) {
            return getEnumValueByString(ChartRefresh.class, typeString);
        }
    }

    public enum ChartMarkerType {
        NONE(MARKET_TYPE_NONE),
        CIRCLE(MARKET_TYPE_CIRCLE),
        SQUARE(MARKET_TYPE_SQUARE),
        RHOMBUS(MARKET_TYPE_RHOMBUS);

        private String type;

        ChartMarkerType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartMarkerType fromString(String typeString) {
            return getEnumValueByString(ChartMarkerType.class, typeString);
        }
    }

    public enum ChartLineType {
        NONE(LINE_TYPE_NONE),
        LINE(LINE_TYPE_LINE),
        DOTTED(LINE_TYPE_DOTTED),
        DASHED(LINE_TYPE_DASHED);

        private String type;

        ChartLineType(String type) {
            this.type = type;
        }

        @Override
        public String toString() {
            return type;
        }

        public static ChartLineType fromString(String typeString) {
            return getEnumValueByString(ChartLineType.class, typeString);
        }
    }

    /**
     * A negative index throws ArrayIndexOutOfBoundsException. Indexes of 16 or more get a fresh
     * random color on each call, so the same index can give different colors.
     */
    public static int getColor(int i) {
        if(i < PIE_COLORS.length){
            return PIE_COLORS[i];
        }
        else{
            return generateRandomColor();
        }
    }

    /**
     * Each channel is drawn uniformly from 0 to 255 inclusive, and Color.rgb makes the result
     * fully opaque.
     */
    public static int generateRandomColor() {
        Random random = new Random();
        int r = random.nextInt(256);
        int g = random.nextInt(256);
        int b = random.nextInt(256);

        return Color.rgb(r, g, b);
    }

    /**
     * Compares against each constant's toString, not name(), and returns the first match in
     * declaration order. The name is trimmed on every comparison and matched ignoring case. Null
     * input throws NullPointerException, and no match throws IllegalArgumentException naming the
     * input and the enum class.
     */
    private static <T extends Enum<T>> T getEnumValueByString(Class<T> type, String name) {
        if (name == null)
            throw new NullPointerException("Name is null");
        for (T t : type.getEnumConstants()) {
            if (name.trim().equalsIgnoreCase(t.toString()))
                return t;
        }
        throw new IllegalArgumentException(name + " - enum type is not found in " + type);
    }
}

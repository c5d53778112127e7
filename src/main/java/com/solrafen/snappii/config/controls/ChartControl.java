/*
 * Holds a chart control's settings read from a JSON object: chart type, legend position, refresh
 * mode, colors, axes, one or more axis data items, sort options and pie slice colors. The JSON
 * constructors run parseFromJson, which sets a field only when its key is present, so absent keys
 * leave defaults such as zero colors, empty strings and null enums. getSelectQuery then builds one
 * server query per axis data item from that item's source, aggregates, grouping and search
 * conditions plus the control-wide sort options. The filter methods spread values to, or gather
 * them from, every axis data item's search conditions.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ChartAxis;
import com.solrafen.snappii.config.ChartAxisDataItem;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartControl extends FormInput implements HasFieldId, ServerFilteredControl {

    private static final String TAG = ChartControl.class.getSimpleName();

    private static final String X_AXIS_KEY = "xAxis";

    private static final String Y_AXIS_KEY = "yAxis";

    private static final String AXIS_DATA_KEY = "chartAxisData";

    private static final String REFRESH_DATA_KEY = "refreshData";

    private static final String TITLE_KEY = "chartTitle";

    private static final String TYPE_KEY = "chartType";

    private static final String LEGEND_POSITION_KEY = "legendPosition";

    private static final String RATES_CONTENT_KEY = "ratesContent";

    private static final String GRID_COLOR_KEY = "gridLinesColor";

    private static final String AXISES_COLOR_KEY = "axisesColor";

    private static final String GRID_BG_COLOR_KEY = "gridBGColor";

    private static final String LEGEND_BG_COLOR_KEY = "legendBGColor";

    private static final String EMPTY_DATA_MESSAGE_KEY = "emptyDataMessage";

    private static final String PIE_COLORS_KEY = "pieColors";

    private static final String PIE_VALUE_TEXT_KEY = "valueText";

    private static final String PIE_VALUE_COLOR_KEY = "valueColor";

    private static final String INTERVAL_REFRESH_KEY = "intervalRefresh";

    private static final String IS_DRAW_VALUES_KEY = "isDrawValues";

    private static final String SORT_OPTIONS_KEY = "chartSortOptions";

    /**
     * Not read from JSON; stays FieldId.EMPTY until setFieldId is called.
     */
    private FieldId fieldId = FieldId.EMPTY;

    /**
     * This and the other three color fields hold the int from
     * Config.jsonToAppColor(...).toColor(), and stay 0 when their key is absent.
     */
    private int axisColor;

    private int gridBgColor;

    private int gridColor;

    private int legendBgColor;

    private String emptyDataMessage = "";

    private String chartTitle = "";

    private List<ChartAxisDataItem> chartAxisDataItems = new ArrayList<>();

    private ChartAxis chartAxisX;

    private ChartAxis chartAxisY;

    private ChartUtils.ChartType chartType;

    /**
     * Not parsed here, and getSelectQuery takes its id from each axis data item instead of this
     * field.
     */
    private int dataSourceId;

    private ChartUtils.ChartRefresh showRefreshButton;

    private ChartUtils.ChartLegendPosition legendPosition;

    private String ratesExpression;

    /**
     * Maps a slice's text to its color; filled by parsePieColors.
     */
    private Map<String, Integer> colorsMap = new HashMap<>();

    private int intervalRefresh;

    private boolean isDrawValues;

    /**
     * Replaced during parsing by whatever parseServerSortConditions returns.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

    /**
     * Unlike the button-only constructor, this one parses chart settings, without copying any
     * button.
     */
    public ChartControl(JsonObject json, Config config) {
        parseFromJson (json, config);
    }

    /**
     * Leaves every chart setting at its field default, since nothing is parsed.
     */
    public ChartControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public ChartControl(SnappiiButton snappiiButton, JsonObject json, Config config) {
        super(snappiiButton);
        parseFromJson (json, config);
    }

    /**
     * A missing chartType or legendPosition is only logged; parsing goes on and the field stays
     * null.
     */
    private void parseFromJson(JsonObject json, Config config) {
        JsonElement jsonChartType = json.get(TYPE_KEY);
        if (jsonChartType != null) {
            chartType = ChartUtils.ChartType.fromString (jsonChartType.getAsString());
        } else {
            Log.e(TAG, "Missed chartType");
        }

        JsonElement jsonLegendPosition = json.get(LEGEND_POSITION_KEY);
        if (jsonLegendPosition != null) {
            legendPosition = ChartUtils.ChartLegendPosition.fromString (jsonLegendPosition.getAsString());
        } else {
            Log.e(TAG, "Missed legendPosition");
        }

        JsonElement showRefreshButtonJson = json.get(REFRESH_DATA_KEY);
        if (showRefreshButtonJson != null) {
            showRefreshButton = ChartUtils.ChartRefresh.fromString(showRefreshButtonJson.getAsString());
        }

        JsonElement emptyDataMessageJson = json.get(EMPTY_DATA_MESSAGE_KEY);
        if (emptyDataMessageJson != null) {
            emptyDataMessage = emptyDataMessageJson.getAsString();
        }

        JsonElement ratesContentJson = json.get(RATES_CONTENT_KEY);
        if (ratesContentJson != null) {
           ratesExpression = ratesContentJson.getAsString();
        }

		// Only the integer 1 enables sharing; any other number disables it.
		if (json.get("isSharingEnabled") != null) {
            setSharingEnabled(json.get("isSharingEnabled").getAsInt() == 1);
        }

        JsonElement chartTitleJson = json.get(TITLE_KEY);
        if (chartTitleJson != null) {
            chartTitle = chartTitleJson.getAsString();
        }

        JsonElement intervalRefreshJson = json.get(INTERVAL_REFRESH_KEY);
        if (intervalRefreshJson != null) {
            intervalRefresh = intervalRefreshJson.getAsInt();
        }

        JsonElement isDrawValuesJson = json.get(IS_DRAW_VALUES_KEY);
        if (isDrawValuesJson != null) {
            // Same rule as sharing: 1 means true, other numbers false.
            isDrawValues = 1 == isDrawValuesJson.getAsInt();
        }

        JsonElement jsonAxisX = json.get(X_AXIS_KEY);
        // A JSON null or a non-object value is skipped here, leaving the axis null.
        if (jsonAxisX != null && !jsonAxisX.isJsonNull() && jsonAxisX.isJsonObject()) {
            JsonObject chartAxisObj = jsonAxisX.getAsJsonObject();
            chartAxisX = ChartAxis.parseChartAxis(chartAxisObj);
        }

        JsonElement jsonAxisY = json.get(Y_AXIS_KEY);
        if (jsonAxisY != null && !jsonAxisY.isJsonNull() && jsonAxisY.isJsonObject()) {
            JsonObject chartAxisObj = jsonAxisY.getAsJsonObject();
            chartAxisY = ChartAxis.parseChartAxis(chartAxisObj);
        }

        // there may be array of items or one
        JsonElement axisData = json.get(AXIS_DATA_KEY);
        // Each array element must be an object, as getAsJsonObject requires. A single object
        // becomes a one-element list; a value that is neither leaves the list empty, and that
        // empty list is still passed to parseChartAxisData.
        if (axisData != null) {
            List<JsonObject> listAxisData = new ArrayList<>();
            if (axisData.isJsonArray()) {
                JsonArray jsonArray = axisData.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    listAxisData.add(jsonObjectItem);
                }
            } else if (axisData.isJsonObject()) {
                listAxisData.add(axisData.getAsJsonObject());
            }
            chartAxisDataItems = ChartAxisDataItem.parseChartAxisData(listAxisData, config);
        }

        JsonElement axisColorJson = json.get(AXISES_COLOR_KEY);
        if (axisColorJson != null) {
            // The color value must be a JSON object, as getAsJsonObject requires.
            axisColor = Config.jsonToAppColor (axisColorJson.getAsJsonObject()).toColor();
        }

        JsonElement gridColorJson = json.get(GRID_COLOR_KEY);
        if (gridColorJson != null) {
            gridColor = Config.jsonToAppColor (gridColorJson.getAsJsonObject()).toColor();
        }

        JsonElement gridBgColorJson = json.get(GRID_BG_COLOR_KEY);
        if (gridBgColorJson != null) {
            gridBgColor = Config.jsonToAppColor (gridBgColorJson.getAsJsonObject()).toColor();
        }

        JsonElement legendBgColorJson = json.get(LEGEND_BG_COLOR_KEY);
        if (legendBgColorJson != null) {
            legendBgColor = Config.jsonToAppColor (legendBgColorJson.getAsJsonObject()).toColor();
        }

        JsonElement listSortOptions = json.get(SORT_OPTIONS_KEY);
        // Runs whether or not the key is present, so it receives null when chartSortOptions is
        // absent.
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);

        JsonElement pieColorsJson = json.get(PIE_COLORS_KEY);
        if (pieColorsJson != null) {
            parsePieColors(pieColorsJson);
        }
    }

    /**
     * Accepts an array of objects or one object and adds each valueText/valueColor pair to
     * colorsMap. Entries missing either key are skipped. The map is not cleared, and a repeated
     * text keeps the last color: two entries with text "A" leave one key "A" holding the second
     * color.
     */
    private void parsePieColors(JsonElement colors) {
        List<JsonObject> colorsList = new ArrayList<>();
        if (colors.isJsonArray()) {
            JsonArray jsonArray = colors.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                colorsList.add(jsonObjectItem);
            }
        } else if (colors.isJsonObject()) {
            colorsList.add(colors.getAsJsonObject());
        }

        if (!colorsList.isEmpty()) {
            for (JsonObject colorObject : colorsList) {
                JsonElement valueTextJson = colorObject.get(PIE_VALUE_TEXT_KEY);
                JsonElement valueColorJson = colorObject.get(PIE_VALUE_COLOR_KEY);
                if (valueTextJson != null && valueColorJson != null) {
                    String text = valueTextJson.getAsString();
                    int color = Config.jsonToAppColor (valueColorJson.getAsJsonObject()).toColor();
                    colorsMap.put(text, color);
                }
            }
        }
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public ChartUtils.ChartRefresh getShowRefreshButton() {
        return showRefreshButton;
    }

    public ChartUtils.ChartType getChartType() {
        return chartType;
    }

    public int getIntervalRefresh() {
        return intervalRefresh;
    }

    public boolean isDrawValues() {
        return isDrawValues;
    }

    public ChartAxis getChartAxisX() {
        return chartAxisX;
    }

    public ChartAxis getChartAxisY() {
        return chartAxisY;
    }

    public ChartUtils.ChartLegendPosition getLegendPosition() {
        return legendPosition;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public List<ChartAxisDataItem> getChartAxisDataItems() {
        return chartAxisDataItems;
    }

    public ParsingUtils.ServerSortConditions getServerSortOptions() {
        return serverSortOptions;
    }

    /**
     * Builds the query for one axis data item. The sort options are shared by all items of this
     * control, while aggregates, grouping and filters come from the item. The result is whatever
     * the item's search conditions return after applying themselves to the query.
     */
    public SelectDataQuery getSelectQuery(ChartAxisDataItem chartAxisDataItem) {
        int dataSourceId = chartAxisDataItem.getDataSourceId();
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setAggregates(chartAxisDataItem.getAggregates());
        query.setGroupBy(chartAxisDataItem.getGroupByClause());
        // Integer.MAX_VALUE asks for all rows in a single page.
        query.setPageSize(Integer.MAX_VALUE);
        // set sort options
        query.setSortOptions(this.getServerSortOptions().serverSortOptions);
        // then set data if it was aggregate function or field name
        List<DataField> dataFields = getDataSourceAxisFields(dataSourceId, chartAxisDataItem);
        // With no matching visible fields, no select fields are set on the query.
        if (!dataFields.isEmpty()) {
            query.setSelectFields(dataFields);
        }
        // then use additional filters
        return chartAxisDataItem.getServerSearchOptions().assignToQuery(query);
    }

    /**
     * Picks the data source's visible fields whose id matches the item's X field or its Y field.
     * When the item has an aggregate-function map, Y is the field name of that map's first entry,
     * so the map must then hold at least one entry. Otherwise Y is getFieldIdY. Example: X "date"
     * with a sum over "amount" yields the visible fields "date" and "amount", in the data source's
     * field order.
     */
    private List<DataField> getDataSourceAxisFields(int dataSourceId, ChartAxisDataItem dataItem) {
        List<DataField> allFields = new ArrayList<>();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
        for (DataField field : dataSource.getFields()) {
            String fieldIdY;
            if (dataItem.getAggregates() != null && dataItem.getAggregates().getAggregateFunctions() != null) {
                Map.Entry<String,AggregateFunction> entry = dataItem.getAggregates().getAggregateFunctions().entrySet().iterator().next();
                fieldIdY = entry.getValue().getFieldName();
            } else {
                fieldIdY = dataItem.getFieldIdY();
            }
            if (!field.isHidden() && (field.getId().equals(dataItem.getFieldIdX()) || field.getId().equals(fieldIdY))) {
                allFields.add(field);
            }
        }
        return allFields;
    }

    /**
     * The same map object is stored in every item, not copied, so all items share it.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                dataItem.getServerSearchOptions().searchFilterValues = values;
            }
        }
    }

    /**
     * Merges every item's filter values into a new map; where two items share a key, the later
     * item's value wins.
     */
    @Override
    public HashMap<String, SValue> getFilterValues() {
        HashMap<String, SValue> sValueMap = new HashMap<>();
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ParsingUtils.ServerSearchConditions conditions = dataItem.getServerSearchOptions();
                if (conditions != null && conditions.searchFilterValues != null) {
                    sValueMap.putAll(conditions.searchFilterValues);
                }
            }
        }
        return sValueMap;
    }

    /**
     * Concatenates each item's variables in item order; duplicates are kept.
     */
    @Override
    public List<String> getFilterVariables() {
        List<String> variables = new ArrayList<>();
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                variables.addAll(dataItem.getServerSearchOptions().getVariables());
            }
        }
        return variables;
    }

    /**
     * True only when the list is non-empty and every item has ready, non-null conditions. The
     * first item that fails returns false at once, and an empty list also gives false. Example:
     * with two items where the first is ready and the second is not, the result is false.
     */
    @Override
    public boolean isFilterReady() {
        boolean filterReady = false;
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ParsingUtils.ServerSearchConditions conditions = dataItem.getServerSearchOptions();
                if (conditions != null && conditions.isFilterReady()) {
                    filterReady = true;
                } else {
                    return false;
                }
            }
        }
        return filterReady;
    }

    /**
     * Clears the maps in place. After setFilterValues, every item holds the caller's map, so that
     * map is emptied too.
     */
    @Override
    public void clearFilterValues() {
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ParsingUtils.ServerSearchConditions conditions = dataItem.getServerSearchOptions();
                if (conditions != null && conditions.searchFilterValues != null) {
                    conditions.searchFilterValues.clear();
                }
            }
        }
    }

    public int getAxisColor() {
        return axisColor;
    }

    public int getGridBgColor() {
        return gridBgColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getLegendBgColor() {
        return legendBgColor;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    /**
     * Null when ratesContent was absent.
     */
    public String getRatesExpression() {
        return ratesExpression;
    }

    /**
     * Returns the live map, so callers' changes affect this control.
     */
    public Map<String, Integer> getPieColorsMap() {
        return colorsMap;
    }
}

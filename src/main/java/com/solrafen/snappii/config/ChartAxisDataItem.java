/*
 * Parses one chart data series from JSON: the data source and X/Y fields that feed it, its title,
 * marker, line style and colour, optional group-by and aggregation settings, and optional server
 * search options. parseChartAxisData builds one item per JSON object in the list. Each item then
 * reads its own keys and looks up the data source in the supplied Config for group-by and search
 * parsing. Absent keys leave the defaults set on the fields.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.GroupByClause;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.ChartUtils;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChartAxisDataItem {
    private static final String TAG = ChartAxisDataItem.class.getSimpleName();
    private static final String DATA_SOURCE_ID_KEY = "dataSourceId";
    private static final String FIELD_ID_X_KEY = "fieldIdX";
    private static final String FIELD_ID_Y_KEY = "fieldIdY";
    private static final String DATA_TITLE_KEY = "dataTitle";
    private static final String MARKER_TYPE_KEY = "markerType";
    private static final String LINE_TYPE_KEY = "lineType";
    private static final String LINE_COLOR_KEY = "lineColor";



    private static final String GROUP_BY_SETTINGS_KEY = "groupBySettings";
    private static final String SEARCH_OPTIONS_KEY = "chartSearchOptions";
    private static final String GROUP_BY_KEY = "groupBy";
    private static final String AGGREGATION_KEY = "aggregations";

    private Aggregates aggregates;
    private GroupByClause groupByClause;
    private int dataSourceId;
    private String fieldIdX;
    private String fieldIdY;
    /**
     * Defaults used when the JSON omits a key: empty title, NONE marker and line types, colour 0
     * and empty search conditions.
     */
    private String dataTitle="";
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    private int lineColor;
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();


    public int getDataSourceId() {
        return dataSourceId;
    }

    public String getFieldIdX() {
        return fieldIdX;
    }

    public String getFieldIdY() {
        return fieldIdY;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public int getLineColor(){ return  lineColor;    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() { return serverSearchOptions; }

    /**
     * A null list yields an empty list, not null, and the items keep the order of the JSON list.
     */
    public static List<ChartAxisDataItem> parseChartAxisData(List<JsonObject> listJsonAxisData, final Config config){
        List<ChartAxisDataItem> listAxisData   = new ArrayList<ChartAxisDataItem>();
        if(listJsonAxisData!=null)
        {
            // iterating  axis data
            Iterator it = listJsonAxisData.iterator();
            while(it.hasNext())
            {
                // The iterator is raw, so each element is cast back to JsonObject.
                JsonObject jAxisDataItem = (JsonObject) it.next();
                listAxisData.add((new ChartAxisDataItem()).parseChartAxisDataItem(jAxisDataItem.getAsJsonObject(), config));
            }
        }
        return listAxisData;
    }

    private ChartAxisDataItem parseChartAxisDataItem(JsonElement  rawJson, final Config config){

        // Anything that is not a JSON object leaves the item with its defaults.
        if (rawJson == null || rawJson.isJsonNull() || !rawJson.isJsonObject()) return this;

        JsonObject jsonObject =  rawJson.getAsJsonObject();

        // The data source id is read first because the group-by and search option steps below look
        // the data source up by it; run earlier, they would use id 0.
        JsonElement jsonValue = jsonObject.get(DATA_SOURCE_ID_KEY);
        if(jsonValue != null) dataSourceId = jsonValue.getAsInt();

        jsonValue = jsonObject.get(FIELD_ID_X_KEY);
        // Angle brackets are stripped, so "<price>" becomes "price".
        if(jsonValue != null) fieldIdX = jsonValue.getAsString().replace("<","").replace(">","");

        jsonValue = jsonObject.get(FIELD_ID_Y_KEY);
        if(jsonValue != null) fieldIdY = jsonValue.getAsString().replace("<","").replace(">","");

        jsonValue = jsonObject.get(DATA_TITLE_KEY);
        if(jsonValue != null) dataTitle = jsonValue.getAsString();

        jsonValue = jsonObject.get(MARKER_TYPE_KEY);
        if(jsonValue != null)
            {
               String markerTypeString = jsonValue.getAsString();
               markerType = ChartUtils.ChartMarkerType.fromString(markerTypeString);
            }

        jsonValue = jsonObject.get(LINE_TYPE_KEY);
        if(jsonValue != null)
            {
                String lineTypeString = jsonValue.getAsString();
                lineType = ChartUtils.ChartLineType.fromString(lineTypeString);
            }

        jsonValue = jsonObject.get(LINE_COLOR_KEY);
        if(jsonValue != null)
            {
                // The colour object goes through Config.jsonToAppColor and is stored as the int
                // returned by toColor.
                lineColor = Config.jsonToAppColor(jsonValue.getAsJsonObject()).toColor();
            }

        jsonValue = jsonObject.get(GROUP_BY_SETTINGS_KEY);
        if (jsonValue != null) {
               parseGroupBySettings(jsonValue, config);
        }

        jsonValue = jsonObject.get(SEARCH_OPTIONS_KEY);
        if (jsonValue != null) {
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            JsonObject jsonSearchOptions = jsonValue.getAsJsonObject();
            // Request params are parsed whenever search options exist. When "isEnabled" is true,
            // the whole conditions object is then replaced by the result of parseServerConditions;
            // a missing "isEnabled" counts as false.
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(jsonSearchOptions, dataSource);
            if (jsonSearchOptions.get("isEnabled") != null && jsonSearchOptions.get("isEnabled").getAsBoolean()) {
                serverSearchOptions = ParsingUtils.parseServerConditions(jsonValue, dataSource);
            }
        }
        return this;
    }

    private void parseGroupBySettings(JsonElement  rawJson, final Config config){

        JsonObject jsonObject =  rawJson.getAsJsonObject();
        if(jsonObject.isJsonObject())
        {
            // Group-by and aggregations are parsed independently, and either stays null if its key
            // is absent.
            JsonElement jsonGroupBy = jsonObject.get(GROUP_BY_KEY);
            if (jsonGroupBy != null) {
                groupByClause = GroupByClause.parseGroupBy(jsonGroupBy, config.getDataSourceById(getDataSourceId()));
            }


            JsonElement jsonAggregation = jsonObject.get(AGGREGATION_KEY);
            if (jsonAggregation != null) {
                aggregates  = Aggregates.parseAggregates(jsonAggregation);
            }
        }
    }

    /**
     * Null unless the group-by settings contained an "aggregations" key.
     */
    public Aggregates getAggregates(){
        return  aggregates;
    }
    /**
     * Null unless the settings contained "groupBy"; the clause is parsed against this item's data
     * source.
     */
    public GroupByClause getGroupByClause(){
        return  groupByClause;
    }
}

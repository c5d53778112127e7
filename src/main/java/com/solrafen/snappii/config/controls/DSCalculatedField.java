/*
 * Configures a calculated field whose value is an aggregate computed on the server over one data
 * source, built from JSON when constructed. The constructor lets the superclass read the shared
 * JSON, then parseFromJson reads the aggregate formula, data source id, field id, sort options and
 * search options; parseSearchOptions may replace the whole search-conditions object. Filter values
 * passed in through the ServerFilteredControl methods are kept inside serverSearchOptions, which
 * is where getSelectQuery and getServerSearchConditionList later read them. getFieldType turns the
 * aggregate's target field into a DataType by looking that field up in the application config's
 * data source.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
    private AggregateFunction aggregateFunction;

    private int dataSourceId;

    /**
     * parseFromJson always reassigns this from parseServerSortConditions, even when
     * listSortOptions is missing, so this initial object is replaced.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * Stays in use when listSearchOptions is missing or disabled; the filter accessors and
     * getSelectQuery read it with no null check.
     */
    private ParsingUtils.ServerSearchConditions serverSearchOptions = new ParsingUtils.ServerSearchConditions();


    public DSCalculatedField(SnappiiButton parent, JsonObject json, Config config) {
        super(parent, json, config);
        // Runs after the superclass constructor and the field initialisers, so the values parsed
        // here overwrite the defaults above.
        parseFromJson(json, config);
    }

    private void parseFromJson(JsonObject json, Config config) {
        // Without a formula, none() is used, because getDsFieldType and getFieldType call
        // aggregateFunction without checking it.
        if (json.get("formula") != null) {
            aggregateFunction = AggregateFunction.fromString(json.get("formula").getAsString());
        } else {
            aggregateFunction = AggregateFunction.none();
        }

        // If the key is missing, dataSourceId stays 0.
        if (json.get("dataSourceId") != null) {
            dataSourceId = json.get("dataSourceId").getAsInt();
        }

        if (json.get("fieldId") != null) {
            setFieldId(FieldId.parseFromJson(json, "fieldId"));
        }

        // The type is set to DATASOURCE whatever the JSON holds.
        setTypeCalculatedField(DataType.DATASOURCE);
        JsonElement listSortOptions = json.get("listSortOptions");
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);

        JsonElement listSearchOptions = json.get("listSearchOptions");
        // Skips a missing key and an explicit JSON null; both leave the default search conditions.
        if (listSearchOptions != null && !listSearchOptions.isJsonNull()) {
            parseSearchOptions(listSearchOptions, config);
            // This must come after parseSearchOptions, which may swap in a new conditions object.
            // The request params are then set on whichever object is current, even when search is
            // disabled. It depends on dataSourceId having been parsed earlier.
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptions.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values) {
        // Stores the caller's map itself, so the clear in clearFilterValues also empties that
        // caller's map.
        serverSearchOptions.searchFilterValues = values;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return serverSearchOptions.searchFilterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public boolean isFilterReady() {
        return serverSearchOptions.isFilterReady();
    }

    @Override
    public void clearFilterValues() {
        // The map can be null if none was ever set or null was passed in.
        if (serverSearchOptions.searchFilterValues != null) {
            serverSearchOptions.searchFilterValues.clear();
        }
    }

    private void parseSearchOptions(JsonElement listSearchOptions, Config config) {
        JsonObject json = listSearchOptions.getAsJsonObject();
        // A missing or false isEnabled returns early and keeps the existing conditions.
        if (json.get("isEnabled") == null || !json.get("isEnabled").getAsBoolean()) {
            return;
        }
        DataSource dataSource = config.getDataSourceById(getDataSourceId());
        ParsingUtils.ServerSearchConditions conditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        serverSearchOptions = conditions;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public List<WhereItem> getServerSearchConditionList() {
        // The where items come from the object that replaceVariables returns, not directly from
        // serverSearchOptions.
        ParsingUtils.ServerSearchConditions newConditions = serverSearchOptions.replaceVariables();
        return newConditions.whereItems;
    }

    public SelectDataQuery getSelectQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setAggregateFunction(this.getAggregateFunction());
        query.setDataSourceId(this.getDataSourceId());
        query.setSortOptions(serverSortOptions.serverSortOptions);
        // The current search conditions, filter values included, are written onto the query with
        // its aggregate, data source and sort.
        this.getServerFilter().assignToQuery(query);
        return query;
    }

    /**
     * If the aggregate names no field, every function type except CUSTOM gives "numeric" and
     * CUSTOM gives "text". Otherwise the field's declared type is read from the data source. A
     * missing data source or field gives "", which getFieldType turns into TEXT.
     */
    public String getDsFieldType() {
        String type;
        String fieldName = aggregateFunction.getAffectedField();
        if (StringUtils.isEmpty(fieldName)) {
            type = aggregateFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.CUSTOM
                    ? "numeric"
                    : "text";
        } else {
            DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
            if (dataSource == null) {
                type = "";
            } else {
                DataField dsField = dataSource.getFieldById(fieldName);
                type = (dsField != null) ? dsField.getFieldType() : "";
            }
        }
        return type;
    }

    @Override
    public DataType getFieldType() {
        DataType type;
        // COUNT is always NUMBER, with no data source lookup. For other functions the type text
        // decides: "boolean" gives BOOLEAN, and an unmatched text such as "location" gives TEXT.
        if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.COUNT) {
            type = DataType.NUMBER;
        } else {
            String typeText = this.getDsFieldType();
            if (typeText.equals("datetime")) {
                type = DataType.DATETIME;
            } else if (typeText.equals("date")) {
                type = DataType.DATE;
            } else if (typeText.equals("time")) {
                type = DataType.TIME;
            } else if (typeText.equals("numeric")) {
                type = DataType.NUMBER;
            } else if (typeText.equals("boolean")) {
                type = DataType.BOOLEAN;
            } else {
                type = DataType.TEXT;
            }
        }
        return type;
    }

    public ParsingUtils.ServerSearchConditions getServerFilter() {
        return serverSearchOptions;
    }

}

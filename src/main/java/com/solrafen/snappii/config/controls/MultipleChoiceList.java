/*
 * Holds the settings of a choice-list input: whether one or several values may be picked, how the
 * list is shown, the delimiter for joined values, and where the choices come from. parseFromJson
 * reads the control's JSON and takes one of two branches. The static-list branch fills options and
 * allowAddOptions. The data-source branch builds a ChoiceFromDBOptions with search conditions,
 * request params and sort options, resolved against a data source from Config. The filter methods
 * read and write that same ChoiceFromDBOptions' server search options, so in static-list mode they
 * work on the default, unconfigured instance.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, ServerFilteredControl {

    private static final String TAG = MultipleChoiceList.class.getName();

    public static final String DELIMITER_DEFAULT = ", ";

    public static enum SelectionType {
        SINGLE, MULTIPLE
    }

    public static enum ViewMode {
        STANDARD, EXTENDED
    }

    public static enum ChoiceListSource {
        DATA_SOURCE, STATIC_LIST
    }

    /**
     * Defaults to SINGLE; parseFromJson overwrites it every time it runs.
     */
    private SelectionType selectionType = SelectionType.SINGLE;

    /**
     * Starts as an empty list and stays empty when the static options array is empty or the list
     * comes from a data source.
     */
    private List<String> options = new ArrayList<String>();
    private boolean allowAddOptions;

    private FieldId fieldId = FieldId.EMPTY;

    private String placeHolder = "";

    /**
     * Null until setDelimiter runs; parseFromJson always sets it, but the copy-only constructor
     * leaves it null.
     */
    private String delimiter;

    /**
     * A default instance, replaced in data-source mode by the one parseFromJson builds.
     */
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();

    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;

    private ViewMode viewMode = ViewMode.STANDARD;

    public MultipleChoiceList(SnappiiButton ctrl) {
        super(ctrl);
    }

    public MultipleChoiceList(SnappiiButton ctrl, JsonObject controlJson, Config config) {
        super(ctrl, controlJson);

        parseFromJson(controlJson, config);
    }

    public void parseFromJson(JsonObject controlJson, Config config) {
        JsonElement selectionTypeEl = controlJson.get("selectionType");
        if (selectionTypeEl != null) {
            // Only the exact, case-sensitive "single" gives SINGLE; "multiple", "Single" or any
            // other string gives MULTIPLE.
            setSelectionType("single".equals(selectionTypeEl.getAsString()) ? SelectionType.SINGLE : SelectionType.MULTIPLE);
        } else {
            setSelectionType(SelectionType.SINGLE);
        }
        JsonElement viewModeEl = controlJson.get("viewMode");
        if (viewModeEl != null) {
            // Only the exact text "Extended View" selects EXTENDED; anything else falls back to
            // STANDARD.
            boolean isExtended = "Extended View".equals(viewModeEl.getAsString());
            setViewMode(isExtended ? ViewMode.EXTENDED : ViewMode.STANDARD);
        } else {
            setViewMode(ViewMode.STANDARD);
        }

        // Data-source mode needs the key present with integer value 1; a missing key or a value of
        // 0 selects the static list.
        if (controlJson.get("useOptionsDataSource") != null
                && controlJson.get("useOptionsDataSource").getAsInt() == 1) {
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);
            // data source
            ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
            // Neither key is checked, so optionDataSourceId and bindingFieldId must both exist in
            // data-source mode or the getAs call fails on Gson's null.
            dbOptions.setDataSourceId(controlJson.get("optionDataSourceId").getAsInt());
            dbOptions.setFieldId(controlJson.get("bindingFieldId").getAsString());

            if (controlJson.get("multiChoiceParentControl") != null) {
                dbOptions.setParentMultipleInputId(controlJson.get("multiChoiceParentControl").getAsString());
            }

            // load search options
            JsonObject resOptions = null;
            // A key that holds JSON null counts as absent, so no search conditions are set on the
            // new options.
            if (controlJson.has("listSearchOptions") && !controlJson.get("listSearchOptions").isJsonNull()) {
                resOptions = controlJson.get("listSearchOptions").getAsJsonObject();
            }
            // set search options
            if (resOptions != null && !resOptions.isJsonNull()) {
                // Conditions and request params are both parsed against the data source that
                // Config finds by the id read above.
                dbOptions.setServerSearchOptions(
                        ParsingUtils.parseServerConditions(resOptions, config.getDataSourceById(dbOptions.getDataSourceId())));
                dbOptions.getServerSearchOptions().requestParams =
                        ParsingUtils.parseRequestParams(resOptions, config.getDataSourceById(dbOptions.getDataSourceId()));
            }

            JsonElement sortOptionsEl = controlJson.get("listSortOptions");
            // Runs even when listSortOptions is missing, passing null to the parser and storing
            // whatever serverSortOptions it returns.
            dbOptions.setSortOptions(ParsingUtils.parseServerSortConditions(sortOptionsEl).serverSortOptions);

            // From here the field holds this instance, which the block at the end of the method
            // reads again.
            setDbOptions(dbOptions);
        } else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);
            // The static branch reads allowAddOptions and options without checks, so both keys
            // must exist. Only the string "1" enables adding options.
            setAllowAddOptions("1".equals(controlJson.get("allowAddOptions").getAsString()));
            JsonArray jsonOptions = controlJson.get("options").getAsJsonArray();
            // An empty array skips setOptions, so the list already held is kept.
            if (jsonOptions.size() > 0) {
                List<String> options = new ArrayList<String>();
                for (int i = 0; i < jsonOptions.size(); i++) {
                    options.add(jsonOptions.get(i).getAsString());
                }
                setOptions(options);
            }
        }

        // delimiter
        JsonElement delimiterEl = controlJson.get("delimiter");
        // With no delimiter key this uses ", ". Any value given then goes through setDelimiter's
        // trailing-space rule.
        String delimiter = delimiterEl != null ? delimiterEl.getAsString() : DELIMITER_DEFAULT;
        setDelimiter(delimiter);

        // In data-source mode the request params are parsed a second time from the same
        // listSearchOptions and assigned over the earlier value.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE) {
            // load search options
            if (controlJson.has("listSearchOptions") && !controlJson.get("listSearchOptions").isJsonNull()) {
                JsonObject resOptions = controlJson.get("listSearchOptions").getAsJsonObject();
                dbOptions.getServerSearchOptions().requestParams =
                        ParsingUtils.parseRequestParams(resOptions, config.getDataSourceById(dbOptions.getDataSourceId()));
            }
        }
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this control;
     * setOptions likewise keeps the passed reference.
     */
    public List<String> getOptions() {
        return options;
    }

    public void setOptions(List<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        // Adds one trailing space unless the value is empty or already ends with one: "," becomes
        // ", ", "; " stays as it is, and "" stays empty. A null argument fails on length().
        this.delimiter = delimiter.length() > 0 && !delimiter.endsWith(" ") ? delimiter + " " : delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    /**
     * For filter values
     */

    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues) {
        // Replaces the map inside the server search options, which getServerFilter also returns,
        // so both see the new values.
        getDbOptions().getServerSearchOptions().searchFilterValues = filterValues;
    }

    @Override
    public HashMap<String, SValue> getFilterValues() {
        return getDbOptions().getServerSearchOptions().searchFilterValues;
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    @Override
    public boolean isFilterReady() {
    	// Returns false when no options object is set; otherwise the search options decide whether
    	// every filter value is ready.
    	return dbOptions != null ? dbOptions.getServerSearchOptions().isFilterReady() : false;
    }
    
    @Override
    public void clearFilterValues() {
        // Empties the map in place, so a map obtained earlier from getFilterValues is emptied too.
        if (getDbOptions() != null && getDbOptions().getServerSearchOptions().searchFilterValues != null) {
            getDbOptions().getServerSearchOptions().searchFilterValues.clear();
        }
    }

    public ParsingUtils.ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }
}

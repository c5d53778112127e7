/*
 * Holds the identifier of a data field read from the app config. The identifier is either a single
 * string or, when the JSON value is an array, a map from data source id to field id. Every parsed
 * id has its angle brackets stripped first. getId picks the single id or the first mapped one, and
 * getId(dsId) looks up one data source. The isDontUse methods then treat a blank or sentinel id as
 * a field that must not be used.
 */
package com.solrafen.snappii.config;

import android.util.SparseArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.DataField;

import org.apache.commons.lang3.StringUtils;

public class FieldId {

    /**
     * Sentinel id that marks a field as unused; isDontUse reports true for it just as for a blank
     * id.
     */
    public static final String DONTUSE = "_dontuse_";

    /**
     * Shared instance that keeps the DONTUSE default, so isDontUse() on it is true.
     */
    public static final FieldId EMPTY = new FieldId();

    private String fieldId = DONTUSE;
    private boolean isMultiId = false;
    /**
     * Only parseMultiId sets this, so it stays null for single ids and getId(Integer) then falls
     * back to getId().
     */
    private SparseArray<String> fieldIds;

    public static FieldId parseFromJson(JsonElement json, String propertyKey) {
        final JsonObject jsonObject = json.getAsJsonObject();
        final JsonElement fieldIdJson = jsonObject.get(propertyKey);
        return parseFromJson(fieldIdJson);
    }

    /**
     * A JSON array becomes a multi id; any other element is read with getAsString as one id.
     */
    public static FieldId parseFromJson(JsonElement fieldIdJson) {
        FieldId idStorage = new FieldId();
        if (fieldIdJson.isJsonArray()) {
            parseMultiId(idStorage, fieldIdJson.getAsJsonArray());
        } else {
            parseSingleId(idStorage, fieldIdJson.getAsString());
        }
        return idStorage;
    }

    public static FieldId fromString(String string) {
        FieldId fieldId = new FieldId();
        parseSingleId(fieldId, string);
        return fieldId;
    }

    public static FieldId fromDataField(DataField dataField) {
        FieldId fieldId =new FieldId();
        parseSingleId(fieldId, dataField.getId());
        return fieldId;
    }

    private static void parseSingleId(FieldId idStorage, String string) {
        idStorage.isMultiId = false;
        idStorage.fieldId = prepareFieldId(string);
    }

    private static void parseMultiId(FieldId idStorage, JsonArray fieldIdJsonArray) {
        idStorage.isMultiId = true;
        // SparseArray.put replaces an existing key, so a repeated dsId keeps the last fieldId in
        // array order.
        SparseArray<String> fieldIds = new SparseArray<>(fieldIdJsonArray.size());

        for (JsonElement fieldIdJsonEl : fieldIdJsonArray) {
            JsonObject fieldIdJsonObject = fieldIdJsonEl.getAsJsonObject();
            int dataSourceId = fieldIdJsonObject.get("dsId").getAsInt();
            String fieldId = prepareFieldId(fieldIdJsonObject.get("fieldId").getAsString());

            fieldIds.put(dataSourceId, fieldId);
        }

        idStorage.fieldIds = fieldIds;
    }

    private static String prepareFieldId(String fieldId) {
        // For example, "<price>" becomes "price"; brackets are removed anywhere in the string, not
        // only at the ends.
        return fieldId.replace("<", "").replace(">", "");
    }

    public String getId() {
        return isMultiId ? getFirstFieldId() : fieldId;
    }

    /**
     * When the map is used, an unknown dataSourceId gives null instead of falling back, and
     * isDontUse(Integer) then reports true.
     */
    public String getId(Integer dataSourceId) {
        return fieldIds != null && fieldIds.size() > 0 && dataSourceId != null
                ? fieldIds.get(dataSourceId)
                : getId();
    }

    public boolean isDontUse() {
        return isDontUse(getId());
    }

    public boolean isDontUse(Integer datasourceId) {
        return isDontUse(getId(datasourceId));
    }

    /**
     * StringUtils.isBlank is true for null, empty and whitespace-only strings, so a missing map
     * entry also counts as unused.
     */
    private boolean isDontUse(String fieldId) {
        return StringUtils.isBlank(fieldId) || DONTUSE.equals(fieldId);
    }

    private String getFirstFieldId() {
        return fieldIds.valueAt(0);
    }
}

/*
 * Describes one configured field of a data source. parseFromJson builds it from JSON and fills a
 * default for each missing key, and DataSource.parceFromJson picks its primary key through
 * isPrimaryKey. Equality and hashing use only id, name and field type, so two fields that differ
 * only in their flags or enum values count as equal.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One field of a data source. The field type is the data source type name: text, numeric, date,
 * time, datetime, boolean, location, image, audio, video, address, enum and so on.
 */
public class DataField implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Arrays.asList gives a fixed-size list, so add or remove on what getSystemFields returns
     * throws UnsupportedOperationException.
     */
    private static final List<String> SYSTEM_FIELDS = Arrays.asList("snappii_userid", "snappii_primary_key",
            "snappii_last_update", "snappii_is_deleted");

    private String id;
    private String name;
    /**
     * These defaults matter for a field made by the constructor; parseFromJson sets each of these
     * fields itself except enumValues.
     */
    private String fieldType = "text";
    private boolean hidden;
    private boolean searchable = true;
    private boolean sortable = true;
    private boolean primaryKey;
    /**
     * Null, not an empty list, when the JSON has no enumValues array.
     */
    private List<String> enumValues;

    /**
     * Fields every record carries besides the configured ones.
     */
    public static List<String> getSystemFields() {
        return SYSTEM_FIELDS;
    }

    /**
     * Keys: id, name, type, hidden, searchable, sortable, primaryKey, enumValues[].
     */
    static DataField parseFromJson(JsonObject json) {
        DataField field = new DataField();
        // The id is required: for a missing key Gson's get returns null, and the getAsString call
        // then throws a NullPointerException.
        field.id = json.get("id").getAsString();
        // The name falls back to the id, so {"id":"price"} gives the name "price".
        field.name = json.has("name") ? json.get("name").getAsString() : field.id;
        field.fieldType = json.has("type") ? json.get("type").getAsString() : "text";
        // hidden and primaryKey are true only when present and true; searchable and sortable are
        // true unless present and false, so {"searchable":false} gives searchable false and
        // sortable true.
        field.hidden = json.has("hidden") && json.get("hidden").getAsBoolean();
        field.searchable = !json.has("searchable") || json.get("searchable").getAsBoolean();
        field.sortable = !json.has("sortable") || json.get("sortable").getAsBoolean();
        field.primaryKey = json.has("primaryKey") && json.get("primaryKey").getAsBoolean();
        // An enumValues value that is not an array is ignored and leaves the list null; each
        // element is read as a string, so the number 3 becomes "3".
        if (json.has("enumValues") && json.get("enumValues").isJsonArray()) {
            JsonArray values = json.getAsJsonArray("enumValues");
            field.enumValues = new ArrayList<String>();
            for (JsonElement value : values) {
                field.enumValues.add(value.getAsString());
            }
        }
        return field;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public void setSearchable(boolean searchable) {
        this.searchable = searchable;
    }

    public boolean isSortable() {
        return sortable;
    }

    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    boolean isPrimaryKey() {
        return primaryKey;
    }

    public List<String> getEnumValues() {
        return enumValues;
    }

    public void setEnumValues(List<String> enumValues) {
        this.enumValues = enumValues;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared rather than instanceof, so an instance of a subclass never equals a
        // plain DataField.
        if (o == null || getClass() != o.getClass()) return false;
        DataField that = (DataField) o;
        if (id != null ? !id.equals(that.id) : that.id != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return fieldType != null ? fieldType.equals(that.fieldType) : that.fieldType == null;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals with the usual 31 multiplier, so equal fields
        // always get equal hashes.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (fieldType != null ? fieldType.hashCode() : 0);
        return result;
    }
}

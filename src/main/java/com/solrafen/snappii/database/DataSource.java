/*
 * Holds one data source of the app definition, built by parceFromJson. Parsing turns the type and
 * scope strings into enums, settles on a primary key field through three fallbacks, then reads
 * relationships, web service settings and common settings. Callers get the web service settings as
 * the actions provider when present and a plain provider otherwise. The lists start empty and the
 * getters return them as they are, so changes made through a getter change this object.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.database.relationship.Relationship;

import java.util.ArrayList;
import java.util.List;

/**
 * A data source of the app definition: its fields, where its rows live (scope) and its kind.
 */
public class DataSource {

    public static final String PRIMARY_KEY_FIELD_ID = "snappii_primary_key";

    public enum Type {
        STANDARD("standard"),
        FAVORITES("favorites"),
        WEB_SERVICE("webService"),
        GEOTRACKING_DYNAMO_DB("geotrackingDynamoDb");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Matches either the config value or the constant name, ignoring case, so "webservice" and
         * "WEB_SERVICE" both give WEB_SERVICE; an unknown value, or null, gives STANDARD.
         */
        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return STANDARD;
        }
    }

    /**
     * GLOBAL rows are kept by the server, LOCAL rows on the device.
     */
    public enum Scope {
        GLOBAL("global"),
        LOCAL("local");

        private final String value;

        Scope(String value) {
            this.value = value;
        }

        /**
         * Matches the same way as Type.fromValue; an unknown value, or null, gives GLOBAL.
         */
        public static Scope fromValue(String value) {
            for (Scope scope : values()) {
                if (scope.value.equalsIgnoreCase(value) || scope.name().equalsIgnoreCase(value)) {
                    return scope;
                }
            }
            return GLOBAL;
        }
    }

    public static class CommonSettings {
        /**
         * False unless the JSON's commonSettings object holds copyDataAtLocal set to true.
         */
        private boolean copyDataAtLocal;

        /**
         * Whether the server rows are copied into this data source on the first run.
         */
        public boolean isCopyDataAtLocal() {
            return copyDataAtLocal;
        }
    }

    private int id;
    private String name;
    private Type type = Type.STANDARD;
    private Scope scope = Scope.GLOBAL;
    private String tableName;
    private List<DataField> fields = new ArrayList<DataField>();
    private DataField primaryKeyField;
    private List<Relationship> relationships = new ArrayList<Relationship>();
    private DataSourceWebServiceSettings webSettings;
    private CommonSettings commonSettings = new CommonSettings();

    /**
     * Keys: id, name, type (standard, favorites, webService, geotrackingDynamoDb), scope (global,
     * local; favorites default to local), tableName (DynamoDB table), fields[] (see DataField), relationships[] (see
     * Relationship), webService (see DataSourceWebServiceSettings), commonSettings.copyDataAtLocal.
     */
    public static DataSource parceFromJson(JsonObject json) {
        DataSource dataSource = new DataSource();
        // id and name are required; if either key is missing, get returns null and the next call
        // throws a NullPointerException.
        dataSource.id = json.get("id").getAsInt();
        dataSource.name = json.get("name").getAsString();
        if (json.has("type")) {
            dataSource.type = Type.fromValue(json.get("type").getAsString());
        }
        // An explicit scope wins even for favorites, so type favorites with scope "global" stays
        // GLOBAL.
        if (json.has("scope")) {
            dataSource.scope = Scope.fromValue(json.get("scope").getAsString());
        } else if (dataSource.type == Type.FAVORITES) {
            dataSource.scope = Scope.LOCAL;
        }
        // Without tableName the name is used, so the name "Visits" gives the table "Visits".
        dataSource.tableName = json.has("tableName") ? json.get("tableName").getAsString() : dataSource.name;
        if (json.has("fields")) {
            for (JsonElement fieldJson : json.getAsJsonArray("fields")) {
                DataField field = DataField.parseFromJson(fieldJson.getAsJsonObject());
                dataSource.fields.add(field);
                // If several fields are marked primaryKey, the last one in array order wins.
                if (field.isPrimaryKey()) {
                    dataSource.primaryKeyField = field;
                }
            }
        }
        // Second choice: a configured field whose id is snappii_primary_key.
        if (dataSource.primaryKeyField == null) {
            dataSource.primaryKeyField = dataSource.getFieldById(PRIMARY_KEY_FIELD_ID);
        }
        // Last choice: a numeric field with that id is made up here, so getPrimaryKeyField is
        // never null after parsing; it is not added to fields, so getFieldById still returns null
        // for that id.
        if (dataSource.primaryKeyField == null) {
            dataSource.primaryKeyField = new DataField();
            dataSource.primaryKeyField.setId(PRIMARY_KEY_FIELD_ID);
            dataSource.primaryKeyField.setName(PRIMARY_KEY_FIELD_ID);
            dataSource.primaryKeyField.setFieldType("numeric");
        }
        if (json.has("relationships")) {
            for (JsonElement relationshipJson : json.getAsJsonArray("relationships")) {
                dataSource.relationships.add(Relationship.parseFromJson(relationshipJson.getAsJsonObject()));
            }
        }
        // A webService value that is not an object is ignored and leaves webSettings null, which
        // sends getDataSourceActionsProvider to the plain provider.
        if (json.has("webService") && json.get("webService").isJsonObject()) {
            dataSource.webSettings = DataSourceWebServiceSettings.ParseFromJson(json.getAsJsonObject("webService"));
        }
        if (json.has("commonSettings") && json.get("commonSettings").isJsonObject()) {
            JsonObject commonJson = json.getAsJsonObject("commonSettings");
            // A commonSettings object without the key sets copyDataAtLocal to false.
            dataSource.commonSettings.copyDataAtLocal = commonJson.has("copyDataAtLocal") && commonJson.get("copyDataAtLocal").getAsBoolean();
        }
        return dataSource;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * LOCAL is the only other scope, so every LOCAL data source reports false here.
     */
    public boolean isRemote() {
        return scope == Scope.GLOBAL;
    }

    /**
     * The DynamoDB table of a GEOTRACKING_DYNAMO_DB data source.
     */
    public String getTableName() {
        return tableName;
    }

    public List<DataField> getFields() {
        return fields;
    }

    /**
     * Searches fields in list order and returns the first match, or null; a null fieldId matches
     * nothing because equals(null) is false.
     */
    public DataField getFieldById(String fieldId) {
        for (DataField field : fields) {
            if (field.getId() != null && field.getId().equals(fieldId)) {
                return field;
            }
        }
        return null;
    }

    public DataField getPrimaryKeyField() {
        return primaryKeyField;
    }

    public List<Relationship> getRelationships() {
        return relationships;
    }

    /**
     * Null unless the data source is backed by a web service.
     */
    public DataSourceWebServiceSettings getWebSettings() {
        return webSettings;
    }

    /**
     * When there are no web settings, each call makes a new SimpleDataSourceActionsProvider.
     */
    public DataSourceActionsProvider getDataSourceActionsProvider() {
        return webSettings != null ? webSettings : new SimpleDataSourceActionsProvider();
    }

    public CommonSettings getCommonSettings() {
        return commonSettings;
    }
}

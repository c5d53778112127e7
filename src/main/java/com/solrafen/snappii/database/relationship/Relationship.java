package com.solrafen.snappii.database.relationship;

import com.google.gson.JsonObject;

/**
 * Link between a parent and a child data source: the child's childIdField holds the value of the
 * parent's parentIdField. Many-to-many links go through a junction data source whose rows hold
 * currentId (parent value) and relatedId (child value).
 */
public class Relationship {

    public enum Type {
        ONE_TO_ONE("oneToOne"),
        ONE_TO_MANY("oneToMany"),
        MANY_TO_MANY("manyToMany");

        private final String value;

        Type(String value) {
            this.value = value;
        }

        public static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equalsIgnoreCase(value) || type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown relationship type: " + value);
        }
    }

    private Type type;
    private int parentDataSourceId;
    private String parentIdField;
    private int childDataSourceId;
    private String childIdField;
    private int junctionTableId;

    /**
     * Keys: type, parentDataSourceId, parentIdField, childDataSourceId, childIdField and, for
     * many-to-many, junctionTableId.
     */
    public static Relationship parseFromJson(JsonObject json) {
        Relationship relationship = new Relationship();
        relationship.type = Type.fromValue(json.get("type").getAsString());
        relationship.parentDataSourceId = json.get("parentDataSourceId").getAsInt();
        relationship.parentIdField = json.get("parentIdField").getAsString();
        relationship.childDataSourceId = json.get("childDataSourceId").getAsInt();
        relationship.childIdField = json.get("childIdField").getAsString();
        if (json.has("junctionTableId")) {
            relationship.junctionTableId = json.get("junctionTableId").getAsInt();
        }
        return relationship;
    }

    public Type getType() {
        return type;
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }
}

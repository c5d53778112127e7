/*
 * Describes a radio group form input whose web parameter name and data type are read from a JSON
 * object when the three-argument constructor is used. The other constructors leave webParamName
 * null and dataType at TEXT. The field id is not read from JSON: it starts as FieldId.EMPTY and
 * changes only through setFieldId.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

public class RadioGroup extends FormInput implements HasFieldId {

    private static final String WEB_PARAM_NAME_KEY = "webParamName";
    private static final String DATA_TYPE_KEY = "dataType";

    private String webParamName;
    private FieldId fieldId = FieldId.EMPTY;
    private DataType dataType = DataType.TEXT;


    public RadioGroup() {
        super();
    }

    public RadioGroup(SnappiiButton button) {
        super(button);
    }

    public RadioGroup(SnappiiButton button, JsonObject jsonObject, Config config) {
        super(button);
        parseFromJson(jsonObject, config);
    }

    /**
     * Each key is optional, and a missing key leaves the field at its default, so dataType stays
     * TEXT and webParamName stays null.
     */
    private void parseFromJson(JsonObject config, Config conf) {
        JsonElement weParamName = config.get(WEB_PARAM_NAME_KEY);
        if (weParamName != null) {
            webParamName = weParamName.getAsString();
        }

        JsonElement dataTypeJe = config.get(DATA_TYPE_KEY);
        if (dataTypeJe != null) {
            dataType = DataType.resolveType(dataTypeJe.getAsString());
        }
    }

    public String getWebParamName() {
        return webParamName;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public DataType getDataType() {
        return dataType;
    }
}

/*
 * Base value of every control: control id, text and three flags. Each subclass adds fields, copies
 * them in its own copyTo after super.copyTo, and makes its clone from a fresh instance, copying
 * fields in and then setting the new id. toJson writes the id and lets addValueFieldToJSON write
 * the value part.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base value of a control: its control id, text, and the empty, enabled and default flags.
 */
public class SValue implements Serializable {

    private static final long serialVersionUID = 1L;

    private String controlId;
    /**
     * Starts as "" so toString has text before any set.
     */
    private String textValue = "";
    /**
     * Starts false; subclasses with no initial value set it themselves.
     */
    private boolean empty;
    private boolean enabled = true;
    /**
     * null until setDefault runs, so "not set" differs from false.
     */
    private Boolean isDefault;

    public SValue() {
    }

    public SValue(String controlId) {
        this.controlId = controlId;
    }

    protected void copyTo(SValue other) {
        other.controlId = controlId;
        other.textValue = textValue;
        other.empty = empty;
        other.enabled = enabled;
        other.isDefault = isDefault;
    }

    public SValue clone(String newControlId) {
        SValue cloned = new SValue();
        copyTo(cloned);
        // After copyTo, which copied the source's id, so the new id is the one kept.
        cloned.setControlId(newControlId);
        return cloned;
    }

    public static SValue createEmpty() {
        SValue value = new SValue();
        value.setEmpty(true);
        return value;
    }

    public String getControlId() {
        return controlId;
    }

    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    public String getTextValue() {
        return textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    /**
     * Builds {"controlId": id, "value": ...}; subclasses write their own "value" field.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject valueObject = new JSONObject();
        // JSONObject.put with a null value removes the key, so a value without a control id gives
        // no "controlId".
        valueObject.put("controlId", getControlId());
        addValueFieldToJSON(valueObject);
        return valueObject;
    }

    protected void addValueFieldToJSON(JSONObject valueObject) throws JSONException {
        // Uses toString so subclasses that override it change the JSON text too.
        valueObject.put("value", toString());
    }

    @Override
    public String toString() {
        String text = getTextValue();
        // A null text gives "".
        return text == null ? "" : text;
    }
}

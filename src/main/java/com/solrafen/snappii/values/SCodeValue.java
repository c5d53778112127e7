package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bar or QR code value: the code text, its format name and the path of the code image.
 */
public class SCodeValue extends SImageValue {

    private String format;

    public SCodeValue() {
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCodeValue other) {
        super.copyTo(other);
        other.format = format;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public static SCodeValue createEmpty() {
        SCodeValue value = new SCodeValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SCodeValue clone(String newControlId) {
        SCodeValue cloned = new SCodeValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // The code text is the value; the code image goes along under "image".
        jsonObject.put("value", getTextValue() != null ? getTextValue() : "");
        jsonObject.put("image", getPath() != null ? getPath() : "");
    }
}

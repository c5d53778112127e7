/*
 * Adds to a file value the path of its thumbnail and writes that path to JSON beside the value the
 * superclass writes. copyTo carries the thumbnail into clones, and createEmpty gives an empty
 * instance.
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Video value: the path of the video file and the path of its thumbnail image.
 */
public class SVideoValue extends SFileValue {

    /**
     * Thumbnail image path; null until set.
     */
    private String thumbnail;

    public SVideoValue() {
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SVideoValue other) {
        super.copyTo(other);
        other.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public static SVideoValue createEmpty() {
        SVideoValue value = new SVideoValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SVideoValue clone(String newControlId) {
        SVideoValue cloned = new SVideoValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        super.addValueFieldToJSON(jsonObject);
        // A null thumbnail is written as "", so the key is always present: {"controlId": "v1",
        // ..., "thumbnail": ""}.
        jsonObject.put("thumbnail", thumbnail != null ? thumbnail : "");
    }
}

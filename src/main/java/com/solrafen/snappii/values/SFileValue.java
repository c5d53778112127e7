/*
 * Abstract base for values that point to a file by path. Equality, hash code, string form and the
 * JSON "value" field all come from the path alone.
 */
package com.solrafen.snappii.values;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SFileValue extends SValue {

    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected final void copyTo(SFileValue other) {
        super.copyTo(other);
        other.path = this.path;
    }

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    /**
     * Equality ignores the control id and the other base fields. It also requires the exact same
     * runtime class, so two different subclasses with equal paths are not equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            SFileValue that = (SFileValue) o;
            result = (path != null ? path.equals(that.path) : that.path == null);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    @Override
    public String toString() {
        // A null path prints as an empty string.
        return path == null ? "" : path;
    }

    @Override
    protected void addValueFieldToJSON(JSONObject jsonObject) throws JSONException {
        // The path is written under "value". With org.json, putting a null value removes the key,
        // so a value with no path has no "value" entry.
        jsonObject.put("value", getPath());
    }
}

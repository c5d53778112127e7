/*
 * Base for values made of form-value rows: subclasses keep the rows, and this class derives
 * emptiness from the row count and writes all rows to JSON. toJson from SValue calls
 * addValueFieldToJSON, which this class replaces with a row array.
 */
package com.solrafen.snappii.values;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of values made of rows, each row a form value.
 */
public abstract class STableValueBase extends SValue implements Serializable {

    public STableValueBase(String controlId) {
        super(controlId);
    }

    public abstract List<SFormValue> getRows();

    public abstract void clear();

    public abstract void add(SFormValue row);

    public abstract void set(int position, SFormValue row);

    public abstract void remove(int position);

    public abstract int size();

    @Override
    public boolean isEmpty() {
        // Ignores the empty flag of the base class: a table with no rows is empty, any row makes
        // it non-empty.
        return size() == 0;
    }

    /**
     * Writes "values": [{"row": [cell, ...]}, ...], leaving out empty cells.
     */
    @Override
    protected void addValueFieldToJSON(JSONObject valueObject) throws JSONException {
        // Example: two rows, the second with one of its three cells empty, give {"values":
        // [{"row": [a, b]}, {"row": [c, d]}]}.
        JSONArray value = new JSONArray();
        for (SFormValue row : getRows()) {
            JSONArray cells = new JSONArray();
            for (SValue cell : row.getValues()) {
                // Empty cells are left out, but a row whose cells are all empty still writes
                // {"row": []}.
                if (!cell.isEmpty()) {
                    cells.put(cell.toJson());
                }
            }
            value.put(new JSONObject().put("row", cells));
        }
        // Writes "values" and never the base "value" key.
        valueObject.put("values", value);
    }
}

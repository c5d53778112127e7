/*
 * Keeps the rows of a table input as an ordered list in which each row form value is paired with
 * an optional hash code of the item it was picked from. Rows added through add or set carry no
 * hash code. Rows added through addRowFromTableSelection carry one, which lets
 * clearRowsFromTableSelection drop only those. addValueFieldToJSON writes a "values" array with
 * one {"row": [...]} entry per row, and toString returns that array as text.
 */
package com.solrafen.snappii.values;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STableInputValue extends STableValueBase implements Serializable {

    public static final String TAG = STableInputValue.class.getSimpleName();

    private ArrayList<TableRow> rowsValues = new ArrayList<TableRow>();

    public STableInputValue(String controlId) {
        super(controlId);
    }

    /**
     * Only the list is cloned: the TableRow objects and their form values are shared with the
     * original.
     */
    protected final void copyTo(STableInputValue toValue) {
        super.copyTo(toValue);
        toValue.rowsValues = (ArrayList<TableRow>) rowsValues.clone();
    }

    @Override
    protected void addValueFieldToJSON(JSONObject valueObject) throws JSONException {
        JSONArray value = new JSONArray();
        for (TableRow rowField : rowsValues) {
            JSONObject rowValue = new JSONObject();

            JSONArray row = new JSONArray();
            for (SValue sValue : rowField.row.getValues()) {
                // Empty cell values are left out, so a row whose cells are all empty is written as
                // {"row": []}.
                if (!sValue.isEmpty()) {
                    JSONObject rowWrapper = sValue.toJson();
                    row.put(rowWrapper);
                }
            }
            rowValue.put("row", row);

            value.put(rowValue);
        }

        valueObject.put("values", value);
    }

    public STableInputValue() {
        this("");
    }

    @Override
    public STableInputValue clone(String controlId) {
        STableInputValue sTableValue = new STableInputValue();
        copyTo(sTableValue);
        sTableValue.setControlId(controlId);
        return sTableValue;
    }

    @Override
    public List<SFormValue> getRows() {
        final ArrayList<SFormValue> result = new ArrayList<SFormValue>();
        for (TableRow tableSelectionRow : rowsValues) {
            result.add(tableSelectionRow.row);
        }
        return result;
    }

    @Override
    public String toString() {
        // Gives "" when building the JSON throws, after logging the message.
        String result = "";
        try {
            JSONObject jsonObject = toJson();
            Object rowValue = jsonObject.get("values");
            result = rowValue.toString();
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    public void clear() {
        rowsValues.clear();
    }

    @Override
    public void add(SFormValue object) {
        addNewRow(object, null);
    }

    /**
     * The replacement row gets no hash code, so it now counts as manually entered and survives
     * clearRowsFromTableSelection.
     */
    @Override
    public void set(int position, SFormValue object) {
        rowsValues.set(position, new TableRow(object, null));
    }

    /**
     * True only when there are no rows, even when every row holds only empty cells.
     */
    @Override
    public boolean isEmpty() {
        return rowsValues.isEmpty();
    }

    @Override
    public int size() {
        return rowsValues.size();
    }

    /**
     * Returns one entry per row, in the same order as getRows, with null for manually added rows.
     */
    public ArrayList<Integer> getTableSelectionHashCodes() {
        final ArrayList<Integer> result = new ArrayList<Integer>();
        for (TableRow tableSelectionRow : rowsValues) {
            result.add(tableSelectionRow.itemHashCode);
        }
        return result;
    }

    /**
     * Removes through the iterator because removing from the list while a for-each loop runs over
     * it throws ConcurrentModificationException.
     */
    public void clearRowsFromTableSelection() {
        Iterator<TableRow> iterator = rowsValues.iterator();
        while (iterator.hasNext()) {
            TableRow row = iterator.next();
            if (row.itemHashCode != null) {
                iterator.remove();
            }
        }
    }

    public void addRowFromTableSelection(SFormValue row, int itemHashCode) {
        addNewRow(row, itemHashCode);
    }

    private void addNewRow(SFormValue row, Integer itemHashCode) {
        rowsValues.add(new TableRow(row, itemHashCode));
    }

    /**
     * ArrayList shifts the later rows down, so positions held by callers move, and a position out
     * of range throws.
     */
    @Override
    public void remove(int position) {
        rowsValues.remove(position);
    }

    /**
     * Serializable so the enclosing value can be serialized. The hash code is a boxed Integer so
     * that null can mark a row that did not come from a selection.
     */
    private static class TableRow implements Serializable {

        public SFormValue row;
        public Integer itemHashCode;

        public TableRow(SFormValue row, Integer itemHashCode) {
            this.row = row;
            this.itemHashCode = itemHashCode;
        }
    }

}

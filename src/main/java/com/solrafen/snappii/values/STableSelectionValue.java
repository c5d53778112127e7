/*
 * Keeps the chosen rows of a table selection in two parallel lists: the rows and, at the same
 * index, the hash code of each row's data source item. add and remove change both lists together,
 * so a row can be dropped by the item it came from. Getters and copyTo hand out copies of the
 * lists.
 */
package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows selected in a table selection, each kept with the hash code of the data source item it
 * came from.
 */
public class STableSelectionValue extends STableValueBase {

    private ArrayList<SFormValue> rows = new ArrayList<SFormValue>();
    /**
     * Same length and order as rows: entry i belongs to row i.
     */
    private ArrayList<Integer> itemsHashCodes = new ArrayList<Integer>();

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(STableSelectionValue other) {
        super.copyTo(other);
        other.rows = new ArrayList<SFormValue>(rows);
        other.itemsHashCodes = new ArrayList<Integer>(itemsHashCodes);
    }

    @Override
    public STableSelectionValue clone(String newControlId) {
        STableSelectionValue cloned = new STableSelectionValue(newControlId);
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public List<SFormValue> getRows() {
        // A copy, so changes by the caller do not reach the selection.
        return new ArrayList<SFormValue>(rows);
    }

    public List<Integer> getItemsHashCodes() {
        return new ArrayList<Integer>(itemsHashCodes);
    }

    public void add(SFormValue row, int itemHashCode) {
        rows.add(row);
        itemsHashCodes.add(itemHashCode);
    }

    @Override
    public void add(SFormValue row) {
        // A row without a data source item is filed under hash code 0.
        add(row, row.getDatasourceItem() != null ? row.getDatasourceItem().hashCode() : 0);
    }

    @Override
    public void set(int position, SFormValue row) {
        rows.set(position, row);
    }

    /**
     * Removes every row that came from the item with this hash code.
     */
    public void removeWithItemHashCode(int itemHashCode) {
        // Walks backwards so a removal does not shift rows not yet checked: codes [7, 3, 7] with 7
        // remove index 2, keep 1, remove 0, leaving [3].
        for (int i = itemsHashCodes.size() - 1; i >= 0; i--) {
            if (itemsHashCodes.get(i) == itemHashCode) {
                remove(i);
            }
        }
    }

    @Override
    public void remove(int position) {
        // Both lists lose the same index to stay in step.
        rows.remove(position);
        itemsHashCodes.remove(position);
    }

    @Override
    public void clear() {
        rows.clear();
        itemsHashCodes.clear();
    }

    @Override
    public int size() {
        return rows.size();
    }
}

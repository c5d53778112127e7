/*
 * Keeps the index of the first visible row of a simple list so a clone of the value keeps that
 * scroll position.
 */
package com.solrafen.snappii.values;

/**
 * Value of a simple list: remembers the first visible row.
 */
public class SListItemValue extends SValue {

    /**
     * Index of the first visible row; 0 until set.
     */
    private int currentTopItem;

    public SListItemValue() {
    }

    protected final void copyTo(SListItemValue other) {
        super.copyTo(other);
        other.currentTopItem = currentTopItem;
    }

    public void setCurrentTopItem(int currentTopItem) {
        this.currentTopItem = currentTopItem;
    }

    @Override
    public SListItemValue clone(String newControlId) {
        SListItemValue cloned = new SListItemValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

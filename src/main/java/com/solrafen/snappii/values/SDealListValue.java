/*
 * Holds a list of deal values. Cloning shares the list object rather than copying it.
 */
package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

public class SDealListValue extends SValue {

    /**
     * Single shared instance: every caller that receives EMPTY gets the same object and the same
     * data list.
     */
    public static final SDealListValue EMPTY = new SDealListValue();

    private List<SDealValue> data = new ArrayList<>();

    /**
     * Only the list reference is copied, so adding to one instance's list also changes the clone's
     * list.
     */
    protected final void copyTo(SDealListValue other) {
        super.copyTo(other);
        other.data = data;
    }

    public List<SDealValue> getData() {
        return data;
    }

    public void setData(List<SDealValue> data) {
        this.data = data;
    }

    @Override
    public SDealListValue clone(String newControlId) {
        SDealListValue cloned = new SDealListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

/*
 * A value made of a list of strings. Its text is the items joined with ", ", and it counts as
 * empty exactly when the list is empty, whatever the stored flag or text says. Cloning shares the
 * string list but copies the datasource item list.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SListValue extends SValue {

    private List<String> data = new ArrayList<String>();
    private List<DatasourceItem> dataSourceItems;

    /**
     * The string list is shared with the clone by reference. The datasource items are copied into
     * a new list, which is a shallow copy. When they are null, the clone keeps null.
     */
    protected final void copyTo(SListValue other) {
        super.copyTo(other);
        other.data = data;
        if (dataSourceItems != null) other.dataSourceItems = new ArrayList<DatasourceItem>(dataSourceItems);
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    @Override
    public SListValue clone(String newControlId) {
        SListValue cloned = new SListValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public String getTextValue() {
        // Any stored text is ignored. For example, ["a", "b"] gives "a, b", and an empty list
        // gives "".
        return StringUtils.join(getData(), ", ");
    }

    public static SListValue createEmpty() {
        SListValue listValue = new SListValue();
        listValue.setEmpty(true);
        return listValue;
    }

    /**
     * A request to mark the value empty stores true only when the list really is empty. isEmpty
     * does not read the stored flag in any case.
     */
    @Override
    public void setEmpty(boolean empty) {
        if (!empty) {
            super.setEmpty(false);
        } else {
            super.setEmpty(data.isEmpty());
        }
    }

    /**
     * Reads the list directly, so a non-empty list always counts as filled.
     */
    @Override
    public boolean isEmpty() {
        return data.isEmpty();
    }

    public List<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(List<DatasourceItem> dataSourceItems) {
        this.dataSourceItems = dataSourceItems;
    }
}

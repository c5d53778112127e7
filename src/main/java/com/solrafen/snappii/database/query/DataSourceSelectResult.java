/*
 * Select-operation result that adds the returned items, a total count and an error code to the
 * shared success and cached-data flags.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

public class DataSourceSelectResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so getItems returns non-null until setItems is passed null.
     */
    private List<DatasourceItem> items = new ArrayList<DatasourceItem>();
    private int total;
    /**
     * Stays zero unless setErrorCode is called.
     */
    private int errorCode;

    public List<DatasourceItem> getItems() {
        return items;
    }

    public void setItems(List<DatasourceItem> items) {
        this.items = items;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}

/*
 * Remove-operation result that adds a list of affected primary keys to the shared flags; the list
 * starts empty, not null.
 */
package com.solrafen.snappii.database.query;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRemoveResult extends DataSourceOperationResult {

    private static final long serialVersionUID = 1L;

    private List<String> affectedPrimaryKeys = new ArrayList<String>();

    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    /**
     * The given list is stored as it is, without a copy, so a null argument is kept as null.
     */
    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        this.affectedPrimaryKeys = affectedPrimaryKeys;
    }
}

/*
 * Stores one user action as a text row of the UserActions table through ORMLite; the id is
 * generated on insert and has no accessor, so only the database tells the rows apart.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One logged user action waiting to be sent with postActions.
 */
@DatabaseTable(tableName = "UserActions")
public class UserActionsRecord {

    @DatabaseField(generatedId = true, columnName = "id")
    private Integer id;

    @DatabaseField(columnName = "userAction")
    private String userAction;

    /**
     * No-argument constructor used by ORMLite to build records when reading rows.
     */
    public UserActionsRecord() {
    }

    public String getUserAction() {
        return userAction;
    }

    public void setUserAction(String userAction) {
        this.userAction = userAction;
    }
}

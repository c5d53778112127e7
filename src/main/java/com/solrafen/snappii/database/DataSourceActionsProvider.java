/*
 * Reports which of the select, add, update and delete commands a data source supports.
 */
package com.solrafen.snappii.database;

public interface DataSourceActionsProvider {
    boolean isHasSelectCommand();

    boolean isHasAddCommand();

    boolean isHasUpdateCommand();

    boolean isHasDeleteCommand();
}

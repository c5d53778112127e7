/*
 * Reports every data-source command, select, add, update and delete, as available by returning
 * true from each check.
 */
package com.solrafen.snappii.database;

public class SimpleDataSourceActionsProvider implements DataSourceActionsProvider {

    @Override
    public boolean isHasSelectCommand() {
        return true;
    }

    @Override
    public boolean isHasAddCommand() {
        return true;
    }

    @Override
    public boolean isHasUpdateCommand() {
        return true;
    }

    @Override
    public boolean isHasDeleteCommand() {
        return true;
    }

}

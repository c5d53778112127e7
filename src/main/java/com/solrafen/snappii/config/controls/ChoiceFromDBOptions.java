/*
 * Holds the options for picking a value from a data source: source id, field id, a parent
 * multiple-input id, and sort and search condition objects that each instance creates empty. The
 * list getters and setters read and write those condition objects' public fields and keep no lists
 * of their own.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.List;

public class ChoiceFromDBOptions {
    private int dataSourceId;

    private String fieldId;

    private String parentMultipleInputId;

    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();

    private ParsingUtils.ServerSearchConditions serverSearchConditions = new ParsingUtils.ServerSearchConditions();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    /**
     * Returns the where items of the object that replaceVariables returns, not the stored list
     * read directly.
     */
    public List<WhereItem> getSearchConditionList() {
        return serverSearchConditions.replaceVariables().whereItems;
    }

    /**
     * Writes into the current conditions object. A later setServerSearchOptions replaces that
     * object, so a list set before it is lost.
     */
    public void setSearchConditionList(List<WhereItem> searchConditionList) {
        this.serverSearchConditions.whereItems = searchConditionList;
    }

    public List<SortOption> getSortOptions() {
        return serverSortOptions.serverSortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.serverSortOptions.serverSortOptions = sortOptions;
    }

    public ParsingUtils.ServerSearchConditions getServerSearchOptions() {
        return serverSearchConditions;
    }

    public ParsingUtils.ServerSortConditions getServerSortOptions() {
        return serverSortOptions;
    }

    public void setServerSearchOptions(ParsingUtils.ServerSearchConditions serverSearchConditions) {
        this.serverSearchConditions = serverSearchConditions;
    }
}

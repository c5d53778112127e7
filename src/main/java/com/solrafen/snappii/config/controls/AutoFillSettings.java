/*
 * Holds the settings for filling a value from a data source: the source id, an aggregate function,
 * server-side filter and sort conditions, and an optional list of field mappings. The constructor
 * gives the function and both condition objects non-null defaults, so a fresh instance can be read
 * before anything is set. Setters replace each part afterwards.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ParsingUtils;

import java.util.ArrayList;
import java.util.List;

public class AutoFillSettings {
    /**
     * Stays 0 until setDataSourceId is called.
     */
    private int dataSourceId;
    private AggregateFunction aggregateFunction;
    private ParsingUtils.ServerSearchConditions filterOptions;
    private ParsingUtils.ServerSortConditions sortOptions;
    /**
     * This flag is kept apart from fieldsMapping. The list may hold items while the flag is false,
     * and code reading the mappings has to check both.
     */
    private boolean useFieldsMapping = false;
    /**
     * Starts as an empty list rather than null, but setFieldsMapping can store any list, including
     * null.
     */
    private List<DataMapping> fieldsMapping = new ArrayList<DataMapping>();

    /**
     * The function starts as whatever AggregateFunction.none() returns, and filter and sort start
     * as newly created, empty-constructed condition objects. The data source id and the mapping
     * flag keep their field defaults of 0 and false.
     */
    public AutoFillSettings() {
        aggregateFunction = AggregateFunction.none();
        filterOptions = new ParsingUtils.ServerSearchConditions();
        sortOptions = new ParsingUtils.ServerSortConditions();
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public boolean isUseFieldsMapping() {
        return useFieldsMapping;
    }

    public void setUseFieldsMapping(boolean useFieldsMapping) {
        this.useFieldsMapping = useFieldsMapping;
    }

    public List<DataMapping> getFieldsMapping() {
        return fieldsMapping;
    }

    public void setFieldsMapping(List<DataMapping> fieldsMapping) {
        this.fieldsMapping = fieldsMapping;
    }

    public ParsingUtils.ServerSortConditions getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(ParsingUtils.ServerSortConditions sortOptions) {
        this.sortOptions = sortOptions;
    }

    public ParsingUtils.ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }

    public void setFilterOptions(ParsingUtils.ServerSearchConditions filterOptions) {
        this.filterOptions = filterOptions;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }
}

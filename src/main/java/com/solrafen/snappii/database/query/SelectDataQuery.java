/*
 * Describes a read from a data source: paging, sort options, free-text search over chosen fields,
 * an optional aggregate, group-by, selected fields and extra request parameters, on top of the
 * inherited where items. getWhereItems merges the search text into the where list as bracketed
 * items, which DataQueryFormatter later nests. toJson writes the rest of the request and chooses
 * between a select and an aggregate operation. equals and hashCode compare the stored where items
 * and the search text separately.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDataQuery extends DataQueryWithWhere implements Serializable {

    private static final long serialVersionUID = 4L;

    /**
     * Used as the initial pageSize, so a new query asks for 25 rows starting at row 0.
     */
    public static final int DEFAULT_PAGE_SIZE = 25;

    private static final String TAG = SelectDataQuery.class.getSimpleName();

    /**
     * index of the first row to return
     */
    private int start;

    /**
     * max number of rows to return
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    private List<SortOption> sortOptions;
    private String searchText;
    private AdvancedSearchCondition searchTextCondition;
    private List<DataField> searchTextFields;
    /**
     * Starts as the none function, so toJson writes a plain select unless another function is set.
     */
    private AggregateFunction aggregateFunction = AggregateFunction.none();
    private List<ServerRequestParam> requestParams = null;
    private boolean allowSelectFromCache = true;
    private List<DataField> selectFields;
    private GroupByClause groupBy;
    private Aggregates aggregates;

    public SelectDataQuery() {
    }

    /**
     * Copies field references, so lists such as sortOptions, requestParams and selectFields are
     * shared with the source query rather than duplicated.
     */
    public SelectDataQuery(SelectDataQuery query) {
        super(query);
        start = query.start;
        pageSize = query.pageSize;
        sortOptions = query.sortOptions;
        searchText = query.searchText;
        searchTextFields = query.searchTextFields;
        searchTextCondition = query.searchTextCondition;
        aggregateFunction = query.aggregateFunction;
        pageSize = query.pageSize;
        allowSelectFromCache = query.allowSelectFromCache;
        requestParams = query.requestParams;
        selectFields = query.selectFields;

        groupBy = query.groupBy;
        aggregates = query.aggregates;
    }

    /**
     * Gives the same array that toJson wraps in its orderBy object.
     */
    public JSONArray formatSortClauses() {
        return DataQueryFormatter.formatSortClause(this);
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    /**
     * Returns this so calls can be chained. The condition decides both how each field is matched
     * and how the per-field matches are joined.
     */
    public SelectDataQuery setSearchText(String searchText, List<DataField> searchFields, AdvancedSearchCondition searchCondition) {
        this.searchText = searchText;
        this.searchTextFields = searchFields;
        this.searchTextCondition = searchCondition;
        return this;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /**
     * Gives the stored where items without the search items that the override below adds; equals
     * and hashCode use it.
     */
    private List<WhereItem> getParentWhereItems() {
        return super.getWhereItems();
    }

    @Override
    public List<WhereItem> getWhereItems() {
        // Builds a new list on each call, so the stored where items are never changed by the added
        // search items.
        final List<WhereItem> whereItems = new ArrayList<WhereItem>();
        whereItems.addAll(super.getWhereItems());
        boolean hasParentWhereItems = !whereItems.isEmpty();

        // A null or empty field list adds nothing.
        if (StringUtils.isNotEmpty(searchText) && searchTextFields != null && !searchTextFields.isEmpty()) {
            // When stored items exist, the stored items and the search group are each wrapped in
            // brackets, and then the whole is wrapped in one more pair. For stored item p and
            // fields f1, f2 the result is L, L, p, R, L, f1, f2, R, R. With no stored items it is
            // just L, f1, f2, R.
            if (hasParentWhereItems) {
                whereItems.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                whereItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
            @WhereItem.QueryComparator
            String comparator = getSearchComparatorByCondition(searchTextCondition);
            whereItems.add(makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
            for (DataField searchTextField: searchTextFields) {
                WhereItem simpleSearchItem = new WhereItem(searchTextField);
                simpleSearchItem.setQueryVarValue("single", searchText);
                simpleSearchItem.setCondition(searchTextCondition);
                simpleSearchItem.setComparator(comparator);
                whereItems.add(simpleSearchItem);
            }
            whereItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            if (hasParentWhereItems) {
                whereItems.add(0, makeBracket(AdvancedSearchCondition.LEFT_BRACKET, "AND"));
                whereItems.add(makeBracket(AdvancedSearchCondition.RIGHT_BRACKET, "AND"));
            }
        }
        return whereItems;
    }

    @WhereItem.QueryComparator
    private String getSearchComparatorByCondition(AdvancedSearchCondition searchTextCondition) {
        // DOES_NOT_CONTAIN and NOT_EQUALS give AND; every other condition, including null, gives
        // OR. A negative search must therefore hold on every field, while a positive one needs
        // only one field.
        return (searchTextCondition == AdvancedSearchCondition.DOES_NOT_CONTAIN ||
                        searchTextCondition == AdvancedSearchCondition.NOT_EQUALS) ?
               "AND" : "OR";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SelectDataQuery)) return false;

        SelectDataQuery that = (SelectDataQuery) o;

        if (getDataSourceId() != that.getDataSourceId()) return false;
        if (pageSize != that.pageSize) return false;
        if (start != that.start) return false;
        if (aggregateFunction != null ? !aggregateFunction.equals(that.aggregateFunction) : that.aggregateFunction != null)
            return false;
        if (groupBy != null ? !groupBy.equals(that.groupBy) : that.groupBy != null)
            return false;
        if (aggregates != null ? !aggregates.equals(that.aggregates) : that.aggregates != null)
            return false;
        if (getParentDataSourceItem() != null ? !getParentDataSourceItem().equals(that.getParentDataSourceItem()) : that.getParentDataSourceItem() != null)
            return false;

        // Compares the stored where items, not the list from getWhereItems, because search text is
        // compared on its own below.
        if (getParentWhereItems() != null ? !getParentWhereItems().equals(that.getParentWhereItems()) : that.getParentWhereItems() != null)
            return false;
        if (searchText != null ? !searchText.equals(that.searchText) : that.searchText != null)
            return false;
        if (sortOptions != null ? !sortOptions.equals(that.sortOptions) : that.sortOptions != null)
            return false;
        if (requestParams != null ? !requestParams.equals(that.requestParams) : that.requestParams != null)
            return false;
        if (selectFields != null ? !selectFields.equals(that.selectFields) : that.selectFields != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the usual multiplier of 31. Each list is hashed element by element in order, and a
        // null list adds 0. The hashed fields are the same ones equals compares, so equal queries
        // get equal hash codes. Overflow simply wraps.
        int result = 1;
        final int prime = 31;
        result = prime * result + getDataSourceId();
        result = prime * result + ((getParentDataSourceItem() == null) ? 0 : getParentDataSourceItem().hashCode());
        result = prime * result + start;
        result = prime * result + pageSize;
        if (getParentWhereItems() != null) {
            int searchQueryItemHash = 1;
            for (final WhereItem searchQueryItem : getParentWhereItems()) {
                searchQueryItemHash = prime * searchQueryItemHash + (searchQueryItem.hashCode());
            }
            result = prime * result + searchQueryItemHash;
        } else {
            result = prime * result + 0;
        }
        if (sortOptions != null) {
            int sortOptionsHashCode = 1;
            for (final SortOption sortOption : sortOptions) {
                sortOptionsHashCode = prime * sortOptionsHashCode + (sortOption.hashCode());
            }
            result = prime * result + sortOptionsHashCode;
        } else {
            result = prime * result + 0;
        }
        result = prime * result + ((searchText == null) ? 0 : searchText.hashCode());
        result = prime * result + ((aggregateFunction == null) ? 0 : aggregateFunction.hashCode());
        result = prime * result + ((groupBy == null) ? 0 : groupBy.hashCode());
        result = prime * result + ((aggregates == null) ? 0 : aggregates.hashCode());
        if (getRequestParams() != null) {
            int requestParamsHash = 1;
            for (final ServerRequestParam requestParam : getRequestParams()) {
                requestParamsHash = prime * requestParamsHash + (requestParam.hashCode());
            }
            result = prime * result + requestParamsHash;
        } else {
            result = prime * result + 0;
        }
        if (getSelectFields() != null) {
            int selectFieldsHash = 1;
            for (final DataField dataField : getSelectFields()) {
                selectFieldsHash = prime * selectFieldsHash + (dataField.hashCode());
            }
            result = prime * result + selectFieldsHash;
        } else {
            result = prime * result + 0;
        }
        return result;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    public AdvancedSearchCondition getSearchTextCondition() {
        return searchTextCondition;
    }

    public List<DataField> getSearchTextFields() {
        return searchTextFields;
    }

    @Override
    protected void toJson(JSONObject queryJson) throws JSONException {
        super.toJson(queryJson);
        // The none function gives a select operation. Any other function gives an aggregate
        // operation carrying the function's string form.
        if (getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            queryJson.put("operation", "select");
        } else {
            queryJson.put("operation", "aggregate");
            queryJson.put("function", getAggregateFunction().toString());
        }
        // start and pageSize are always written, so the defaults 0 and 25 are sent even when never
        // set.
        queryJson.put("start", getStart());
        queryJson.put("pageSize", getPageSize());
        if (sortOptions != null && !sortOptions.isEmpty()) {
            JSONObject orderByClauseJson = new JSONObject();
            orderByClauseJson.put("orderBy", DataQueryFormatter.formatSortClause(this));
            // The value is JSON text, not a nested object. If every option is unchecked, it is
            // still written, holding an empty orderBy array.
            queryJson.put("orderBy", orderByClauseJson.toString());
        }

        if (requestParams != null && !requestParams.isEmpty()) {
            JSONObject requestParamsJson = new JSONObject();
            for (ServerRequestParam param : requestParams) {
                // Parameters become properties keyed by name, so a repeated name keeps its last
                // value.
                requestParamsJson.put(param.getName(), param.getValue());
            }
            queryJson.put("requestParams", requestParamsJson);
        }

        if (selectFields != null && !selectFields.isEmpty()) {
            JSONArray fieldsJsonArray = new JSONArray();
            for (DataField field : selectFields) {
                fieldsJsonArray.put(field.getId());
            }
            // Field ids are nested twice, as {"fields": {"fields": [ids]}}, in the order of
            // selectFields.
            queryJson.put("fields", new JSONObject().put("fields", fieldsJsonArray));
        }
        if(groupBy != null) {
            queryJson.put("groupBy", groupBy.toJsonGroupBy());
        }
        if(aggregates != null) {
            queryJson.put("aggregations", aggregates.toJsonAggregateFunctions());
        }
    }

    public List<ServerRequestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams;
    }

    public List<DataField> getSelectFields() {
        return selectFields;
    }

    public void setSelectFields(List<DataField> selectFields) {
        this.selectFields = selectFields;
    }

    private WhereItem makeBracket(AdvancedSearchCondition bracketType, @WhereItem.QueryComparator String comparator) {
        if (!(bracketType == AdvancedSearchCondition.LEFT_BRACKET || bracketType == AdvancedSearchCondition.RIGHT_BRACKET)) {
            throw new IllegalArgumentException("this method supports brackets only");
        }
        // Bracket items carry an empty DataField because they only mark grouping; the formatter
        // reads just their condition and comparator.
        WhereItem whereItem = new WhereItem(new DataField());
        whereItem.setCondition(bracketType);
        whereItem.setComparator(comparator);
        return whereItem;
    }

    public GroupByClause getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupByClause groupBy) {
        this.groupBy = groupBy;
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public void setAggregates(Aggregates aggregates) {
        this.aggregates = aggregates;
    }
}

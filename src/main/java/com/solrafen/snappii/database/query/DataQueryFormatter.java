/*
 * Turns query objects into the JSON arrays sent as where and orderBy clauses. formatWhereClauses
 * first adds a filter that ties the query's data source to its parent item through their common
 * relationship. It then folds the query's flat where-item list into one nested brackets node
 * through the recursive makeBracketsOperator. formatSortClause emits one entry per checked sort
 * option and adds the device's current position for location fields. Both methods read data source
 * definitions from the application config.
 */
package com.solrafen.snappii.database.query;

import android.location.Location;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.database.relationship.RelationshipUtils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final public class DataQueryFormatter {

    private static final String TAG = DataQueryFormatter.class.getSimpleName();

    private DataQueryFormatter() { }

    /**
     * Items form a flat list in which LEFT_BRACKET and RIGHT_BRACKET mark groups. Each left
     * bracket takes the items up to its matching right bracket and recurses on them. The result is one
     * "brackets" node whose value wraps the nested where array, and operator is the comparator
     * joining this node to its siblings.
     */
    private static JSONObject makeBracketsOperator(List<WhereItem> items, String operator) throws JSONException {
        JSONObject where = new JSONObject();
        where.put("fieldId", "");
        where.put("operator", "brackets");
        where.put("comparator", operator);
        JSONArray whereArray = new JSONArray();
        for (Iterator<WhereItem> searchItemsIterator = items.iterator(); searchItemsIterator.hasNext();) {

            WhereItem bracketOperator = searchItemsIterator.next();
            // A right bracket reached here closes a group that was already consumed, or is the
            // extra closing bracket described below, so it adds nothing.
            if (bracketOperator.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                continue;
            }
            if (bracketOperator.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                // A left bracket must be followed by at least one item, since next() on an
                // exhausted iterator throws NoSuchElementException.
                WhereItem item = searchItemsIterator.next();
                List<WhereItem> itemsInBrackets = new ArrayList<>();
                int depth = 0;
                // depth counts nested left brackets, so only the right bracket matching the
                // opening one stops the loop. For L, a, L, b, R, R the group is a, L, b, R, and
                // the last R ends it.
                while (item.getCondition() != AdvancedSearchCondition.RIGHT_BRACKET || depth > 0) {
                    if (item.getCondition() == AdvancedSearchCondition.LEFT_BRACKET) {
                        depth++;
                    } else if (item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                        depth--;
                    }
                    itemsInBrackets.add(item);
                    if (searchItemsIterator.hasNext()) {
                        item = searchItemsIterator.next();
                    } else {
                        // if for some reason right bracket is lost
                        break;
                    }
                }
                // If the run began with another left bracket, the right bracket that stopped it is
                // also appended. For example, L, L, a, R, R becomes a group of (L, a, R, R), and the
                // last R is skipped above in the recursive call.
                if (!itemsInBrackets.isEmpty() && itemsInBrackets.get(0).getCondition() == AdvancedSearchCondition.LEFT_BRACKET
                        && item.getCondition() == AdvancedSearchCondition.RIGHT_BRACKET) {
                   itemsInBrackets.add(item);
                }
                // The closing right bracket's comparator, not the left one's, decides how the
                // nested group joins its siblings. If the loop stopped at the end of the list, the
                // last item's comparator is used instead.
                whereArray.put(makeBracketsOperator(itemsInBrackets, item.getComparator()));
            } else {
                // A plain item adds every entry of its own where-clause array directly at this
                // level, so one item may add several entries.
                JSONArray array = bracketOperator.getWhereClauseItem();
                for (int i = 0; i < array.length(); i++) {
                    whereArray.put(array.get(i));
                }
            }
        }
        JSONObject whereAdvance = new JSONObject();
        whereAdvance.put("where", whereArray);
        where.put("value", whereAdvance);
        return where;
    }

    public static JSONArray formatWhereClauses(DataQueryWithWhere query) throws JSONException {
        Config config = SnappiiApplication.getConfig();
        JSONArray whereClauseArray = new JSONArray();

        DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
        DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
        // The relationship filter applies only when the query has a valid parent item; otherwise
        // only the where items below are sent.
        if (DatasourceItem.isItemValid(parentDataSourceItem)) {
            DataSource parentDataSource = config.getDataSourceById(parentDataSourceItem.getDataSourceId());
            Relationship relation = RelationshipUtils.getCommonRelationship(dataSource, parentDataSource);
            // With no common relationship between the two data sources, no relationship filter is
            // added.
            if (relation != null) {
                Relationship.Type relationType = relation.getType();
                Log.d(TAG, parentDataSource.getName() + " - " + relationType + " - " + dataSource.getName());

                String childIdField = relation.getChildIdField();
                String parentIdField = relation.getParentIdField();
                // The parent's key value is read from the parent item by the relationship's parent
                // id field and is later compared with the child's id field.
                SValue parentFieldValue = parentDataSourceItem.getValues().get(parentIdField);

                switch (relationType) {
                    // For one-to-one and one-to-many, the child's foreign key field must equal the
                    // parent's key value.
                    case ONE_TO_MANY:
                    case ONE_TO_ONE:
                        try {
                            JSONObject where = new JSONObject();
                            where.put("fieldId", childIdField);
                            where.put("operator", "=");
                            where.put("value", parentFieldValue);
                            where.put("comparator", "AND");
                            whereClauseArray.put(where);
                        } catch (JSONException e) {
                            // A failed clause is logged and left out, and formatting continues
                            // with the where items.
                            Log.e(TAG, e.getMessage(), e);
                        }
                        break;
                    // Many-to-many goes through the junction table. The child id field must be
                    // among the relatedId values of junction rows whose currentId equals the
                    // parent key and whose snappii_is_deleted is the string False.
                    case MANY_TO_MANY:
                        try {
                            JSONObject where = new JSONObject();
                            where.put("fieldId", childIdField);
                            where.put("operator", "in");

                            JSONObject value = new JSONObject();
                            value.put("dataSourceId", relation.getJunctionTableId());
                            value.put("fieldId", "relatedId");

                            JSONArray valueWhere = new JSONArray();
                            JSONObject byId = new JSONObject();
                            byId.put("fieldId", "currentId");
                            byId.put("operator", "=");
                            byId.put("value", parentFieldValue);
                            byId.put("comparator", "AND");
                            valueWhere.put(byId);

                            JSONObject notDeleted = new JSONObject();
                            notDeleted.put("fieldId", "snappii_is_deleted");
                            notDeleted.put("operator", "=");
                            notDeleted.put("value", "False");
                            notDeleted.put("comparator", "AND");
                            valueWhere.put(notDeleted);
                            value.put("where", valueWhere);
                            where.put("value", value);
                            where.put("comparator", "AND");
                            whereClauseArray.put(where);
                        } catch (JSONException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }

                        break;
                    // Other relationship types add no filter.
                    default:
                        break;
                }
            }
        }

        List<WhereItem> queryItems = query.getWhereItems();
        if (queryItems != null && !queryItems.isEmpty()) {
            // All where items become a single brackets node joined with AND. The result therefore
            // has at most two entries: the relationship filter and this node.
            JSONObject where = makeBracketsOperator(queryItems, "AND");
            whereClauseArray.put(where);
        }
        return whereClauseArray;
    }

    public static JSONArray formatSortClause(SelectDataQuery query) {
        List<SortOption> sortOptions = query.getSortOptions();
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());

        JSONArray orderByArray = new JSONArray();
        // A null or empty sort list gives an empty array.
        if (sortOptions != null && !sortOptions.isEmpty()) {
            try {
                for (SortOption aServerSort : sortOptions) {
                    // Unchecked options are skipped, and checked ones keep their list order.
                    if (aServerSort.isChecked()) {
                        JSONObject orderBy = new JSONObject();
                        orderBy.put("fieldId", aServerSort.getFieldId());
                        orderBy.put("operator", aServerSort.getSortType());
                        // The object is added to the array before the location key is set. The
                        // array holds the same object, so the later put still shows in the result.
                        orderByArray.put(orderBy);

                        DataField field = dataSource.getFieldById(aServerSort.getFieldId());
                        // For a location field, the current position is sent as a
                        // latitude,longitude text, for example 41.8,-87.6. With no known position,
                        // the entry carries only the field and the direction.
                        if (field.getFieldType().equals("location")) {
                            Location currentLoc = SnappiiApplication.getInstance().getLocation();
                            if (currentLoc != null) {
                                orderBy.put("location", currentLoc.getLatitude() + "," + currentLoc.getLongitude());
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // The catch is outside the loop, so a JSONException drops the remaining options
                // and returns the entries built so far.
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return orderByArray;
    }

}

/*
 * Helps handle favorites records: DatasourceItems in a favorites data source that either copy a
 * row of another, parent, data source or refer to it. A reference item keeps the parent data
 * source id, the parent primary key, a JSON field mapping and an element id in its raw values,
 * under the key constants below. loadReferencedItem and loadReferencedItems use these values to
 * query parent rows, and getMappedItem overlays parent values onto a copy of the favorites item.
 * removeFromFavoritesByParent and requestFromFavorites query the favorites data source by user,
 * parent data source id and parent key. Configuration is read from SnappiiApplication.getConfig(),
 * and queries go through the DataSourceManager singleton.
 */
package com.solrafen.snappii.utils;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class FavoritesUtils {
    private static final String TAG = FavoritesUtils.class.getSimpleName();

    private static final String PARENT_DETAIL_VIEW_TYPE_STRING = "Parent";
    private static final String CUSTOM_DETAIL_VIEW_TYPE_STRING = "Custom";

    public enum DetailViewType {
        CUSTOM, PARENT;

        /**
         * Any string other than exactly "Custom", including null, maps to PARENT.
         */
        public static DetailViewType fromString(String typeString) {
            return CUSTOM_DETAIL_VIEW_TYPE_STRING.equals(typeString) ? CUSTOM : PARENT;
        }
    }

    public static final String REFERENCE_TYPE_STRING = "Reference";
    public static final String COPY_TYPE_STRING = "Copy";
    public static enum FavoritesMode {
        REFERENCE, COPY;

        /**
         * Gives back the same strings that fromString accepts, so a mode written with toString
         * reads back unchanged.
         */
        @Override
        public String toString() {
            return equals(REFERENCE) ? REFERENCE_TYPE_STRING : COPY_TYPE_STRING;
        }

        public static FavoritesMode fromString(String modeString) {
            // Any value other than exactly "Reference", including null, becomes COPY.
            return REFERENCE_TYPE_STRING.equals(modeString) ? REFERENCE : COPY;
        }
    }

    /**
     * These keys name both fields of the favorites data source and entries in a favorites item's
     * raw values.
     */
    public static final String FAVORITES_MODE_KEY = "favoritesMode";
    public static final String FAVORITES_DETAIL_ID_KEY = "referenceElementId";
    public static final String FAVORITES_REFERENCE_PK_KEY = "referencePrimaryKey";
    public static final String FAVORITES_REFERENCE_MAPPING_KEY = "referenceMapping";
    public static final String FAVORITES_REFERENCE_PARENT_DS_KEY = "parentDataSourceId";
    public static final String FAVORITES_ROW_NAME_KEY = "favoritesRowName";

    /**
     * Returns null when the item has no mode value, while a value that is present but unrecognised
     * reads as COPY. The stored value must be an SValue.
     */
    public static FavoritesMode getItemMode(DatasourceItem item) {
        if (!item.getValues().containsKey(FAVORITES_MODE_KEY)) {
            return null;
        }
        return FavoritesMode.fromString(((SValue) item.getValues().get(FAVORITES_MODE_KEY)).getTextValue());
    }
    
    /**
     * Returns null for items that are not references or that have no element id. Returns "" when
     * the id is set but no control is found or the control has no list detail, so null and "" mean
     * different things to callers. The found control must be an AdvancedControl or the cast
     * throws.
     */
    public static String getDetailViewId(DatasourceItem favoritesItem) {
        if (getItemMode(favoritesItem) != FavoritesMode.REFERENCE) {
            return null;
        }

        String itemId = favoritesItem.getRawValues().get(FAVORITES_DETAIL_ID_KEY);
        if(StringUtils.isEmpty(itemId)) {
            return null;
        }
        AdvancedControl itemControl = (AdvancedControl) SnappiiApplication.getConfig().getControlById(itemId);
        UniversalFormControl detailControl = null;
        if (itemControl != null) {
            detailControl =  itemControl.getListDetail();
        }
        return detailControl != null ? detailControl.getControlId() : "";
    }
    
    /**
     * True only when the control's data source exists in the config and has the FAVORITES type.
     */
    public static boolean isFavoritesControl(AdvancedControl control) {
        int favoritesDataSourceId = control.getDataSourceId();
        DataSource dataSource = SnappiiApplication.getConfig().
                getDataSourceById(favoritesDataSourceId);
        return dataSource != null && (dataSource.getType() == DataSource.Type.FAVORITES);
    }

    /**
     * Queries the parent data source for a row whose primary key equals the stored key and whose
     * snappii_is_deleted is "False", then returns the first match. Returns null when nothing
     * matches or the select throws. The config lookups and the id parsing run outside the try, so
     * a missing or unknown parent data source id raises an exception instead of returning null.
     */
    public static DatasourceItem loadReferencedItem(DatasourceItem item) {
        int parentDSId = getParentDataSourceId(item);
        String parentItemKey = getParentPk(item);
        DataSource parentDs = SnappiiApplication.getConfig().getDataSourceById(parentDSId);
        DataField parentPkField = parentDs.getPrimaryKeyField();
        DataField isSnappiiDeletedField = parentDs.getFieldById("snappii_is_deleted");

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(parentDSId);
        List<WhereItem> searchQueryItems = new ArrayList<WhereItem>();

        searchQueryItems.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey,
                "AND"));
        searchQueryItems.add(new WhereItem(isSnappiiDeletedField, AdvancedSearchCondition.EQUALS, "False",
                "AND"));
        query.setWhereItems(searchQueryItems);

        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result.isSuccess() && result.getTotal() > 0) {
                return (DatasourceItem) result.getItems().get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Groups the items by parent data source so that one query is made per data source rather than
     * one per item.
     */
    public static List<DatasourceItem> loadReferencedItems(Collection<DatasourceItem> datasourceItems) {
        HashMap<Integer, List<DatasourceItem>> itemsToDSMap = new HashMap<Integer, List<DatasourceItem>>();
        for (DatasourceItem item : datasourceItems) {
            int parentDSId = getParentDataSourceId(item);
            if (!itemsToDSMap.containsKey(parentDSId)) {
                itemsToDSMap.put(parentDSId, new ArrayList<DatasourceItem>());
            }
            itemsToDSMap.get(parentDSId).add(item);
        }

        List<DatasourceItem> resultList = new ArrayList<DatasourceItem>();

        // Results follow HashMap key order, not input order. A data source whose select fails or
        // throws is logged and skipped, so the list can be partial. Several favorites that point
        // at the same parent row bring back that row once per query.
        for (int dataSourceId : itemsToDSMap.keySet()) {
            List<DatasourceItem> dsItems = itemsToDSMap.get(dataSourceId);
            List<WhereItem> queryFilter = new ArrayList<WhereItem>();
            DataSource parentDs = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);
            DataField parentPkField = parentDs.getPrimaryKeyField();
            DataField isSnappiiDeletedField = parentDs.getFieldById("snappii_is_deleted");

            // The bracket items wrap the key conditions, which are joined with OR, and the
            // deleted-flag condition follows with AND; keys 7 and 9 give (pk = 7 OR pk = 9) AND
            // snappii_is_deleted = False.
            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));

            for (DatasourceItem item : dsItems) {
                String parentItemKey = getParentPk(item);
                queryFilter.add(new WhereItem(parentPkField, AdvancedSearchCondition.EQUALS, parentItemKey, "OR"));
            }

            queryFilter.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
            queryFilter.add(new WhereItem(isSnappiiDeletedField, AdvancedSearchCondition.EQUALS, "False", "AND"));

            SelectDataQuery query = new SelectDataQuery();
            query.setWhereItems(queryFilter);
            query.setDataSourceId(dataSourceId);

            try {
                DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                if (result.isSuccess() && result.getTotal() > 0) {
                    resultList.addAll(result.getItems());
                }

            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return resultList;
    }

    public static String getParentPk(DatasourceItem item) {
        // Returns the raw string, or null when the item has no such entry.
        return item.getRawValues().get(FavoritesUtils.FAVORITES_REFERENCE_PK_KEY);
    }

    public static int getParentDataSourceId(DatasourceItem item) {
        // Integer.parseInt throws NumberFormatException when the entry is missing or not numeric.
        return Integer.parseInt(item.getRawValues().get(FavoritesUtils.FAVORITES_REFERENCE_PARENT_DS_KEY));
    }

    /**
     * Removes the favorites rows of this user whose stored parent data source id and parent key
     * match the given parent item. Returns false when the favorites data source is unknown, or
     * when the remove reports failure or throws. The result is read straight from the return value
     * of remove, which is given a null handler.
     */
    public static boolean removeFromFavoritesByParent(DatasourceItem parentItem, int userId, int favoritesDataSourceId) {
        String pkString = parentItem.getPrimaryKey();
        int dataSourceId = parentItem.getDataSourceId();

        DataSource favoritesDataSource = SnappiiApplication.getConfig().getDataSourceById(favoritesDataSourceId);
        if (favoritesDataSource == null) {
            return false;
        }
        DataField dataSourceIdField = favoritesDataSource.getFieldById(FavoritesUtils.FAVORITES_REFERENCE_PARENT_DS_KEY);
        DataField pkField = favoritesDataSource.getFieldById(FavoritesUtils.FAVORITES_REFERENCE_PK_KEY);
        boolean result;
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(favoritesDataSourceId);
        List<WhereItem> searchQueryItems = new ArrayList<>();

        DataField userIdField = favoritesDataSource.getFieldById("snappii_userid");
        searchQueryItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
        searchQueryItems.add(new WhereItem(pkField, AdvancedSearchCondition.EQUALS, pkString, "AND"));
        searchQueryItems.add(new WhereItem(dataSourceIdField, AdvancedSearchCondition.EQUALS, String.valueOf(dataSourceId), "AND"));
        query.setWhereItems(searchQueryItems);

        try {
            RemoveDataQuery removeQuery = new RemoveDataQuery(query);
            DataSourceRemoveResult removeResult = DataSourceManager.getInstance().remove(removeQuery, null);
            result = removeResult.isSuccess();
        } catch (Exception exc) {
            result = false;
        }
        return result;
    }
    
    /**
     * Delivers the matching favorites rows to the handler asynchronously. Only reference-mode rows
     * of this user with the item's data source id and primary key are selected.
     */
    public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDataSourceId, AsyncHandler<DataSourceSelectResult> handler) {
        DataSource favoritesDataSource = SnappiiApplication.getConfig().getDataSourceById(favoritesDataSourceId);
        // An invalid item is reported through handler.onError, and no query is made.
        if (!DatasourceItem.isItemValid(item)) {
            handler.onError(new Exception("DatasourceItem is not valid"));
        } else {
            int itemDataSourceId = item.getDataSourceId();
            String pkValue = item.getPrimaryKey();
            // An unknown favoritesDataSourceId leaves favoritesDataSource null, so the field
            // lookups below throw inside this try and the exception goes to the handler.
            try {

                SelectDataQuery selectDataQuery = new SelectDataQuery();
                selectDataQuery.setDataSourceId(favoritesDataSourceId);

                List<WhereItem> filterList = new ArrayList<WhereItem>();
                filterList.add(new WhereItem(
                        favoritesDataSource.getFieldById("snappii_userid"),
                        AdvancedSearchCondition.EQUALS,
                        String.valueOf(userId),
                "AND"));
                filterList.add(new WhereItem(
                        favoritesDataSource.getFieldById(FAVORITES_MODE_KEY),
                        AdvancedSearchCondition.EQUALS,
                        REFERENCE_TYPE_STRING,
                        "AND"));
                filterList.add(new WhereItem(
                        favoritesDataSource.getFieldById(FavoritesUtils.FAVORITES_REFERENCE_PARENT_DS_KEY),
                        AdvancedSearchCondition.EQUALS,
                        String.valueOf(itemDataSourceId),
                "AND"));
                filterList.add(new WhereItem(
                        favoritesDataSource.getFieldById(FavoritesUtils.FAVORITES_REFERENCE_PK_KEY),
                        AdvancedSearchCondition.EQUALS,
                        pkValue,
                        "AND"));
                selectDataQuery.setWhereItems(filterList);

        		/*
        		 * Here we need all data from the DB without paging
        		 */
                selectDataQuery.setPageSize(Integer.MAX_VALUE);
                DataSourceManager.getInstance().select(selectDataQuery, handler);
            } catch (Exception ex) {
                if (handler != null) {
                    handler.onError(ex);
                } else {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * The input must be a JSON object that maps favorites field names to parent field names. Each
     * value is read with getAsString, and input that is not an object fails the cast with
     * ClassCastException.
     */
    public static Map<String, String> parseMapping(String referenceMappingString) {
        Map<String, String> result = new HashMap<String, String>();
        JsonObject mappingJson = (JsonObject) new JsonParser().parse(referenceMappingString);
        Set<Map.Entry<String,JsonElement>> entries = mappingJson.entrySet();
        for (Map.Entry<String, JsonElement> mappingEntry: entries) {
            String favoritesFieldName = mappingEntry.getKey();
            String parentFieldName = mappingEntry.getValue().getAsString();
            result.put(favoritesFieldName, parentFieldName);
        }
        return result;
    }

    /**
     * Works on a copy, so the favorites item itself is left unchanged. For each mapping entry with
     * a non-empty parent field name, the parent's raw value is written into the copy; for example,
     * {"title":"name"} puts the parent's "name" value into the copy's "title". Entries with an
     * empty parent name keep the copy's own value.
     */
    public static DatasourceItem getMappedItem(DatasourceItem favoritesItem, DatasourceItem parentItem) {
        String mappingString = favoritesItem.getRawValues().get(FAVORITES_REFERENCE_MAPPING_KEY);
        JsonObject mappingJson = (JsonObject) new JsonParser().parse(mappingString);
        DataSource favoritesDataSource = SnappiiApplication.getConfig()
                .getDataSourceById(favoritesItem.getDataSourceId());

        DatasourceItem mappedItem = favoritesItem.copy();
        Map<String, String> map = parseMapping(mappingString);
        for (Map.Entry<String, String> mappingEntry : map.entrySet()) {
            String favoritesFieldName = mappingEntry.getKey();
            String parentFieldName = mappingEntry.getValue();
            if (!StringUtils.isEmpty(parentFieldName)) {
                String fieldValue = parentItem.getRawValues().get(parentFieldName);
                DataSourceUtils.fillDataSourceItem(favoritesDataSource, mappedItem, favoritesFieldName, fieldValue);
            }
        }
        return mappedItem;
    }
}

/*
 * A list adapter for favorites that resolves reference rows against the items they point at. Each
 * data load starts a background task that fetches targets not yet cached and stores them in
 * referencedItemsMap. The task then drops reference rows whose target did not come back, and only
 * after that passes the load on to the base adapter. getItem serves each reference row merged with
 * its cached target, and a cache reset empties the map so the next load fetches everything again.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.content.Context;
import android.os.AsyncTask;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.utils.FavoritesUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FavoritesCellViewAdapter extends CellViewAdapter {

    /**
     * Keys join a data source id and a primary key with an underscore, so source 7 with key "42"
     * gives "7_42". Both key helpers must build the same string for a row and its target.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    public FavoritesCellViewAdapter(Context context, SBaseListView advancedListView, DataSourceAdapter dsAdapter) {
        super(context, advancedListView, dsAdapter);
    }

    @Override
    public DatasourceItem getItem(int position) {
        DatasourceItem item = super.getItem(position);
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            item = FavoritesUtils.getMappedItem(item, getReferencedItem(item));
        }
        return item;
    }

    public DatasourceItem getReferencedItem(DatasourceItem item) {
        String mapKey = getMapKeyFromFavoritesItem(item);
        return referencedItemsMap.containsKey(mapKey) ? referencedItemsMap.get(mapKey) : item;
    }

    @Override
    public void onCacheReset(DataSourceAdapter dsAdapter) {
        referencedItemsMap.clear();
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dsAdapter, List<DatasourceItem> loadedItems) {
        // The base onDataLoaded is deferred to the task's onPostExecute, so the base adapter sees
        // the list only after unresolved reference rows are removed.
        new LoadReferencedItemsTask().execute(dsAdapter);
    }

    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {
        private List<DatasourceItem> loadedItems;

        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... dataSourceAdapters) {
            // Create list to load
            DataSourceAdapter dataSourceAdapter = dataSourceAdapters[0];
            // This runs off the main thread. It only reads the map, which onPostExecute fills back
            // on the main thread.
            List<DatasourceItem> itemsToLoad = new ArrayList<>();
            for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
                // Copy rows and already cached targets are skipped, so each load fetches only new
                // references.
                if (!referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(favoritesItem))
                        && FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    itemsToLoad.add(favoritesItem);
                }
            }

            // Load missing
            loadedItems = FavoritesUtils.loadReferencedItems(itemsToLoad);

            return dataSourceAdapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter dataSourceAdapter) {
            // Add to map
            for (DatasourceItem loadedItem : loadedItems) {
                referencedItemsMap.put(getMapKeyFromReferencedItem(loadedItem), loadedItem);
            }

            // Remove not loaded items
            List<DatasourceItem> deletedItems = new ArrayList<>();
            for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
                if (FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String mapKey = getMapKeyFromFavoritesItem(favoritesItem);
                    // A reference row whose target is still missing after this load is removed
                    // from the adapter's items.
                    if (!referencedItemsMap.containsKey(mapKey)) {
                        deletedItems.add(favoritesItem);
                    }
                }
            }
            // Removals are collected first and applied afterwards, because removing inside the
            // indexed loop would shift later positions.
            for (DatasourceItem deletedItem : deletedItems) {
                dataSourceAdapter.remove(deletedItem);
            }

            FavoritesCellViewAdapter.super.onDataLoaded(dataSourceAdapter, null);
        }
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int dataSourceId = FavoritesUtils.getParentDataSourceId(item);
        String parentPk = FavoritesUtils.getParentPk(item);
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }

    private String getMapKeyFromReferencedItem(DatasourceItem item) {
        int dataSourceId = item.getDataSourceId();
        String parentPk = item.getPrimaryKey();
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }
}

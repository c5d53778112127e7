/*
 * Shows favorites on a map, where a favorite either holds its own data (COPY) or points at an item
 * in another data source by parent data source id and parent primary key (REFERENCE). When data
 * loads, a background task fetches the originals of uncached reference favorites into
 * referencedItemsMap, which is shared across threads and guarded by synchronizing on itself. On
 * the UI thread it then removes favorites whose original was not found and only after that hands
 * the adapter to the parent's onDataLoaded. Locations, details and editing all branch on the mode,
 * using the cached original for reference favorites.
 */
package com.solrafen.snappii.ui.view.advanced.map;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FavoritesMapView extends AdvancedMapView {

    private static final String TAG = FavoritesMapView.class.getSimpleName();

    /**
     * Cache of loaded originals keyed "<dataSourceId>_<primaryKey>", e.g. data source 12 and key
     * "abc" give "12_abc". The shown code only adds entries, so an original loaded once is never
     * fetched again for this view.
     */
    private HashMap<String, DatasourceItem> referencedItemsMap = new HashMap<>();

    public FavoritesMapView(Context context, AdvancedMapControl advancedMapControl) {
        super(context, advancedMapControl);
    }

    /**
     * Wires a view factory and requestor built from the same requestor, and the parent item,
     * before returning the view.
     */
    public static SView createView(Context context, AdvancedMapControl control, DatasourceItem datasourceItem, NewSnappiiRequestor requestor) {
        AdvancedMapView view = new FavoritesMapView(context, control);
        view.setViewFactory(new SViewFactory(context, requestor));
        view.setRequestor(requestor);
        view.setParentDatasourceItem(datasourceItem);
        return view;
    }

    @Override
    public void onDataLoaded(DataSourceAdapter dataSourceAdapter, List<DatasourceItem> newLoadedItems) {
        // The parent's onDataLoaded is deferred until the task has filled the cache and pruned
        // missing favorites; the whole adapter is rescanned, not just newLoadedItems.
        new LoadReferencedItemsTask().execute(dataSourceAdapter);
    }

    @Override
    protected List<DatasourceItem> getLocations(DataSourceAdapter dataSourceAdapter) {
        List<DatasourceItem> locations = new ArrayList<>();
        for (int i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
            DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
            if (FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                DatasourceItem originalItem;
                synchronized (referencedItemsMap) {
                    originalItem = referencedItemsMap.get(getMapKeyFromFavoritesItem(favoritesItem));
                }
                // originalItem is null when the reference has not been cached yet, and is passed
                // to getMappedItem as is.
                locations.add(FavoritesUtils.getMappedItem(favoritesItem, originalItem));
            } else {
                locations.add(favoritesItem);
            }
        }

        return locations;
    }

    @Override
    protected void showDetails(UniversalFormControl listDetail, DatasourceItem item) {
        // For a reference favorite this is the cached original, or null if it is not cached; COPY
        // favorites are shown as themselves.
        DatasourceItem itemForDetails = getOriginalItem(item);
        UniversalFormControl detailControl = getDetailsControl(item);
        // Falls back to the list's own detail form for COPY favorites and when the configured id
        // yields no control.
        if (detailControl == null) {
            detailControl = listDetail;
        }
        super.showDetails(detailControl, itemForDetails);
    }

    private UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl controlById;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            // The control found by id must be a UniversalFormControl, or this cast throws
            // ClassCastException.
            controlById = (UniversalFormControl) SnappiiApplication.getConfig().getControlById(detailViewId);
        } else {
            controlById = null;
        }
        return controlById;
    }

    private DatasourceItem getOriginalItem(DatasourceItem item) {
        DatasourceItem item1;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String mapKey = getMapKeyFromFavoritesItem(item);
            synchronized (referencedItemsMap) {
                item1 = referencedItemsMap.get(mapKey);
            }
        } else {
            item1 = item;
        }
        return item1;
    }

    private String getMapKeyFromReferencedItem(DatasourceItem item) {
        int dataSourceId = item.getDataSourceId();
        String parentPk = item.getPrimaryKey();
        // Built from the loaded original's own data source id and key, so it matches the key
        // getMapKeyFromFavoritesItem builds from the favorite's parent fields.
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }

    private String getMapKeyFromFavoritesItem(DatasourceItem item) {
        int dataSourceId = FavoritesUtils.getParentDataSourceId(item);
        String parentPk = FavoritesUtils.getParentPk(item);
        return String.valueOf(dataSourceId) + "_" + parentPk;
    }

    @Override
    protected void onItemEdit(final DatasourceItem item) {
        // Only COPY favorites use the parent's edit; every other mode gets a rename dialog that
        // changes only the favorite's row name.
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(item);
        } else {
            // The old name is kept so the raw values can be rolled back if saving fails.
            final String rowName = ((SValue) item.getValues().get("favoritesRowName")).getTextValue();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle("Enter name");
            final EditText input = new EditText(getContext());
            alert.setView(input);
            input.setText(rowName);

            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newRowName = input.getText().toString();
                    // An empty name closes the dialog with no save and no message.
                    if (!StringUtils.isEmpty(newRowName)) {
                        // The new name goes into the raw values first because those raw values are
                        // what update sends to storage.
                        item.getRawValues().put("favoritesRowName", newRowName);
                        String resultMessage;
                        try {
                            DataSourceUpdateResult result = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues());
                            if (!result.isSuccess()) {
                                // Rolling back keeps the in-memory raw values equal to what is
                                // stored when the update reports failure.
                                item.getRawValues().put("favoritesRowName", rowName);
                                resultMessage = Utils.getLocalString("error");
                            } else {
                                resultMessage = Utils.getLocalString("formSubmissionMessage");
                                SValue value = (SValue) item.getValues().get("favoritesRowName");
                                // The displayed SValue is changed only after a successful save,
                                // then refresh redraws the map with the new name.
                                value.setTextValue(newRowName);
                                refresh();
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            item.getRawValues().put("favoritesRowName", rowName);
                            resultMessage = Utils.getLocalString("error");
                        }
                        Toast.makeText(getContext(), resultMessage, Toast.LENGTH_LONG).show();
                    }
                }
            });

            // Cancel does nothing beyond the dialog's default dismissal.
            alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }
            );
            alert.show();
        }
    }

    // Loads the original items behind reference favorites and drops favorites whose original no longer exists.
    private class LoadReferencedItemsTask extends AsyncTask<DataSourceAdapter, Void, DataSourceAdapter> {
        /**
         * Filled on the background thread and read in onPostExecute; each load creates a new task,
         * so the list starts empty.
         */
        private final List<DatasourceItem> deletedItems = new ArrayList<>();

        @Override
        protected DataSourceAdapter doInBackground(DataSourceAdapter... dataSourceAdapters) {
            DataSourceAdapter dataSourceAdapter = dataSourceAdapters[0];
            List<DatasourceItem> itemsToLoad = new ArrayList<>();
            int i;
            for (i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favoritesItem = dataSourceAdapter.getItem(i);
                // The first pass collects only reference favorites whose original is not cached
                // yet.
                if (!referencedItemsMap.containsKey(getMapKeyFromFavoritesItem(favoritesItem)) && FavoritesUtils.getItemMode(favoritesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    itemsToLoad.add(favoritesItem);
                }
            }
            List<DatasourceItem> loadedItems = FavoritesUtils.loadReferencedItems(itemsToLoad);
            synchronized (referencedItemsMap) {
                for (DatasourceItem loadedItem : loadedItems) {
                    // Originals are keyed by their own id and key, so a favorite finds its
                    // original only if the loaded item's data source and key match the favorite's
                    // parent fields.
                    referencedItemsMap.put(getMapKeyFromReferencedItem(loadedItem), loadedItem);
                }
            }
            // The second pass flags reference favorites still missing from the cache, e.g.
            // favorites pointing at "3_7" and "3_9" when only "3_7" was loaded leave the "3_9"
            // favorite flagged.
            for (i = 0; i < dataSourceAdapter.getCurrentCount(); i++) {
                DatasourceItem favovitesItem = dataSourceAdapter.getItem(i);
                if (FavoritesUtils.getItemMode(favovitesItem) == FavoritesUtils.FavoritesMode.REFERENCE) {
                    String mapKey = getMapKeyFromFavoritesItem(favovitesItem);
                    if (!referencedItemsMap.containsKey(mapKey)) {
                        deletedItems.add(favovitesItem);
                    }
                }
            }

            return dataSourceAdapter;
        }

        @Override
        protected void onPostExecute(DataSourceAdapter adapter) {
            for (DatasourceItem deletedItem : deletedItems) {
                // Removal happens here because onPostExecute runs on the UI thread, where the
                // adapter may be changed.
                adapter.remove(deletedItem);
            }
            // Null is passed for the new items, and the call goes to the parent so this class's
            // onDataLoaded does not start another task.
            FavoritesMapView.super.onDataLoaded(adapter, null);
        }
    }

}

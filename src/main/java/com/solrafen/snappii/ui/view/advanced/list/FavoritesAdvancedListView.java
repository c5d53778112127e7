/*
 * A list view for favorites rows, where each row is either a copy of data or a reference to an
 * item in another data source. Reference rows are resolved through the FavoritesCellViewAdapter
 * that this view installs, and they may name their own detail form. Detail forms are built once
 * per control id and kept in a map, and the form that is shown is swapped in the container as the
 * selected item requires. Renaming a reference row changes only its stored name and writes that
 * back to the data source.
 */
package com.solrafen.snappii.ui.view.advanced.list;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.ui.activities.DataSourceAdapter;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FavoritesAdvancedListView extends SAdvancedListView {

    /**
     * Detail forms keyed by control id. Each one is built once and reused whenever a later item
     * needs the same form.
     */
    private Map<String, FormView> detailsViewMap = new HashMap<>();

    public FavoritesAdvancedListView(Context context, AdvancedControl advancedControl, DatasourceItem reEntryItem) {
        super(context, advancedControl, reEntryItem);
    }

    public static FavoritesAdvancedListView createView (Context context, AdvancedControl advancedControl, DatasourceItem reEntryItem) {
        FavoritesAdvancedListView view = new FavoritesAdvancedListView(context, advancedControl, reEntryItem);
        return view;
    }

    @Override
    protected void loadDataToDetailView(DatasourceItem item) {

        // Firstly add loaded detail view to the map
        if (detailsView != null && !detailsViewMap.containsKey(detailsView.getControlId())) {
            // The form the base class already created is registered under its own id, so it can be
            // shown again after a swap.
            detailsViewMap.put(detailsView.getControlId(), detailsView);
        }

        // Get necessary details view id (map key)
        String detailViewId = FavoritesUtils.getDetailViewId(item);
        if (StringUtils.isEmpty(detailViewId)) {
            detailViewId = getAdvancedControl().getListDetail().getControlId();
        }

        // If there is no necessary details view in map, create one and add to the map
        if (!detailsViewMap.containsKey(detailViewId)) {
            UniversalFormControl listDetail = getDetailsControl(item);
            listDetail.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
            FormView newDetailsView = FormView.createView(getContext(), listDetail);
            detailsViewMap.put(detailViewId, newDetailsView);
        }

        // If necessary details view is not currently shown,
        // remove current and take from map
        if (detailsView != null && !detailsView.getControlId().equals(detailViewId)) {
            // Swapping happens only when a form is already shown. With detailsView null, the
            // cached form is built but not attached. The chosen form is inserted at index 0 of the
            // container.
            detailsViewContainer.removeView(detailsView);
            detailsView = detailsViewMap.get(detailViewId);
            detailsViewContainer.addView(detailsView, 0);
        }

        // Load data from corresponding list detail
        super.loadDataToDetailView(getOriginalItem(item));
    }

    /**
     * The listDetail argument is ignored, and the control comes from getDetailsControl instead.
     * Rows with an empty detail id keep the favorites item itself, so the screen shows the row's
     * own mapped values.
     */
    @Override
    protected void showDetailsScreen(DatasourceItem item, UniversalFormControl listDetail) {
        // Items with their own detail view are shown with the referenced item's data
        super.showDetailsScreen(StringUtils.isEmpty(FavoritesUtils.getDetailViewId(item)) ? item : getOriginalItem(item),
                getDetailsControl(item));
    }

    /**
     * Reference rows resolve to the item they point at. Copy rows come back unchanged, and so do
     * reference rows whose target is not cached yet. The cast holds because createCellViewAdapter
     * installs a FavoritesCellViewAdapter.
     */
    private DatasourceItem getOriginalItem(DatasourceItem item) {
        return FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE
                ? ((FavoritesCellViewAdapter) getAdapter()).getReferencedItem(item)
                : item;
    }

    /**
     * Copy rows get the full edit from the base list. Every other row gets only a rename dialog
     * for its favoritesRowName value.
     */
    @Override
    public void onItemEdit(CellViewAdapter adapter, final int postition) {
        final DatasourceItem item = adapter.getItem(postition);
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.COPY) {
            super.onItemEdit(adapter, postition);
        } else {
            // The old name is kept so the raw value can be put back if saving fails.
            final String rowName = ((SValue)item.getValues().get("favoritesRowName")).getTextValue();
            AlertDialog.Builder alert = new AlertDialog.Builder(getContext());

            alert.setTitle("Enter name");// TODO: localize

            // Set an EditText view to get user input
            final EditText input = new EditText(getContext());
            alert.setView(input);
            input.setText(rowName);

            alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newRowName = input.getText().toString();
                    // An empty name is ignored and the dialog simply closes, so the stored name
                    // stays as it was.
                    if (!StringUtils.isEmpty(newRowName)) {
                        // The raw map is changed before update because update sends that map. The
                        // displayed SValue changes only after the update succeeds.
                        item.getRawValues().put("favoritesRowName", newRowName);
                        String resultMessage;
                        try {
                            DataSourceUpdateResult result = DataSourceManager.getInstance().update(item.getDataSourceId(), item.getPrimaryKey(), item.getRawValues());
                            if (result.isSuccess()) {
                                resultMessage = Utils.getLocalString("formSubmissionMessage");
                                ((SValue)item.getValues().get("favoritesRowName")).setTextValue(newRowName);
                                getAdapter().notifyDataSetChanged();
                            } else {
                                // Both a failed result and an exception put the old name back in
                                // the raw map, so the item matches the stored row again.
                                item.getRawValues().put("favoritesRowName", rowName);
                                resultMessage = Utils.getLocalString("error");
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

            alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                // No action is needed, since the dialog closes on any button.
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            alert.show();
        }
    }

    /**
     * For reference rows, a non-empty detail id selects that config control. Copy rows always use
     * the default list detail.
     */
    protected UniversalFormControl getDetailsControl(DatasourceItem item) {
        UniversalFormControl control;
        if (FavoritesUtils.getItemMode(item) == FavoritesUtils.FavoritesMode.REFERENCE) {
            String detailViewId = FavoritesUtils.getDetailViewId(item);
            // Only a null or empty id falls back to the default detail. Otherwise the config control with
            // that id must be a UniversalFormControl.
            control = StringUtils.isEmpty(detailViewId)
                    ? getAdvancedControl().getListDetail()
                    : (UniversalFormControl) SnappiiApplication.getConfig().getControlById(detailViewId);
        } else {
            control = getAdvancedControl().getListDetail();
        }
        return control;
    }

    @Override
    protected CellViewAdapter createCellViewAdapter(Context context, DataSourceAdapter dataSourceAdapter) {
        // Passing this view as both the list view and the invalidate listener links the adapter
        // back to this view.
        CellViewAdapter cellViewAdapter = new FavoritesCellViewAdapter(context, this, dataSourceAdapter);
        cellViewAdapter.setInvalidateListener(this);
        return cellViewAdapter;
    }

}

/*
 * Adds the current form's data source item to a favorites data source, or removes it, depending on
 * the state of the add-to-favorites button view. POSITIVE adds and NEGATIVE removes. A successful
 * reference-mode add flips the button to NEGATIVE, and a successful reference-mode removal flips
 * it back, so the button toggles. Adding builds a row name, optionally lets the user edit it,
 * writes a string map through DataSourceManager and reports the outcome in a toast. Nothing
 * happens when the form has no data source item.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.StatesSupporting;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SAddToFavoritesClick implements Executor {
    private static final String TAG = SAddToFavoritesClick.class.getSimpleName();

    private Context context;
    private SnappiiButton button;
    private SFormValue formValue;
    private View parentView;
    private View currentView;

    public SAddToFavoritesClick(Context context, View view, View parentView, SnappiiButton button, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.formValue = formValue;
        this.parentView = parentView;
        this.currentView = view;
    }

    @Override
    public void execute() {
        // Other view types, and button states other than NEGATIVE and POSITIVE, leave the click
        // without effect.
        if (currentView instanceof SAddToFavoritesButtonView) {
            final SAddToFavoritesButtonView favoritesButtonView = (SAddToFavoritesButtonView) currentView;

            switch (favoritesButtonView.getButtonState()) {
                case NEGATIVE:
                    removeFromFavorites();
                    break;
                case POSITIVE:
                    addToFavorites();
                    break;
            }
        }
    }

    private void removeFromFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;
            // Only reference-mode favorites are removed here; in any other mode the click changes
            // nothing and the state stays NEGATIVE.
            if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {

                int userId = SnappiiApplication.getInstance().getUserInfo().getID();
                // The state becomes POSITIVE only when FavoritesUtils reports success, so a failed
                // removal leaves it NEGATIVE.
                if (FavoritesUtils.removeFromFavoritesByParent(item, userId, control.getDataSourceId()))
                    ((SAddToFavoritesButtonView) currentView).setButtonState(StatesSupporting.ButtonState.POSITIVE);
            }
        }
    }


    private void addToFavorites() {
        final DatasourceItem item = formValue.getDatasourceItem();
        if (item != null) {
            final AddToFavoritesButton control = (AddToFavoritesButton) button;
            // Tags are replaced in a fixed order: data source item fields, then device tags, then
            // user tags. A tag produced by an earlier replacement can still be replaced by a later
            // step.
            String rowName = ControlValueFormulasManager.replaceDataSourceItemTagsInString(control.getNameDefaultValue(), formValue.getDatasourceItem());
            rowName = Utils.replaceDeviceTags(rowName);
            rowName = UserLoginInfo.replaceUserTags(rowName, SnappiiApplication.getInstance().getUserInfo());
            if (control.isAllowEnterName()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(context);
                alert.setTitle("Enter name");
                final EditText input = new EditText(context);
                alert.setView(input);
                input.setText(rowName);
                alert.setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String rowName = input.getText().toString();
                        // An empty entry is ignored without feedback, so pressing OK on a blank
                        // field adds nothing and the dialog just closes.
                        if (!StringUtils.isEmpty(rowName)) {
                            addToFavorites(item, control, input.getText().toString());
                        }
                    }
                });

                alert.setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });
                alert.show();
            } else {
                addToFavorites(item, control, rowName);
            }
        }
    }

    /**
     * Writes one favorites row. The fixed keys favoritesRowName, snappii_userid, favoritesMode and
     * parentDataSourceId record owner and origin. Reference mode then stores the source item's
     * primary key plus a JSON field mapping; any other mode copies the mapped field values into
     * the row itself.
     */
    private void addToFavorites(DatasourceItem item, AddToFavoritesButton control, String resultRowName) {
        final Map<String, String> newDataSourceItem = new HashMap<String, String>();
        newDataSourceItem.put("favoritesRowName", resultRowName);
        // The user id is read at write time, after any name dialog has closed.
        newDataSourceItem.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        newDataSourceItem.put("favoritesMode", control.getFavoritesMode().toString());
        newDataSourceItem.put("parentDataSourceId", String.valueOf(item.getDataSourceId()));
        if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
            newDataSourceItem.put("referencePrimaryKey", item.getPrimaryKey());
            // With the PARENT detail view, a FormView parent supplies its parent control id, and
            // any other parent must be an SView and supplies its own control id. A blank id is not
            // stored.
            if (control.getDetailViewType() == FavoritesUtils.DetailViewType.PARENT) {
                String referenceElementId;
                if (parentView instanceof FormView) {
                    referenceElementId = ((FormView) parentView).getParentControlId();
                } else {
                    referenceElementId = ((SView) parentView).getControlId();
                }
                if (StringUtils.isNotBlank(referenceElementId)) {
                    newDataSourceItem.put("referenceElementId", referenceElementId);
                }
            }
            // Each favorites field id maps to its parent field id. For example, items (title,
            // name) and (price, cost) give {"title":"name","price":"cost"}. A repeated favorites
            // field id keeps only its last parent field id.
            JsonObject referenceMapping = new JsonObject();
            List<AddToFavoritesButton.FavoritesMappingItem> favoritesMapping = control.getFavoritesMapping();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : favoritesMapping) {
                referenceMapping.addProperty(mappingItem.favoritesFieldId, mappingItem.parentFieldId);
            }
            newDataSourceItem.put("referenceMapping", referenceMapping.toString());
        } else {
            List<AddToFavoritesButton.FavoritesMappingItem> favoritesMapping = control.getFavoritesMapping();
            for (AddToFavoritesButton.FavoritesMappingItem mappingItem : favoritesMapping) {
                // Each mapping with a non-empty parent field id copies that raw value: (title,
                // name) with raw values {name=Tea} puts title=Tea. A parent field missing from the
                // raw values stores null, and a favorites field id equal to a fixed key overwrites
                // that key.
                if (!StringUtils.isEmpty(mappingItem.parentFieldId)) {
                    newDataSourceItem.put(mappingItem.favoritesFieldId, item.getRawValues().get(mappingItem.parentFieldId));
                }
            }
        }
        try {
            // Any exception here, including a null result reaching isSuccess, is logged and shows
            // the same generic error toast as a failed result.
            DataSourceAddResult result = DataSourceManager.getInstance().add(control.getDataSourceId(), newDataSourceItem);
            if (result.isSuccess()) {
                Toast.makeText(context, Utils.getLocalString("addToFavoritesSuccess", "Item was added on Favorites successfully"), Toast.LENGTH_LONG).show();
                if (currentView != null && currentView instanceof SAddToFavoritesButtonView) {
                    // After a non-reference add, the button stays POSITIVE, so another click adds
                    // another row.
                    if (control.getFavoritesMode() == FavoritesUtils.FavoritesMode.REFERENCE) {
                        ((SAddToFavoritesButtonView) currentView).setButtonState(StatesSupporting.ButtonState.NEGATIVE);
                    }
                }
            } else {
                Toast.makeText(context, Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            Toast.makeText(context, Utils.getLocalString("error", "Error"), Toast.LENGTH_LONG).show();
        }
    }
}

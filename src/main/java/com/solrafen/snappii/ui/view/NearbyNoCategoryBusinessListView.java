/*
 * Supplies the businesses for a nearby list that has no category step. A non-blank query picks a
 * search around the device, and otherwise the control's own stored list is loaded. `value` and
 * `requestor` are inherited from the parent view.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Business list without a category step. With a search text the businesses are searched around
 * the device; without one the app's own business list of this control is shown.
 */
public class NearbyNoCategoryBusinessListView extends NearbyBusinessListView {

    public NearbyNoCategoryBusinessListView(Context context) {
        super(context);
    }

    /**
     * `init` runs before the view is returned, so `loadBusinesses` can use the control id and
     * requestor.
     */
    public static SView createView(Context context, NearbyNoCategoriesButton control, NewSnappiiRequestor requestor) {
        NearbyNoCategoryBusinessListView view = new NearbyNoCategoryBusinessListView(context);
        view.init(control, requestor);
        return view;
    }

    @Override
    protected void loadBusinesses(AsyncHandler<List<Business>> handler) {
        // Looked up again on every load; the cast requires that this view's control id belongs to
        // a `NearbyNoCategoriesButton`.
        NearbyNoCategoriesButton control = (NearbyNoCategoriesButton) SnappiiApplication.getConfig().getControlById(getControlId());
        // The current value's query wins over the configured search text; for example, query
        // "pizza" with search text "food" searches "pizza".
        String query = StringUtils.isNotBlank(value.getQuery()) ? value.getQuery() : control.getSearchText();
        if (StringUtils.isNotBlank(query)) {
            requestor.getBusinessesListFromGoogle(query, handler);
        } else {
            // An `IOException` goes to `handler.onError`, so the caller learns of failure through
            // the same handler that receives the list.
            try {
                requestor.getNearbyList(getControlId(), handler);
            } catch (IOException e) {
                handler.onError(e);
            }
        }
    }
}

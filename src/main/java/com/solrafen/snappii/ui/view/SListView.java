/*
 * Displays a configured list control as a ListView whose rows are built from the cell controls of
 * the control's ListItemControl child. createView builds the view and then fetches items page by
 * page through the requestor. It collects every page into one list and renders that list once
 * paging stops or a request fails. Tapping a row gives the chosen item an id derived from this
 * list, wraps it in a new form and pushes that form onto the application's form manager. The
 * constructor needs the configuration to hold a ListButton for the id with at least one
 * ListItemControl child, and throws otherwise.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.ListFieldControl;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.ListItemArrayAdapter;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SListItemValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class SListView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SListView.class.getSimpleName();

    /**
     * List state returned by getValue; onFocusChanged records the first visible row in it when it
     * is non-null, and setValue leaves it untouched.
     */
    private SListItemValue value;
    private String controlId;
    private SnappiiFrame frame;
    private NewSnappiiRequestor requestor;
    /**
     * Row layout taken from the ListItemControl child and handed to a new adapter on every render.
     */
    private List<ListFieldControl> cellControls;

    public SListView(Context context, String controlId) {
        super(context);
        ListButton snappiiButton = (ListButton) SnappiiApplication.getConfig().getControlById(controlId);
        this.controlId = controlId;
        this.frame = snappiiButton.getFrame();

        // If several children are ListItemControls, the last one's cell controls are kept, since
        // each match overwrites the field.
        for (SnappiiButton button : snappiiButton.getControls()) {
            if (button instanceof ListItemControl) {
                cellControls = ((ListItemControl) button).getCellControls();
            }
        }
        // Without a ListItemControl child there are no cell controls to build rows from, so
        // construction fails here rather than at render time.
        if (cellControls == null) {
            throw new IllegalStateException("not valid control");
        }

        setOnItemClickListener(this);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SListItem item = (SListItem) this.getAdapter().getItem(position);
        // The prefix is joined to the list id with no separator; for list id "42" the item id
        // becomes "simple-list-item42".
        item.setControlId("simple-list-item" + this.getControlId());

        // The form is keyed by this list's own id and carries only the tapped item.
        SFormValue form = new SFormValue(this.getControlId());
        form.addControlValue(item);
        SnappiiApplication.getFormManager().pushForm(form);
    }

    /**
     * Replaces the adapter with one over the given list, so each call discards earlier rows, and a
     * toast reports the count. Any failure, including a null list, is logged and leaves the
     * previous adapter in place.
     */
    public void renderList(List<SListItem> value) {
        try {
            Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
            ListItemArrayAdapter adapter = new ListItemArrayAdapter(getContext(), value, cellControls);
            setAdapter(adapter);
        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {

        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Only a present value gets the first visible row recorded; focus changes otherwise have
        // no effect beyond the superclass.
        if (value != null) {
            value.setCurrentTopItem(this.getFirstVisiblePosition());
        }
    }

    /**
     * Returns the view at once, before any items arrive. The first request asks for page 0, and
     * the handler passes itself as the callback for each later page.
     */
    public static SView createView(Context context, ListButton listControl, NewSnappiiRequestor requestor) {
        final SListView view = new SListView(context, listControl.getControlId());

        final NewSnappiiRequestor fRequestor = requestor;
        final ListButton fListControl = listControl;

        try {
            // Shared by every page callback; pages are appended in the order they arrive.
            final List<SListItem> items = new ArrayList<SListItem>();

            // Pages are requested one after another until the reported total is reached or a page comes back empty
            requestor.getListItems(listControl.getControlId(), 0, new BaseAsyncHandler<Pair<List<SListItem>, Integer>>() {
                // Lives in the handler instance, which is reused for each later page, so the count
                // carries across requests.
                int pageNum = 0;

                @Override
                public void onSuccess(Pair<List<SListItem>, Integer> result) {
                    items.addAll(result.first);
                    // result.second is the total the server reports. Example: total 25 with pages
                    // of 10 gives 10, then 20 (request page 2), then 25, which renders. An empty
                    // page stops paging even below the total.
                    if (items.size() >= result.second || result.first.isEmpty()) {
                        view.renderList(items);
                    } else {
                        pageNum++;
                        try {
                            // If issuing the next request throws, the exception is logged and the
                            // items gathered so far are not rendered.
                            fRequestor.getListItems(fListControl.getControlId(), pageNum, this);
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "On list items request", e);
                    // On a failed request the items gathered so far are still rendered, so earlier
                    // pages stay visible.
                    view.renderList(items);
                }
            });
        } catch (Exception e) {
            // A synchronous failure of the first request is logged and the view is returned with
            // no adapter.
            Log.e(TAG, e.getMessage(), e);
        }
        return view;
    }

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public SListItemValue getValue() {
        return value;
    }

    @Override
    public void setValue(SValue value) {
        //value cannot be set for list
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    /**
     * createView passes its own requestor argument to the handler and does not read this field.
     */
    public NewSnappiiRequestor getRequestor() {
        return requestor;
    }

    public void setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
    }

}

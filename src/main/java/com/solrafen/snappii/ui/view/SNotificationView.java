/*
 * Shows the notifications returned by the requestor and opens one on tap. createView builds the
 * view and issues one asynchronous request, whose success handler installs a
 * NotificationsArrayAdapter over the returned deals. A tap gives the deal the "notification-item"
 * id, the same fixed id SNotificationItemView reports, wraps it in a form keyed by this list's
 * control id and pushes that form. The view holds no value: getValue returns null and setValue
 * ignores its argument.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.adapters.NotificationsArrayAdapter;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class SNotificationView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SNotificationView.class.getName();

    private String controlId;
    private SnappiiFrame frame;

    Config config;
    NotificationsControl tab = null;

    public SNotificationView(Context context, NotificationsControl control) {
        super(context);
        this.frame = control.getFrame();
        this.controlId = control.getControlId();
        setOnItemClickListener(this);
    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SDealValue item = (SDealValue) this.getAdapter().getItem(position);
        // Matches the fixed id returned by SNotificationItemView.getControlId, so the pushed value
        // carries that view's id.
        item.setControlId("notification-item");
        // The form is keyed by the list's id and carries only the tapped deal.
        SFormValue form = new SFormValue(this.getControlId());
        form.addControlValue(item);
        SnappiiApplication.getFormManager().pushForm(form);
    }

    /**
     * Each call replaces the adapter; a null list or any other failure is logged and leaves the
     * previous adapter in place.
     */
    protected void renderList(List<SDealValue> value) {
        try {
            Toast.makeText(getContext(), value.size() + " items loaded.", Toast.LENGTH_LONG).show();
            NotificationsArrayAdapter adapter = new NotificationsArrayAdapter(getContext(), value);
            setAdapter(adapter);
        } catch (Exception exc) {
            Log.e(TAG, "On list render", exc);
        }
    }

    public static SView createView(Context context, final NotificationsControl listControl, NewSnappiiRequestor requestor) {
        // Returned immediately; rows appear only after the request succeeds.
        final SNotificationView view = new SNotificationView(context, listControl);
        try {
            // Only onSuccess is overridden, so a failed request is handled by whatever
            // BaseAsyncHandler does by default.
            requestor.getNotifications(new BaseAsyncHandler<List<SDealValue>>() {

                @Override
                public void onSuccess(List<SDealValue> result) {
                    view.renderList(result);
                }

            });
        } catch (Exception e) {
            // A synchronous failure is logged and the view is returned without an adapter.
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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

}

/*
 * Lists the tab controls configured under a MoreTabControl and opens the one the user picks. Rows
 * come from the control's child buttons through a TabListArrayAdapter built once in the
 * constructor. A tap pushes a new form keyed by the chosen tab's control id and then runs the
 * executor that STabActionFactory returns for that id, if there is one. The view holds no value:
 * getValue returns null and setValue ignores its argument.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.ui.adapters.TabListArrayAdapter;
import com.solrafen.snappii.ui.listeners.STabActionFactory;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class SMoreTabView extends ListView implements AdapterView.OnItemClickListener, SView<SValue> {

    private static final String TAG = SMoreTabView.class.getName();

    private String controlId;
    /**
     * The same list backs the adapter, so a clicked position indexes both.
     */
    private List<SnappiiButton> moreTabs;

    private SnappiiFrame frame;

    public SMoreTabView(Context context, String controlId) {
        super(context);
        this.controlId = controlId;

        // The configuration must hold a MoreTabControl under this id, since the result is cast
        // without a check.
        MoreTabControl moreTabControl = (MoreTabControl) SnappiiApplication.getConfig().getControlById(controlId);
        frame = moreTabControl.getFrame();
        moreTabs = moreTabControl.getControls();
        TabListArrayAdapter adapter = new TabListArrayAdapter(getContext(), moreTabs);
        setAdapter(adapter);
        setOnItemClickListener(this);

    }

    @Override
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The form is pushed before the tab's action runs.
        SFormValue form = new SFormValue(moreTabs.get(position).getControlId());
        SnappiiApplication.getFormManager().pushForm(form);
        STabActionFactory factory = new STabActionFactory();
        Executor executor = factory.getListener(parent, moreTabs.get(position).getControlId());
        // Ids without an action still leave the pushed form in place.
        if (executor != null) {
            executor.execute();
        }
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

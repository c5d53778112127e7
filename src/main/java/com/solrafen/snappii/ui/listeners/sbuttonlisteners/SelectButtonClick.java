/*
 * Handles a select button click. It recalculates the formula values of the controls the button
 * lists, refreshes in the parent form those that are ready, and warns the user when any
 * server-filtered control still lacks the input its filter needs. The parent view must be a
 * FormView, and the button is cast to SelectButton without a check.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

public class SelectButtonClick implements Executor {
    private static final String TAG = SelectButtonClick.class.getSimpleName();
    private SnappiiButton button;
    private View parentView;
    private List<SnappiiButton> controls;
    private SFormValue formValue;
    private Context context;

    public SelectButtonClick(Context context, SnappiiButton button, View parentView, List<SnappiiButton> controls, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // Any parent other than a FormView is logged and ignored before any recalculation takes
        // place.
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for select button");
            return;
        }

        // Recalculation covers every select control, including ones found not ready below.
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        formulasManager.recalculateControls(((SelectButton) button).getSelectControls());

        SelectButton selectButton = (SelectButton) button;

        List<String> readyForCalculateControls = new ArrayList<String>();
        boolean isAllControlsReady = true;

        // An id missing from the config gives null, which fails the instanceof test, so that id is
        // treated as ready.
        for (String controlId : selectButton.getSelectControls()) {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(controlId);
            if (control instanceof ServerFilteredControl && !((ServerFilteredControl) control).isFilterReady()) {
                isAllControlsReady = false;
            } else {
                readyForCalculateControls.add(controlId);
            }
        }

        ((FormView) parentView).refreshViews(readyForCalculateControls);

        // The dialog appears after the ready controls have been refreshed, so a partial refresh
        // still happens. One control that is not ready is enough to show it.
        if (!isAllControlsReady) {
            AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("emptyRequieredSearchFilter",
                            "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertbuilder.show();
        }
    }
}

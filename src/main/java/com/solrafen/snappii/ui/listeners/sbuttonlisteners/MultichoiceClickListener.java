/*
 * Shows the choices dialog of a multiple-choice control inside a form. execute first checks that
 * the parent is a FormView and that the configured control is a MultipleChoiceList. When the list
 * has database options, its formulas are recalculated over the given buttons and form value before
 * the dialog opens.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SMultiChoiceView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;

import java.util.List;

public class MultichoiceClickListener implements Executor {
    private static final String TAG = MultichoiceClickListener.class.getSimpleName();
    private SView view;
    private View parentView;
    private String controlId;
    private SFormValue formValue;
    private List<SnappiiButton> buttons;

    public MultichoiceClickListener(String controlId, List<SnappiiButton> buttons, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.parentView = parentView;
        this.formValue = formValue;
        this.buttons = buttons;
        this.view = view;
    }

    public void execute() {
        // Any other parent only logs an error, and no dialog is shown.
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for select button");
            return;
        }
        // The control is looked up by id in the app config, not taken from buttons.
        SnappiiButton button = SnappiiApplication.getConfig().getControlById(controlId);
        if (button instanceof MultipleChoiceList) {
            if (((MultipleChoiceList) button).getDbOptions() != null) {
                ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(buttons, formValue, true);
                formulasManager.recalculateControl(controlId);
            }
            // The dialog opens whether or not a recalculation ran, but only for an
            // SMultiChoiceView.
            if (view instanceof SMultiChoiceView) {
                ((SMultiChoiceView) view).showChoicesDialog();
            }
        }
    }
}

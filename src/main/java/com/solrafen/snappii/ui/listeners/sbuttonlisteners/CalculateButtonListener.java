/*
 * Runs formula recalculation for the fields a calculate button targets, using a fresh
 * ControlValueFormulasManager over the given controls and form value on each execute. Results go
 * to the parent view when it is a FormView. Otherwise they go to this listener, which writes them
 * straight into the matching SValue of the form value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.List;

public class CalculateButtonListener implements Executor, ControlValueFormulasManager.OnValueRecalculatedListener {
    private CalculateButton calculateButton;
    private Context context;
    private SFormValue formValue;
    private View parentView;
    private List<SnappiiButton> controls;


    public CalculateButtonListener(Context context, CalculateButton calculateButton, View parentView, List<SnappiiButton> controls, SFormValue formValue) {
        this.context = context;
        this.calculateButton = calculateButton;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void valueRecalculated(String controlId, String value) {
        // With a null formValue results are dropped. Otherwise the form value must hold a value
        // for every recalculated control id, and that value is marked non-empty before its text is
        // set.
        if (formValue != null) {
            SValue sValue = formValue.getValueByControlId(controlId);
            sValue.setEmpty(false);
            sValue.setTextValue(value);
        }
    }

    public void execute() {
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        // A FormView parent takes the results itself, so valueRecalculated here is not used in
        // that case.
        if (parentView instanceof FormView) {
            formulasManager.setValueRecalculatedListener((ControlValueFormulasManager.OnValueRecalculatedListener) parentView);
        } else {
            formulasManager.setValueRecalculatedListener(this);
        }

        // Only the field ids listed on the button are recalculated, not the whole form.
        formulasManager.recalculateControls(calculateButton.getCalculatedFieldsId());
    }
}

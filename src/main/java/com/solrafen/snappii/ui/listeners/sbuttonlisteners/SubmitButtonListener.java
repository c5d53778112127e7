/*
 * Submits the enclosing form when a submit button is pressed, and does nothing unless the parent
 * view is a FormView. In general mode the form is submitted with its own actions. Otherwise, for a
 * UniversalFormControl, its action list is swapped for a single datasource-bound custom action for
 * the length of one formSubmit call and then put back.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.view.FormView;

import java.util.ArrayList;
import java.util.List;

public class SubmitButtonListener implements Executor {

    private Context context;
    private SubmitButton control;
    private View  parentView;

    public SubmitButtonListener(Context context, SubmitButton control, View parentView) {
        this.context = context;
        this.control = control;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            FormView formView = (FormView) parentView;

            if (control.isGeneralMode()) {
                formView.formSubmit();
            } else {
                if (formView.getControl() instanceof UniversalFormControl) {
                    UniversalFormControl form = (UniversalFormControl) formView.getControl();

                    // Stays -1 when the form's parent control is not an AdvancedControl, so the
                    // custom action then gets no data source from the parent.
                    int datasourceId = -1;
                    String parentControlId = formView.getParentControlId();
                    SnappiiButton parent = SnappiiApplication.getConfig().getControlById(parentControlId);
                    if (parent instanceof AdvancedControl) {
                        AdvancedControl advanced = (AdvancedControl) parent;
                        datasourceId = advanced.getDataSourceId();
                    }

                    // Kept so the form's configured actions can be restored once the custom submit
                    // is done.
                    List<FormAction> oldActions = form.getActions();

                    List<FormAction> newActions = new ArrayList<FormAction>();

                    // The action carries the button's custom command and the parent's data source
                    // id.
                    FormAction customAction = new FormAction("submitByDatasource");
                    customAction.setCommand(control.getCustomCommand());
                    customAction.setDataSourceId(datasourceId);

                    newActions.add(customAction);

                    // Submit with the custom action only, then restore the form's own actions
                    form.setActions(newActions);

                    formView.formSubmit();

                    form.setActions(oldActions);
                }
            }
        }
    }
}

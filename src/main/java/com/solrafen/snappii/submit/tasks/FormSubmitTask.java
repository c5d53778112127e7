package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.values.SFormValue;

/**
 * A submit task that performs one form action with the submitted form value.
 */
public abstract class FormSubmitTask extends SubmitTask {

    private FormAction action;

    public FormSubmitTask(FormAction action, SFormValue formValue) {
        super(formValue);
        this.action = action;
    }

    public FormAction getAction() {
        return action;
    }
}

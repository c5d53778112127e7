package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.RadioInputManager;
import com.solrafen.snappii.values.SFormValue;

/**
 * Writes the text of each checked radio input into the value of its radio group, which is the
 * value that is submitted.
 */
class PrepareRadioButtonTask extends FormPrepareTask {

    public PrepareRadioButtonTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
        super(formValue, uploadProgressListener);
    }

    @Override
    public void run() {
        RadioInputManager.updateGroupsValue(getFormValue());
        ActionResult result = new ActionResult();
        result.setSuccess(true);
        setActionResult(result);
        setSuccessfullyFinished(true);
    }
}

package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.values.SFormValue;

/**
 * A task run on the form value before the submit tasks, such as uploading its files. The submit
 * goes on only when it finishes successfully.
 */
public abstract class FormPrepareTask extends SubmitTask {

    private UploadProgressListener uploadProgressListener;

    public FormPrepareTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
        super(formValue);
        this.uploadProgressListener = uploadProgressListener;
    }

    protected UploadProgressListener getUploadProgressListener() {
        return uploadProgressListener;
    }
}

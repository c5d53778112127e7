/*
 * Walks the form value depth first, descending into nested form values and into every row of table
 * values, and uploads the local files of non-empty image, audio and video values whose control is
 * a FormInput. Each uploaded path is replaced in place by the url the requestor returns, so the
 * values stay changed even if a later upload fails. run catches only IOException; any other
 * exception leaves run without a result and without marking the task finished.
 */
package com.solrafen.snappii.submit.tasks;

import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SVideoValue;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Uploads the local image, audio and video files of the form inputs (nested forms and table rows
 * included) and puts the uploaded urls in their place. The file of a data upload button goes to its
 * data source by itself.
 */
class PrepareUploadFilesTask extends FormPrepareTask {

    public static final String TAG = PrepareUploadFilesTask.class.getSimpleName();

    public PrepareUploadFilesTask(SFormValue formValue, UploadProgressListener uploadProgressListener) {
        super(formValue, uploadProgressListener);
    }

    @Override
    public void run() {
        // The result starts with success false and becomes true only when the whole walk ends
        // without an IOException.
        ActionResult result = new ActionResult();
        try {
            uploadFiles(getFormValue());
            result.setSuccess(true);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }
        setActionResult(result);
        setSuccessfullyFinished(result.isSuccess());
    }

    private void uploadFiles(SFormValue formValue) throws IOException {
        for (SValue value : formValue.getValues()) {
            // Nested forms and table rows are handled by recursion, so files at any depth are
            // uploaded in the order the values are listed.
            if (value instanceof SFormValue) {
                uploadFiles((SFormValue) value);
            } else if (value instanceof STableValueBase) {
                for (SFormValue row : ((STableValueBase) value).getRows()) {
                    uploadFiles(row);
                }
            } else if (value instanceof SFileValue && !value.isEmpty() && !(value instanceof SDataUploadValue)
                    && SnappiiApplication.getConfig().getControlById(value.getControlId()) instanceof FormInput) {
                // Reached only by non-empty file values that are not data upload values and whose
                // control is a FormInput; a control id with no control fails the instanceof check
                // and is skipped.
                SFileValue fileValue = (SFileValue) value;
                // A file value of any other subclass passes the test above but nothing is uploaded
                // for it.
                if (value instanceof SImageValue) {
                    fileValue.setPath(upload(fileValue.getPath(), value.getControlId(), ContentType.IMAGE));
                } else if (value instanceof SAudioValue) {
                    fileValue.setPath(upload(fileValue.getPath(), value.getControlId(), ContentType.AUDIO));
                } else if (value instanceof SVideoValue) {
                    SVideoValue videoValue = (SVideoValue) value;
                    videoValue.setPath(upload(videoValue.getPath(), value.getControlId(), ContentType.VIDEO));
                    // The video's thumbnail is uploaded separately as an image under the same
                    // control id; a blank thumbnail is left as it is.
                    videoValue.setThumbnail(upload(videoValue.getThumbnail(), value.getControlId(), ContentType.IMAGE));
                }
            }
        }
    }

    /**
     * Blank paths and urls are returned as they are.
     */
    private String upload(String path, String controlId, ContentType type) throws IOException {
        String result = path;
        if (StringUtils.isNotBlank(path) && !path.startsWith("http")) {
            String localPath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
            result = getRequestor().uploadFile(localPath, controlId, type, getUploadProgressListener());
        }
        return result;
    }
}

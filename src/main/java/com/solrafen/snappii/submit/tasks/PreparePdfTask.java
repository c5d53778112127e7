/*
 * Sends every non-empty PDF form value of the form to the server and replaces its path with the
 * url the server answers, uploading a locally stored PDF first so the server can read it. run
 * walks the values in order and stops at the first failed PDF, while submitPdf builds the field
 * list, picks the form id, calls the requestor and appends the reports parsed from each answer to
 * the reports list that getReports hands out. When the device is offline, run returns before
 * setting any result, so the task is not marked finished. An exception at any point becomes a
 * failed result that carries its message.
 */
package com.solrafen.snappii.submit.tasks;

import android.net.Uri;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.ServerErrorActionResult;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Sends each filled PDF form of the form value to the server, which fills the PDF with the field
 * values. The value's path is then the url of the filled PDF, so the following actions send that
 * PDF. Offline nothing is sent and the task stays not finished.
 */
class PreparePdfTask extends FormPrepareTask {

    public static final String TAG = PreparePdfTask.class.getSimpleName();

    /**
     * Filled by submitPdf across all PDFs of one run, each report tagged with the form id it was
     * submitted under.
     */
    private List<SharedReport> reports = new ArrayList<>();
    private boolean isPreview;

    public PreparePdfTask(SFormValue formValue, UploadProgressListener uploadProgressListener, boolean isPreview) {
        super(formValue, uploadProgressListener);
        this.isPreview = isPreview;
    }

    /**
     * Checks only the form's direct values, with the same test run uses to pick what to send, so
     * false means run would send nothing.
     */
    public static boolean needPrepare(SFormValue formValue) {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SPdfFormValue && !value.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void run() {
        // Returning here skips setActionResult and setSuccessfullyFinished, so the task keeps its
        // unfinished state and no result.
        if (!Utils.isConnected()) {
            return;
        }
        // Starts as a success, so a form with no non-empty PDF value still finishes successfully.
        ActionResult result = new ActionResult();
        result.setSuccess(true);
        try {
            for (SValue value : getFormValue().getValues()) {
                if (value instanceof SPdfFormValue && !value.isEmpty()) {
                    // Each PDF overwrites result; the break keeps the first failure and leaves
                    // later PDFs unsent, otherwise the last success is kept.
                    result = submitPdf((SPdfFormValue) value);
                    if (!result.isSuccess()) {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Paths already replaced for earlier PDFs stay replaced; only the result is turned
            // into a failure with the exception message.
            Log.e(TAG, e.getMessage(), e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }
        setActionResult(result);
        setSuccessfullyFinished(result.isSuccess());
    }

    private ActionResult submitPdf(SPdfFormValue pdfValue) throws Exception {
        // The path may be blank, an http url, a "file:" uri or a plain file path; blank and http
        // values are sent unchanged.
        String formUrl = pdfValue.getPath();
        // A PDF of the user's own is first uploaded, the server reads the PDF from its url.
        if (StringUtils.isNotBlank(formUrl) && !formUrl.startsWith("http")) {
            String localPath = formUrl.startsWith("file:") ? Uri.parse(formUrl).getPath() : formUrl;
            formUrl = getRequestor().uploadFile(localPath, pdfValue.getControlId(), ContentType.PDF_REPORT, getUploadProgressListener());
        }

        // Signatures are images, which the requestor sends as attached files.
        JsonArray dataArray = new JsonArray();
        for (PdfField field : pdfValue.getPdfFormFields()) {
            JsonObject fieldJson = new JsonObject();
            fieldJson.addProperty("name", field.name);
            // Only SIGNATURE fields are typed "image"; every other field type is sent as "text",
            // and a null value is sent as an empty string.
            fieldJson.addProperty("type", FieldType.SIGNATURE.equals(field.itemType) ? "image" : "text");
            fieldJson.addProperty("value", field.value != null ? field.value : "");
            dataArray.add(fieldJson);
        }

        // A PDF form tab or button is opened under a runtime id; the form is known by its PDF form's id.
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(getFormValue().getControlId());
        // A UniversalFormControl always keeps the form value's own control id, even when
        // isPdfFormControl accepts it.
        String formId = !(control instanceof UniversalFormControl) && PdfFormControl.isPdfFormControl(control)
                ? PdfFormControl.getPdfControl(control).getControlId() : getFormValue().getControlId();
        ActionResult result;
        SyncCallResult callResult = getRequestor().submitPdfForm(formId, formUrl, dataArray, null);
        // On a call exception the path is left as it was and no reports are added.
        if (callResult.exception != null) {
            result = new ServerErrorActionResult(callResult.exception);
        } else {
            String response = SyncCallResult.getStringResult(callResult);
            // The path now holds the url the server answered, so the actions that follow read that
            // url instead of the local or blank one.
            pdfValue.setPath(JsonResponseParser.parseUrlFromPdfSubmitResult(response));
            for (SharedReport report : JsonResponseParser.parseShareReportResponse(response)) {
                report.formId = formId;
                reports.add(report);
            }
            result = new ActionResult();
            result.setSuccess(true);
        }
        return result;
    }

    @Override
    public boolean hasReports() {
        // Always true, even before run or after an offline return, in which case the list is
        // empty.
        return true;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }
}

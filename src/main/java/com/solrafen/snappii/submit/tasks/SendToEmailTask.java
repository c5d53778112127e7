/*
 * Submits a form as an email action through the requestor's submitForm and keeps any shared
 * reports the server returns. run does work only when Utils.isConnected() is true; offline, the
 * result and finished flag keep the defaults from SubmitTask. A JSON reply takes its success flag
 * from JsonResponseParser, and its reports are stamped with the form's control id and appended to
 * this task's list. Any other reply is stored as the result text with success false.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

class SendToEmailTask extends FormSubmitTask {

    public static final String TAG = SendToEmailTask.class.getSimpleName();

    /**
     * Appended to rather than replaced, so repeated run calls accumulate reports; getReports hands
     * out this same list.
     */
    private List<SharedReport> reports = new ArrayList<>();
    /**
     * Passed unchanged to submitForm so the server knows which report type the user picked.
     */
    private FormSubmitTaskRecord.UserChosenReportType userChosenReportType;

    boolean isPreview = false;

    public SendToEmailTask(FormAction action, SFormValue formValue,
                           FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
    }

    public SendToEmailTask(FormAction action,
                    SFormValue formValue,
                    FormSubmitTaskRecord.UserChosenReportType userChosenReportType,
                    boolean isPreview) {
        super(action, formValue);
        this.userChosenReportType = userChosenReportType;
        this.isPreview = isPreview;
    }

    @Override
    public void run() {
        // When offline nothing is set, so getResult stays null and isSuccessfullyFinished stays
        // false.
        if (Utils.isConnected()) {
            ActionResult emailSubmitResult = sendToEmail(getFormValue(), userChosenReportType);
            setSuccessfullyFinished(emailSubmitResult.isSuccess());
            setActionResult(emailSubmitResult);

        }
    }

    private ActionResult sendToEmail(SFormValue form,
                                     FormSubmitTaskRecord.UserChosenReportType userChosenReportType) {
        Log.d(TAG, "Send to email: " + form.toString());

        ActionResult result = new ActionResult();
        try {
            // An exception here or in parsing lands in the catch, which yields success false with
            // the exception message as the result text.
            String response = getRequestor().submitForm(getAction(), form, userChosenReportType, null);

            boolean isSuccess = false;

            if (Utils.maybeJson(response)) {
                isSuccess = JsonResponseParser.isResultSuccess(response);

                List<SharedReport> reports = JsonResponseParser.parseShareReportResponse(response);
                for (SharedReport r : reports) {
                    r.formId = form.getControlId();
                }
                // In the JSON branch no result text is set, so the ActionResult carries only the
                // success flag.
                this.reports.addAll(reports);
            } else {
                // A non-JSON reply leaves isSuccess false, so the raw text is returned as the
                // reason and logged as a warning.
                result.setResult(response);
            }

            result.setSuccess(isSuccess);
            if (!isSuccess) {
                Log.w(TAG, response);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
            result.setResult(e.getMessage());
        }

        return result;
    }

    @Override
    public boolean hasReports() {
        // Returns true even when no reports were parsed or the request failed; callers must check
        // the list's contents.
        return true;
    }

    @Override
    public List<SharedReport> getReports() {
        return reports;
    }
}

/*
 * Builds and stores outgoing form submissions: compileSubmitTask turns a form value and the
 * control it came from into an unfinished task record carrying that control's actions, and
 * saveFormToOutgoing writes such a record through the ORM helper.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmitUtils {
    public static final String TAG = SubmitUtils.class.getSimpleName();

    /**
     * A database failure is logged and not rethrown; the helper is closed in every case.
     */
    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord task) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);

        try {
            helper.add(task);
        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
        } finally {
            helper.close();
        }
    }

    /**
     * The record gets a clone of the form value under its control id, with creation and update
     * times both set to now. A PDF form control is first unwrapped to its underlying PDF control
     * so that control's actions are used. When report sharing is on and the form has no email
     * action, an "email" action is appended, except for PDF forms. A control that is still not a
     * universal form after unwrapping contributes no actions.
     */
    public static FormSubmitTaskRecord compileSubmitTask(Context context, SnappiiButton currentControl, SFormValue formValue) {
        FormSubmitTaskRecord formSubmitTaskRecord = new FormSubmitTaskRecord();

        //create meta-data for form to be submitted
        Date now = Calendar.getInstance().getTime();
        formSubmitTaskRecord.setFinished(false);
        formSubmitTaskRecord.setCreatedAt(now);
        formSubmitTaskRecord.setLastUpdateAt(now);
        formSubmitTaskRecord.setFormValue(formValue.clone(formValue.getControlId()));

        SnappiiButton submittingControl = currentControl;
        if (!(submittingControl instanceof UniversalFormControl)) {
            if (PdfFormControl.isPdfFormControl(submittingControl)) {
                submittingControl = PdfFormControl.getPdfControl(submittingControl);
            }
        }

        if (submittingControl instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) submittingControl;
            List<FormAction> actions = formControl.getActions();
            if (formControl.isEnableFormReportSharing()) {
                if (formControl.getEmailAction() == null) {
                    if (!PdfFormControl.isPdfFormControl(formControl)) {
                        FormAction emailActionStub = new FormAction();
                        emailActionStub.setActionType("email");
                        actions.add(emailActionStub);
                    }
                }
            }
            formSubmitTaskRecord.getActions().getList().addAll(actions);
        }
        return formSubmitTaskRecord;
    }
}

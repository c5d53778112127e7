/*
 * Looks up the submitted form's control in the app config each time a report arrives. It starts a
 * save-only download of that report when the control resolves to a form with report sharing on and
 * a mode other than NONE.
 */
package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloader;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.EnumSet;

/**
 * Handles reports of a form sent in the background: each report is downloaded without any dialog
 * and stored in the report list, if the form shares its reports.
 */
public class SilentReportListener implements SharedReportListener {

    /**
     * Only its control id is read, so the form's settings are looked up fresh for every report.
     */
    private final SFormValue formValue;

    public SilentReportListener(SFormValue formValue) {
        this.formValue = formValue;
    }

    @Override
    public void onReportReceived(SharedReport report) {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(formValue.getControlId());
        // A plain form control is used as it is, and any other control goes through
        // PdfFormControl.getPdfControl. A missing control gives null, which drops the report.
        UniversalFormControl formControl = control instanceof UniversalFormControl ? (UniversalFormControl) control
                : (control != null ? PdfFormControl.getPdfControl(control) : null);
        if (formControl == null || !formControl.isEnableFormReportSharing()
                || formControl.getFormReportSharingMode() == UniversalFormControl.FormReportSharingMode.NONE) {
            return;
        }
        // Only SAVE is requested, whatever the mode, and no question is asked;
        // VisibleReportListener passes true where this passes false.
        new SharedReportDownloader(SnappiiApplication.getContext(), report, EnumSet.of(SharedReport.Action.SAVE), false).execute();
    }
}

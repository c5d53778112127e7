/*
 * Turns each server report of a form the user just submitted into download actions, chosen by the
 * form control's sharing mode. In one mode it first asks the user, then hands the report and
 * actions to SharedReportDownloader.
 */
package com.solrafen.snappii.ui.listeners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.solrafen.snappii.asynctask.SharedReportDownloader;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.EnumSet;
import java.util.Set;

/**
 * Handles reports of a form submitted while the user watches: each report is downloaded with a
 * progress dialog, stored in the report list and opened, as the form's sharing mode says.
 */
public class VisibleReportListener implements SharedReportListener {

    /**
     * Used both to build the question dialog and to run the downloader, so it must be able to host
     * an AlertDialog.
     */
    private final Context context;
    private final UniversalFormControl control;

    public VisibleReportListener(Context context, UniversalFormControl control, SFormValue formValue) {
        this.context = context;
        this.control = control;
    }

    @Override
    public void onReportReceived(final SharedReport report) {
        // With sharing switched off on the control, every report is dropped, whatever the mode.
        if (!control.isEnableFormReportSharing()) {
            return;
        }
        switch (control.getFormReportSharingMode()) {
            case NONE:
                break;
            case SAVE:
                download(report, EnumSet.of(SharedReport.Action.SAVE));
                break;
            case SAVE_OPTIONAL_VIEW:
                // In SAVE_OPTIONAL_VIEW the report is saved for both answers, and Yes adds VIEW.
                // The dialog can't be dismissed without an answer, so exactly one download
                // follows.
                new AlertDialog.Builder(context)
                        .setMessage(Utils.getLocalString("viewReportQuestion", "The report is saved. Do you want to view it?"))
                        .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download(report, EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW));
                            }
                        })
                        .setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                download(report, EnumSet.of(SharedReport.Action.SAVE));
                            }
                        })
                        .setCancelable(false)
                        .show();
                break;
            // Any mode not named above both saves and opens the report.
            default:
                download(report, EnumSet.of(SharedReport.Action.SAVE, SharedReport.Action.VIEW));
                break;
        }
    }

    /**
     * The true flag selects the downloader's visible variant; SilentReportListener passes false.
     */
    private void download(SharedReport report, Set<SharedReport.Action> actions) {
        new SharedReportDownloader(context, report, actions, true).execute();
    }
}

/*
 * Shows a non-cancellable progress dialog unless quiet, using the control's own start message when
 * it has one. The background step runs every task through runTask, collecting results and shared
 * reports, and publishes upload progress as a percentage appended to the dialog message.
 * Afterwards the record is written back through FormSubmitTaskHelper if it has an id. On the main
 * thread the dialog is closed, the reports go to the listener, and onFormSubmitted receives the
 * results for subclasses to override.
 */
package com.solrafen.snappii.submit;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.submit.tasks.FormPrepareTask;
import com.solrafen.snappii.submit.tasks.FormSubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTask;
import com.solrafen.snappii.submit.tasks.SubmitTasksFactory;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Submits one queued form: runs the prepare tasks (file uploads, radio groups, PDF forms), then one
 * submit task per action. Actions that succeed are taken off the record, and the record is
 * finished once all have succeeded; the record is stored again afterwards. The parameter tells
 * whether data source changes may wait as pending queries while offline.
 */
public class AsyncFormSubmit extends AsyncTask<Boolean, Integer, List<ActionResult>> {

    private static final String TAG = AsyncFormSubmit.class.getSimpleName();

    private final Context context;
    private final FormSubmitTaskRecord record;
    private final boolean isQuiet;
    private final SharedReportListener reportListener;
    private final List<SharedReport> reports = new ArrayList<>();
    private ProgressDialog progressDialog;
    private String progressMessage;

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean isQuiet, SharedReportListener reportListener) {
        this.context = context;
        this.record = record;
        this.isQuiet = isQuiet;
        this.reportListener = reportListener;
    }

    public AsyncFormSubmit(Context context, FormSubmitTaskRecord record, boolean isQuiet) {
        this(context, record, isQuiet, null);
    }

    @Override
    protected void onPreExecute() {
        if (!isQuiet) {
            SnappiiButton control = getControl();
            // A blank start message counts as none. Controls that are not universal forms always
            // get the localized default.
            progressMessage = control instanceof UniversalFormControl && StringUtils.isNotBlank(((UniversalFormControl) control).getSubmitStartedMessage())
                    ? ((UniversalFormControl) control).getSubmitStartedMessage()
                    : Utils.getLocalString("formSubmissionSubmitMessage");
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(progressMessage);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected List<ActionResult> doInBackground(Boolean... params) {
        // Without a parameter pending queries are allowed, so a data source action started offline
        // is kept as a pending query.
        boolean pendingQueriesAllowed = params.length == 0 || Boolean.TRUE.equals(params[0]);
        List<ActionResult> results = new ArrayList<>();
        SFormValue formValue = record.getFormValue();
        SnappiiButton control = getControl();

        boolean prepared = true;
        List<FormPrepareTask> prepareTasks = SubmitTasksFactory.createPrepareTasks(new UploadProgressListener() {
            @Override
            public void uploadEvent(UploadEvent event) {
            }

            @Override
            public void uploadProgressChanged(long bytesTransferred, long totalBytes) {
                if (totalBytes > 0) {
                    // Skipped when the total is unknown or zero, which avoids dividing by zero;
                    // for example, 512 of 2048 bytes shows 25%.
                    publishProgress((int) (bytesTransferred * 100 / totalBytes));
                }
            }
        }, formValue, control, record.getActions(), SnappiiApplication.getInstance().isPreview());
        for (FormPrepareTask task : prepareTasks) {
            // Once a prepare task fails, the remaining ones are skipped, though the loop still
            // runs to its end.
            if (prepared) {
                prepared = runTask(task, results);
            }
        }

        // Without prepared files no action is sent; the record stays unfinished.
        boolean finished = prepared;
        if (prepared) {
            List<FormSubmitTask> submitTasks = SubmitTasksFactory.createSubmitTasks(pendingQueriesAllowed, record, control);
            // Submit tasks run independently: a failure marks the record unfinished, but later
            // actions are still tried.
            for (FormSubmitTask task : submitTasks) {
                if (runTask(task, results)) {
                    // The stored record then keeps only the actions that have not yet succeeded.
                    record.getActions().getList().remove(task.getAction());
                } else {
                    finished = false;
                }
            }
        }
        record.setFinished(finished);

        // Only records with an id are written back; any other record keeps its changes in memory
        // only.
        if (record.getId() != null) {
            FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
            try {
                helper.update(record);
            } catch (SQLException e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                // The helper is closed even when the update fails.
                helper.close();
            }
        }
        return results;
    }

    /**
     * Runs the task and keeps its result and reports. A task that cannot run (offline) gives no
     * result.
     */
    private boolean runTask(SubmitTask task, List<ActionResult> results) {
        try {
            // An exception is only logged; the task's own result and success flag still decide the
            // outcome.
            task.run();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (task.getResult() != null) {
            results.add(task.getResult());
        }
        if (task.hasReports()) {
            reports.addAll(task.getReports());
        }
        // The flag is read after a thrown exception too, so it reflects whatever state the task
        // had reached.
        return task.isSuccessfullyFinished();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (progressDialog != null) {
            // values[0] is the latest percentage. The base message is kept apart, so each update
            // replaces the percentage instead of adding another.
            progressDialog.setMessage(progressMessage + " " + values[0] + "%");
        }
    }

    @Override
    protected void onPostExecute(List<ActionResult> results) {
        // Also checked for showing, so a dialog that is already closed is not dismissed again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (reportListener != null) {
            for (SharedReport report : reports) {
                // Reports are delivered only here, on the main thread, after every task has
                // finished.
                reportListener.onReportReceived(report);
            }
        }
        onFormSubmitted(results);
    }

    /**
     * Called on the main thread with the results of the tasks that ran.
     */
    public void onFormSubmitted(List<ActionResult> results) {
    }

    private SnappiiButton getControl() {
        SnappiiButton control = SnappiiApplication.getConfig().getControlById(record.getFormValue().getControlId());
        // A non-universal control that is a PDF form is swapped for its PDF control, which both
        // the dialog message and the task factories then receive.
        if (control != null && !(control instanceof UniversalFormControl) && PdfFormControl.isPdfFormControl(control)) {
            control = PdfFormControl.getPdfControl(control);
        }
        return control;
    }
}

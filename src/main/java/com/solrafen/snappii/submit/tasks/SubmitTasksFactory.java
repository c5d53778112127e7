/*
 * Builds the tasks that carry out a form submission. createPrepareTasks returns the steps that run
 * before submitting, in this order: file upload preparation when something goes remote, a radio
 * button step every time, and a PDF step when PreparePdfTask.needPrepare says so.
 * createSubmitTasks sorts the record's actions so login and sign-up come first. It then makes one
 * task per action through createTask for a UniversalFormControl, or a single datasource task for
 * an AdvancedControl. createTask maps an action type to its task class and throws for unknown
 * types.
 */
package com.solrafen.snappii.submit.tasks;

import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SubmitTasksFactory {

    public static final String TAG = SubmitTasksFactory.class.getSimpleName();

    /**
     * Create task or list of tasks corresponding to Form and Form control actions
     */
    public static List<FormSubmitTask> createSubmitTasks(boolean pendingQueriesAllowed,
                                                         FormSubmitTaskRecord submitTaskRecord,
                                                         SnappiiButton formControl) {

        List<FormAction> actions = submitTaskRecord.getActions().getList();
        SFormValue formValue = submitTaskRecord.getFormValue();

        // Collections.sort is stable, so actions keep their relative order within each group; e.g.
        // [email, submitLogin, serverRequest, submitSignUp] becomes [submitLogin, submitSignUp,
        // email, serverRequest].
        Collections.sort(actions, new ActionComparator());

        List<FormSubmitTask> formSubmitTasks = new ArrayList<>();

        try {
            // A control of neither type yields an empty list.
            if (formControl instanceof UniversalFormControl) {

                for (FormAction formAction : actions) {
                    FormSubmitTask submitTask = createTask(formAction, formValue,
                            submitTaskRecord.getUserChosenReportType(),
                            pendingQueriesAllowed);
                    formSubmitTasks.add(submitTask);
                }

            } else if (formControl instanceof AdvancedControl) {
                Log.d(TAG, formControl.toString());

                AdvancedControl advancedControl = (AdvancedControl) formControl;
                SendToDatasourceTask sendToDatasourceTask = new SendToDatasourceTask(
                        SnappiiApplication.getConfig(),
                        advancedControl.getDataSourceId(), formValue,
                        pendingQueriesAllowed);
                formSubmitTasks.add(sendToDatasourceTask);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // If createTask throws for any action, the whole result becomes an immutable empty
            // list, so no partial set of tasks is returned.
            formSubmitTasks = Collections.emptyList();
        }

        return formSubmitTasks;
    }

    /**
     * Return list of tasks that need to perform before submit do stuff like prepare files for uploading.
     */
    public static List<FormPrepareTask> createPrepareTasks(UploadProgressListener uploadProgressListener,
                                                           SFormValue formValue,
                                                           SnappiiButton formControl,
                                                           Actions actions, boolean isPreview) {
        List<FormPrepareTask> formPrepareTasks = new ArrayList<>();

        // Upload preparation is added only when online and at least one destination is remote.
        if (needToUploadFiles(formControl, actions)) {
            PrepareUploadFilesTask filesPrepareTask = new PrepareUploadFilesTask(formValue, uploadProgressListener);
            formPrepareTasks.add(filesPrepareTask);
        }

        PrepareRadioButtonTask radioButtonTask = new PrepareRadioButtonTask(formValue, uploadProgressListener);
        formPrepareTasks.add(radioButtonTask);

        if (PreparePdfTask.needPrepare(formValue)) {
            PreparePdfTask prepareTask = new PreparePdfTask(formValue, uploadProgressListener, isPreview);
            formPrepareTasks.add(prepareTask);
        }

        return formPrepareTasks;
    }

    public static FormSubmitTask createTask(FormAction action,
                                            SFormValue form,
                                            FormSubmitTaskRecord.UserChosenReportType userChosenReportType,
                                            boolean pendingQueriesAllowed) throws Exception {
        FormSubmitTask submitTask = null;
        // The checks run in this order, so login, sign-up and "email" take precedence over
        // isDataSourceAction. "serverRequest" is reached only when isDataSourceAction is false. A
        // null action type throws NullPointerException here.
        if (action.getActionType().equals("submitLogin") ||
                action.getActionType().equals("submitSignUp")) {
            submitTask = new SendToLoginSignupTask(action, form, SnappiiApplication.getContext());
        } else if (action.getActionType().equals("email")) {
            submitTask = new SendToEmailTask(action, form, userChosenReportType);
        } else if (action.isDataSourceAction()) {
            submitTask = new SendToDatasourceTask(SnappiiApplication.getConfig(),
                    action, form, pendingQueriesAllowed);
        } else if (action.getActionType().equals("serverRequest")) {
            submitTask = new SendToServerTask(SnappiiApplication.getConfig(), action, form);
        }

        if (submitTask == null) {
            // Inside createSubmitTasks this is caught and turns the whole task list empty.
            throw new Exception("Unsupported action type: " + action.getActionType());
        }

        return submitTask;
    }


    private static boolean needToUploadFiles(SnappiiButton control, Actions actions) {

        boolean needUpload = false;

        // Offline this always returns false, so no upload step is prepared.
        if (Utils.isConnected()) {

            Config config = SnappiiApplication.getConfig();

            // Starts true; any remote data source or non-datasource action clears it.
            boolean onlyLocal = true;
            if (control instanceof AdvancedControl) {
                AdvancedControl advancedControl = (AdvancedControl) control;
                DataSource dataSource = config.getDataSourceById(advancedControl.getDataSourceId());
                if (dataSource != null && dataSource.isRemote()) {
                    onlyLocal = false;
                }
            }

            List<FormAction> formActions = actions.getList();
            for (FormAction action : formActions) {
                // Any action that is not a data-source action, such as email or a server request,
                // counts as remote. For example, one local datasource action plus one email action
                // needs an upload.
                if (!action.isDataSourceAction()) {
                    onlyLocal = false;
                    break;
                }

                DataSource dataSource = config.getDataSourceById(action.getDataSourceId());
                // A data source missing from the config is treated as local.
                if (dataSource != null && dataSource.isRemote()) {
                    onlyLocal = false;
                    break;
                }
            }

            if (!onlyLocal) {
                needUpload = true;
            }
        }
        return needUpload;
    }


    /**
     * Sort actions by moving login / register commands to be executed first.
     * Such logic allows first to perform login / register actions and others later
     */
    private static class ActionComparator implements Comparator<FormAction> {

        @Override
        public int compare(FormAction first, FormAction second) {
            // Returns -1 when only the first is login or sign-up, 1 when only the second is, and 0
            // otherwise; together with the stable sort, ties keep their original order.
            int result = 0;
            boolean firstIsLoginOrSignUp =
                    "submitLogin".equals(first.getActionType()) ||
                            "submitSignUp".equals(first.getActionType());

            boolean secondIsLoginOrSignUp =
                    "submitLogin".equals(second.getActionType()) ||
                            "submitSignUp".equals(second.getActionType());

            if (firstIsLoginOrSignUp != secondIsLoginOrSignUp) {
                result = firstIsLoginOrSignUp ? -1 : 1;
            }

            return result;
        }
    }

}

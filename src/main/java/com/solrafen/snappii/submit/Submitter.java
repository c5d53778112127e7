/*
 * Builds a form-submission task from a button control and the user's form values, trims its action
 * list by edit mode and form type, and hands it to an online or an offline strategy chosen by
 * connectivity. Before it starts, it may show a dialog asking for the report format, and it writes
 * the user's answer into the task record. The online strategy stores the task as outgoing and runs
 * it at once, passing the results through FormSubmitResultsHandler. The offline strategy runs
 * simple data-source actions right away and queues the rest through AsyncFormSubmit. An optional
 * SubmissionListener hears when submission starts, when it finishes and when post-submit work
 * should run.
 */
package com.solrafen.snappii.submit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.Actions;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.FormSubmitResultsHandler;
import com.solrafen.snappii.ui.listeners.SharedReportListener;
import com.solrafen.snappii.ui.listeners.VisibleReportListener;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.utils.SubmitUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Set the listener and any forced actions before calling submit. getImplementation copies the
 * listener into the strategy at that moment, and submit reads forceActions only at its start.
 */
public class Submitter {
    private static final String TAG = Submitter.class.getSimpleName();

    private final Context context;
    private final SnappiiButton control;
    private final SFormValue formValue;
    /**
     * Decides whether the action list is cut down to data-source actions, and tells the results
     * handler whether this is an advanced list custom form.
     */
    private FormView.Type formType;
    private SubmissionListener submissionListener;
    /**
     * When this is non-null, its contents replace the compiled actions entirely. An empty list
     * therefore leaves the task with no actions at all.
     */
    private List<FormAction> forceActions = null;

    public Submitter(Context context,
                     SnappiiButton control,
                     SFormValue formValue,
                     FormView.Type formType) {
        this.context = context;
        this.control = control;
        this.formValue = formValue;
        this.formType = formType;
    }

    /**
     * The order matters. Forced actions are put in first, so both filters below also apply to
     * them, and the record is attached to the strategy before any report format can be written
     * into it.
     */
    public void submit() {
        FormSubmitTaskRecord formSubmitTaskRecord = SubmitUtils.compileSubmitTask(getContext(), control, formValue);
        if (forceActions != null) {
            List<FormAction> actions = formSubmitTaskRecord.getActions().getList();
            // The record's own list is cleared and refilled in place, so the record keeps its list
            // object and only its entries change.
            actions.clear();
            actions.addAll(forceActions);
        }

        // mode 2 is the EDIT mode
        if (formValue.getMode() == 2 && formValue.getDatasourceItem() == null) {
            // A ListIterator lets actions be removed while walking the list. In edit mode with no
            // data-source item, data-source actions have no item to act on, so they are dropped.
            ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (action.isDataSourceAction()) {
                    it.remove();
                    Log.i(TAG, "Refuse to submit to dataSource. Have not proper dataSource item with EDIT mode.");
                }
            }
        }
        // Keeps only data-source actions. An edit-mode advanced list form with no data-source item
        // ends up with an empty action list after both filters.
        if (getType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM) {
            ListIterator<FormAction> it = formSubmitTaskRecord.getActions().getList().listIterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (!action.isDataSourceAction()) {
                    it.remove();
                }
            }
        }

        // Connectivity is checked here, before any format dialog. A connection change while the
        // dialog is open does not change which strategy runs.
        final SubmitterImpl submitterImpl = getImplementation();
        submitterImpl.setFormSubmitRecord(formSubmitTaskRecord);

        if (needUserFormatChoice()) {
            askFormatAndStart(submitterImpl);
        } else {
            startSubmission(submitterImpl);
        }
    }

    public void setSubmissionListener(SubmissionListener submissionListener) {
        this.submissionListener = submissionListener;
    }

    public void setForceFormActions(List<FormAction> formActions) {
        this.forceActions = formActions;
    }

    /**
     * The listener is copied in when the strategy is created. Calling setSubmissionListener
     * afterwards does not reach a strategy that already exists.
     */
    private SubmitterImpl getImplementation() {
        final SubmitterImpl impl;
        if (Utils.isConnected()) {
            impl = new OnlineSubmitterImpl(context, control, formValue, formType);
        } else {
            impl = new OfflineSubmitterImpl(context, control, formValue, formType);
        }
        impl.setSubmissionListener(submissionListener);

        return impl;
    }

    /**
     * Submission and the started event happen only from the positive button. The dialog is the
     * only path that sets a report format on the record.
     */
    private void askFormatAndStart(final SubmitterImpl submitterImpl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(Utils.getLocalString("chooseFormatDialogTitle", "Choose format of report"));
        CharSequence[] variants = new CharSequence[]{
                Utils.getLocalString("xlsFormat", "Excel"),
                Utils.getLocalString("pdfFormat", "PDF"),
                Utils.getLocalString("bothFormat", "Both")
        };
        // No click listener is set here. The list view keeps track of the checked row, and onClick
        // reads it back.
        builder.setSingleChoiceItems(variants, 2, null);
        builder.setPositiveButton(Utils.getLocalString("OkButton", "Ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final AlertDialog alertDialog = (AlertDialog) dialog;
                int selectedPosition = alertDialog.getListView().getCheckedItemPosition();
                // The list position is shifted by one before mapping. Excel at 0 becomes 1, PDF at
                // 1 becomes 2, and the preselected Both at 2 becomes 3.
                submitterImpl.setReportFormat(FormSubmitTaskRecord.UserChosenReportType.fromValue(selectedPosition + 1));
                startSubmission(submitterImpl);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Returns true only for a UniversalFormControl that allows a format choice and then meets one
     * more condition. Either report sharing is on and its mode calls for asking, or an email text
     * input marked for sending a copy holds a non-empty value.
     */
    private boolean needUserFormatChoice() {
        if (control instanceof UniversalFormControl) {
            UniversalFormControl formControl = (UniversalFormControl) control;

            if (!formControl.isAllowUserChooseFormat()) {
                return false;
            }
            if (formControl.isEnableFormReportSharing()) {
                if (formControl.getFormReportSharingMode() == UniversalFormControl.FormReportSharingMode.BY_INPUT_CHOICE) {
                    final String inputId = formControl.getBooleanInputForChoiceId();
                    Config config = SnappiiApplication.getConfig();

                    // Assumes the control found under this id is a BooleanInput. The dialog is
                    // shown only when the form's current text for that input equals the input's
                    // yes value.
                    BooleanInput input = (BooleanInput) config.getControlById(inputId);
                    String value = formValue.getValueByControlId(inputId).getTextValue();
                    return input.getYesValue().equals(value);
                }
                // Any sharing mode other than BY_INPUT_CHOICE always asks for the format.
                return true;
            } else {
                // check if there is email control with sendCopy option
                // and the email is not empty
                // then we should show the dialog
                final List<SnappiiButton> controls = getAllControls();
                // The loop variable hides the control field. Controls are scanned across all
                // pages, and the first qualifying email field ends the search.
                for (SnappiiButton control : controls) {
                    if (control instanceof TextInput) {
                        TextInput textInput = (TextInput) control;
                        if (textInput.getDataType() == DataType.EMAIL
                                && textInput.isSendDataCopy()) {
                            String controlId = control.getControlId();
                            SValue value = formValue.getValueByControlId(controlId);
                            if (!value.isEmpty()) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Listeners see the started event before the strategy begins any work.
     */
    private void startSubmission(SubmitterImpl submitterImpl) {
        fireSubmissionStarted();

        submitterImpl.submit();
    }

    private void fireSubmissionStarted() {
        if (submissionListener != null) {
            submissionListener.onSubmissionStarted();
        }
    }

    private FormView.Type getType() {
        return formType;
    }

    private Context getContext() {
        return context;
    }

    /**
     * Joins the pages for the form's current mode into one list in page order, so
     * needUserFormatChoice can scan every control in one pass.
     */
    private List<SnappiiButton> getAllControls() {
        List<List<SnappiiButton>> pages = control.getPages(formValue.getMode());
        List<SnappiiButton> allControls = new ArrayList<SnappiiButton>();
        for (List<SnappiiButton> page : pages) {
            allControls.addAll(page);
        }
        return allControls;
    }

    /**
     * Holds the state shared by both strategies. setFormSubmitRecord must be called before
     * setReportFormat or submit, because both use the record without checking it.
     */
    private static abstract class SubmitterImpl {
        private Context context;
        private SnappiiButton control;
        private SFormValue formValue;
        private SubmissionListener submissionListener;
        private FormView.Type formType;
        private FormSubmitTaskRecord formSubmitRecord;

        public SubmitterImpl(Context context,
                             SnappiiButton control,
                             SFormValue formValue,
                             FormView.Type formType) {
            this.context = context;
            this.control = control;
            this.formValue = formValue;
            this.formType = formType;
        }

        public void setSubmissionListener(SubmissionListener submissionListener) {
            this.submissionListener = submissionListener;
        }

        /**
         * Only universal and PDF form controls can turn messages off. Every other control type
         * shows them.
         */
        protected boolean isShowMessages() {
            boolean showMessages = true;
            if (control instanceof UniversalFormControl) {
                showMessages = ((UniversalFormControl) control).isShowMessages();
            } else if (PdfFormControl.isPdfFormControl(control)) {
                showMessages = PdfFormControl.getPdfControl(control).isShowMessages();
            }
            return showMessages;
        }

        public void setFormSubmitRecord(FormSubmitTaskRecord formSubmitRecord) {
            this.formSubmitRecord = formSubmitRecord;
        }

        public void setReportFormat(FormSubmitTaskRecord.UserChosenReportType reportFormat) {
            this.formSubmitRecord.setUserChosenReportType(reportFormat);
        }

        protected FormSubmitTaskRecord getFormSubmitRecord() {
            return formSubmitRecord;
        }

        protected void fireSubmissionFinished() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        /**
         * On an error the listener gets onSubmissionFinished but never doAfterSubmit.
         */
        protected void fireSubmissionError() {
            if (submissionListener != null) {
                submissionListener.onSubmissionFinished();
            }
        }

        protected void doAfterSubmit() {
            if (submissionListener != null) {
                submissionListener.doAfterSubmit();
            }
        }

        protected Context getContext() {
            return context;
        }

        protected SnappiiButton getControl() {
            return control;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected FormView.Type getFormType() {
            return formType;
        }

        public abstract void submit();
    }

    /**
     * Used when the device is connected. The whole task is stored as outgoing and then executed at
     * once, with post-submit work turned on.
     */
    private static class OnlineSubmitterImpl extends SubmitterImpl {

        public OnlineSubmitterImpl(Context context, SnappiiButton control, SFormValue formValue, FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            SubmitUtils.saveFormToOutgoing(getContext(), getFormSubmitRecord());
            runSubmitTaskOnline(getFormSubmitRecord());
        }

        private void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord) {
            runSubmitTaskOnline(formSubmitTaskRecord, true);
        }

        /**
         * A visible report listener is attached only for universal or PDF form controls, and stays
         * null otherwise. Results come back in onFormSubmitted.
         */
        protected void runSubmitTaskOnline(FormSubmitTaskRecord formSubmitTaskRecord, final boolean doAfterSubmit) {
            final SnappiiButton control = getControl();
            SharedReportListener reportListener = null;
            SFormValue formValue = getFormValue();
            if (control instanceof UniversalFormControl) {
                reportListener = new VisibleReportListener(getContext(), (UniversalFormControl) control, formValue);
            } else if (PdfFormControl.isPdfFormControl(control)) {
                reportListener = new VisibleReportListener(getContext(), PdfFormControl.getPdfControl(control), formValue);
            }

            new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, reportListener) {
                @Override
                public void onFormSubmitted(List<ActionResult> results) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OnlineSubmitterImpl.this.getContext(), control, results, OnlineSubmitterImpl.this.getFormType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM);
                    submitResultsHandler.setShowMessages(OnlineSubmitterImpl.this.isShowMessages());
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            // The finished event comes first, then post-submit work if the flag
                            // asks for it. The one-argument overload always passes true.
                            OnlineSubmitterImpl.this.fireSubmissionFinished();
                            if (doAfterSubmit) {
                                OnlineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            OnlineSubmitterImpl.this.fireSubmissionError();
                        }
                    });
                    submitResultsHandler.handle(OnlineSubmitterImpl.this.getContext());
                }
            }.execute();
        }
    }

    /**
     * Used when the device has no connection. Simple data-source actions are split off and run
     * through AsyncFormSubmit, and everything else is saved as outgoing and queued.
     */
    private static class OfflineSubmitterImpl extends SubmitterImpl {

        public OfflineSubmitterImpl(
                Context context,
                SnappiiButton control,
                SFormValue formValue,
                FormView.Type formType) {
            super(context, control, formValue, formType);
        }

        @Override
        public void submit() {
            // Sorts the task in two ways: by whether any value is a PDF form, and by whether its
            // actions include simple data-source actions (not in command mode). Command-mode
            // data-source actions count as other actions.
            final FormSubmitTaskRecord formSubmitRecord = getFormSubmitRecord();
            Actions actions = formSubmitRecord.getActions();
            boolean hasSimpleDatasourceAction = false;
            boolean hasOtherActions = false;
            boolean hasPdfForm = false;
            for (SValue sValue : formSubmitRecord.getFormValue().getValues()) {
                if (sValue instanceof SPdfFormValue) {
                    hasPdfForm = true;
                }
            }
            for (FormAction formAction : actions.getList()) {
                if (formAction.isDataSourceAction() && !formAction.isUseCommandMode()) {
                    hasSimpleDatasourceAction = true;
                } else {
                    hasOtherActions = true;
                }
            }

            // A PDF form value stops the split, and the whole task then goes to
            // processOtherActions.
            if (hasSimpleDatasourceAction && !hasPdfForm) {
                // send task to datasource in online
                final FormSubmitTaskRecord dataSourceSubmitRecord = new FormSubmitTaskRecord(formSubmitRecord);
                clearActionsExceptDatasource(dataSourceSubmitRecord);
                removeDatasourceAction(formSubmitRecord);

                // The data-source copy is stored as outgoing before it is sent.
                SubmitUtils.saveFormToOutgoing(getContext(), dataSourceSubmitRecord);

                final Runnable afterDatasourceSubmit;
                // With no other actions, the data-source submit completes the whole flow.
                // Otherwise the rest of the task is processed once the results are handled.
                if (!hasOtherActions) {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            fireSubmissionFinished();
                            doAfterSubmit();
                        }
                    };
                } else {
                    afterDatasourceSubmit = new Runnable() {
                        @Override
                        public void run() {
                            processOtherActions(formSubmitRecord, true, false);
                        }
                    };
                }
                submitToDatasource(dataSourceSubmitRecord, afterDatasourceSubmit);
            } else {
                // With no actions and no PDF value, processOtherActions does nothing, and the
                // listener gets no finished event.
                processOtherActions(formSubmitRecord, hasOtherActions, hasPdfForm);
            }

        }

        /**
         * Does nothing unless there are other actions or a PDF form. Pending data-source queries
         * are allowed only when no PDF form is present, and this is always the case when coming
         * from the split path.
         */
        private void processOtherActions(final FormSubmitTaskRecord formSubmitRecord, boolean hasOtherActions, final boolean hasPdfForm) {
            if (hasOtherActions || hasPdfForm) {
                SubmitUtils.saveFormToOutgoing(getContext(), formSubmitRecord);

                if (isShowMessages()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    // The dialog cannot be cancelled, so queuing happens only through its OK
                    // button.
                    builder
                            .setMessage(Utils.getLocalString("submitFormInOfflineMode", "No Internet Connection. Data will be sent automatically next time you run the app."))
                            .setCancelable(false)
                            .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // submit to datasource. can submit if there are only datasource
                                    // or datasource and document actions
                                    submitOffline(!hasPdfForm, true);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // cancel submit PENDING datasource. makes sense in case when this task is emailTo
                    // that means that in any case document will be sent
                    submitOffline(!hasPdfForm, true);
                }
            }
        }

        /**
         * Removes every action that is neither a data-source action nor in command mode.
         * Command-mode actions therefore stay in the data-source copy.
         */
        private void clearActionsExceptDatasource(FormSubmitTaskRecord dataSourceSubmitRecord) {
            Iterator<FormAction> it = dataSourceSubmitRecord.getActions().getList().iterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (!action.isDataSourceAction() && !action.isUseCommandMode()) {
                    it.remove();
                }
            }
        }

        /**
         * Removes every data-source action from the original, command-mode ones included, so none
         * of them runs twice.
         */
        private void removeDatasourceAction(FormSubmitTaskRecord formSubmitRecord) {
            Iterator<FormAction> it = formSubmitRecord.getActions().getList().iterator();
            while (it.hasNext()) {
                FormAction action = it.next();
                if (action.isDataSourceAction()) {
                    it.remove();
                }
            }
        }

        /**
         * The finished event and post-submit work fire right after the async task starts, without
         * waiting for its results. The third constructor argument is passed through from isQuite.
         */
        private void submitOffline(boolean allowPendingDatasourceQueries, final boolean isQuite) {
            new AsyncFormSubmit(getContext(), getFormSubmitRecord(), isQuite).execute(allowPendingDatasourceQueries);
            fireSubmissionFinished();
            doAfterSubmit();
        }

        /**
         * Results are handled with messages turned off and no report listener. A null runnable
         * falls back to the finished event plus post-submit work.
         */
        private void submitToDatasource(FormSubmitTaskRecord formSubmitTaskRecord, final Runnable afterSubmitRunnable) {
            new AsyncFormSubmit(getContext(), formSubmitTaskRecord, false, null) {
                @Override
                public void onFormSubmitted(List<ActionResult> results) {
                    FormSubmitResultsHandler submitResultsHandler = new FormSubmitResultsHandler(OfflineSubmitterImpl.this.getContext(), OfflineSubmitterImpl.this.getControl(), results, OfflineSubmitterImpl.this.getFormType() == FormView.Type.ADVANCED_LIST_CUSTOM_FORM);
                    submitResultsHandler.setShowMessages(false);
                    submitResultsHandler.setHandleListener(new FormSubmitResultsHandler.HandleListener() {
                        @Override
                        public void onHandled() {
                            if (afterSubmitRunnable != null) {
                                afterSubmitRunnable.run();
                            } else {
                                OfflineSubmitterImpl.this.fireSubmissionFinished();
                                OfflineSubmitterImpl.this.doAfterSubmit();
                            }
                        }

                        @Override
                        public void onError() {
                            OfflineSubmitterImpl.this.fireSubmissionError();
                        }
                    });
                    submitResultsHandler.handle(OfflineSubmitterImpl.this.getContext());
                }
            }.execute();
        }

    }

    /**
     * Receives callbacks from Submitter and its strategies. onSubmissionFinished also signals
     * errors, and doAfterSubmit follows only successful handling or an offline queue.
     */
    public interface SubmissionListener {
        void onSubmissionStarted();
        void onSubmissionFinished();
        void doAfterSubmit();
    }
}

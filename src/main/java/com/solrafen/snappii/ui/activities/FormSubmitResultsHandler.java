/*
 * Decides what the user sees after a form submission from a list of action results and reports the
 * outcome to an optional HandleListener. The constructor scans the results once to find the first
 * failure and any login or signup result. handle then takes one of three paths, in this order of
 * priority: completing a login, showing the error, or presenting the first usable response as a
 * pushed web form, an alert or a toast. setShowMessages and setHandleListener should be called
 * before handle, since both are read there.
 */
package com.solrafen.snappii.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.utils.PreferencesListener;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SWebViewValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormSubmitResultsHandler {

    /**
     * First result whose isSuccess is false; later failures are ignored.
     */
    private ActionResult errorResult = null;
    /**
     * Last LoginSignupActionResult in the list, if any; when set it takes priority over any
     * failure in handle.
     */
    private LoginSignupActionResult loginSignupActionResult = null;
    private final List<ActionResult> submitResults;
    private final SnappiiButton formControl;
    private final Context context;
    private HandleListener handleListener;

    private boolean wasLoggedIn = false;
    private boolean isShowMessages = false;
    private boolean isAdvancedListForm = false;

    public FormSubmitResultsHandler(Context context, SnappiiButton formControl, List<ActionResult> results, boolean isAdvancedListForm) {
        this.context = context;
        this.submitResults = results;
        this.formControl = formControl;
        this.isAdvancedListForm = isAdvancedListForm;
        init();
    }

    public void setShowMessages(boolean isShowMessages) {
        this.isShowMessages = isShowMessages;
    }

    public void setHandleListener(HandleListener handleListener) {
        this.handleListener = handleListener;
    }

    /**
     * Dialogs and the login handler use the context passed here, while showSuccessfulMessage shows
     * its toast with the context given to the constructor.
     */
    public void handle(final Context context) {
        if (loginSignupActionResult != null) {

            // The listener fires only on a successful login. It shows the result text when
            // messages are on and either re-renders the tab activity or flags the user change in
            // preferences.
            LoginResponseHandler loginResponseHandler = new LoginResponseHandler(context, loginSignupActionResult.getEmail(),
                        loginSignupActionResult.getPassword(),
                        new LoginListener() {
                            @Override
                            public void onLogin(UserLoginInfo userInfo) {
                                if (isShowMessages) {
                                    showSuccessfulMessage(loginSignupActionResult.getResult());
                                }

                                if (context instanceof TabBottomAppActivity) {
                                    TabBottomAppActivity activity = (TabBottomAppActivity) context;
                                    activity.renderApp();
                                } else {
                                    PreferencesListener.getInstance().setUserChanged(true);
                                }
                            }
                        });

                loginResponseHandler.handleSyncLogin(loginSignupActionResult.getRawResult());
            // Success here comes from the raw server result, not from whether onLogin was called.
            if (loginSignupActionResult.isSuccess()) {
                notifyHandled();
            } else {
                notifyError();
            }
        } else if (errorResult != null) {
            handleError(context);
        } else {
            // Walks the results in order and acts on the first one of type html, message or url
            // with non-blank text; status results, blank texts and other types are skipped.
            if (isShowMessages) {
                AlertDialog.Builder resultDialog = new AlertDialog.Builder(context).setCancelable(false);
                boolean isCustomResult = false;
                for (ActionResult result : submitResults) {
                    String responseType = result.getResponseType();
                    String responseText = result.getResult();
                    boolean stop = false;
                    if ("html".equals(responseType)) {
                        if (!StringUtils.isNotBlank(responseText)) {
                            continue;
                        }
                        SFormValue formValue = new SFormValue("html-button");
                        SWebViewValue value = new SWebViewValue();
                        value.setControlId("web-item");
                        value.setHtml(responseText);
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue);
                        // no alert in case of HTML
                        notifyHandled();
                        stop = true;
                    } else if ("message".equals(responseType)) {
                        if (!StringUtils.isNotBlank(responseText)) {
                            continue;
                        }
                        // For a message result the listener is told only when the user taps OK,
                        // because the dialog is not cancelable.
                        resultDialog.setTitle(Utils.getLocalString("formSubmissionTitle"))
                                .setMessage(responseText)
                                .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        notifyHandled();
                                    }
                                })
                                .create().show();
                        stop = true;
                    } else if ("status".equals(responseType)) {
                        continue;
                    } else if ("url".equals(responseType)) {
                        if (!StringUtils.isNotBlank(responseText)) {
                            continue;
                        }

                        // Same as the html case, except the web view loads the URL instead of
                        // inline HTML.
                        SFormValue formValue = new SFormValue("html-button");
                        SWebViewValue value = new SWebViewValue();
                        value.setControlId("web-item");
                        value.setUrl(responseText);
                        formValue.addControlValue(value);
                        SnappiiApplication.getFormManager().pushForm(formValue);
                        // no alert in case of HTML construction with url or responseBody
                        notifyHandled();
                        stop = true;
                    }
                    if (stop) {
                        isCustomResult = true;
                        break;
                    }
                }
                // Reached when no result produced custom output. Example: a status result plus a
                // message result with blank text give no custom output, so a plain form gets the
                // default success toast before onHandled.
                if (!isCustomResult) {
                    // Advanced controls and advanced list forms get no toast but are still
                    // reported as handled.
                    if (!(formControl instanceof AdvancedControl) && !isAdvancedListForm) {
                        showSuccessfulMessage(Utils.getLocalString("formSubmissionSuccessMessage"));
                    }
                    notifyHandled();
                }
            } else {
                notifyHandled();
            }
        }
    }

    private void notifyError() {
        if (handleListener != null) {
            handleListener.onError();
        }
    }

    /**
     * A non-blank success message configured on a UniversalFormControl or a PDF form control
     * overrides the text passed in; the universal control is checked first.
     */
    private void showSuccessfulMessage(String message) {
        String successMessage = "";
        if (formControl instanceof UniversalFormControl
                && StringUtils.isNotBlank(((UniversalFormControl)formControl).getSuccessfulSubmitMessage())) {
            successMessage = ((UniversalFormControl)formControl).getSuccessfulSubmitMessage();
        } else if (PdfFormControl.isPdfFormControl(formControl)
                && StringUtils.isNotBlank(PdfFormControl.getPdfControl(formControl).getSuccessfulSubmitMessage())) {
            successMessage = PdfFormControl.getPdfControl(formControl).getSuccessfulSubmitMessage();
        }
        if (successMessage.isEmpty()) {
            successMessage = message;
        }

        Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();

    }

    private void init() {
        errorResult = null;
        loginSignupActionResult = null;
        for (ActionResult result : submitResults) {
            // The null check keeps the first failure; the login result has no such check, so the
            // last one wins.
            if (!result.isSuccess() && errorResult == null) {
                errorResult = result;
            }
            if (result instanceof LoginSignupActionResult) {
                loginSignupActionResult = (LoginSignupActionResult) result;
            }
        }
    }

    private void notifyHandled() {
        if (handleListener != null) {
            handleListener.onHandled();
        }
    }

    private void handleError(Context context) {
        // The listener is told of the error before the dialog appears, and the dialog's button
        // only dismisses it.
        notifyError();

        if (isShowMessages) {

            AlertDialog.Builder resultDialog = new AlertDialog.Builder(context).setCancelable(false);

            resultDialog.setTitle(Utils.getLocalString("formSubmissionErrorTitle"))
                    .setMessage(errorResult.getResult())
                    .setPositiveButton(Utils.getLocalString("okButton"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Each path in handle ends in one of these calls, except that a message dialog delays
     * onHandled until its button is tapped.
     */
    public static interface HandleListener {
        void onHandled();
        void onError();
    }

}

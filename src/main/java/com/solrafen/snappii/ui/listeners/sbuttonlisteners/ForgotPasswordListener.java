/*
 * Requests a password-reset email for an address taken either from a login form value or from a
 * text field, depending on which constructor built the listener. onClick hides the keyboard and
 * stops with an alert when there is no connection. It shows a prompt when the address is blank;
 * otherwise it calls the requestor asynchronously and reports the outcome in toasts. execute runs
 * the same path with the view given to the second constructor.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

public class ForgotPasswordListener implements View.OnClickListener, Executor {
    public static final String TAG = ForgotPasswordListener.class.getSimpleName();

    private NewSnappiiRequestor requestor;
    private TextView emailInput;
    private SFormValue formValue;
    /**
     * Filled on each click from the form value or the text field; it keeps the last address read.
     */
    private String email;
    private View view;

    /**
     * For a plain email text field; formValue stays null here, so the field's text is read on
     * click.
     */
    public ForgotPasswordListener(TextView email, NewSnappiiRequestor requestorInstance) {
        this.emailInput = email;
        requestor = requestorInstance;
    }

    /**
     * For form buttons; the SView is cast to View because execute passes it to onClick, so it must
     * be an Android View.
     */
    public ForgotPasswordListener(SView sView, SFormValue sFormValue, NewSnappiiRequestor requestorInstance) {
        this.formValue = sFormValue;
        this.requestor = requestorInstance;
        this.view = (View) sView;
    }

    @Override
    public void onClick(final View v) {
        final Context context = v.getContext();

        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        if (!Utils.isConnected()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
            builder.setMessage(Utils.getLocalString("noInternetConnection", "No internet connection"))
                    .setCancelable(false)
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            // The form value takes precedence over the text field when both are set; with neither,
            // email keeps its previous value.
            if (formValue != null) {
                email = formValue.getLoginValue().getEmail();
            } else if (emailInput != null) {
                email = emailInput.getText().toString();
            }
            // Blank covers null, empty and whitespace-only addresses.
            if (StringUtils.isBlank(email)) {
                Toast.makeText(context, Utils.getLocalString("emailAddressForPasswordMessage"), Toast.LENGTH_LONG).show();
            } else {
                try {
                    requestor.getForgotPassword(email, new BaseAsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            // Only a response containing "Success" produces a message; any other
                            // successful response is silent.
                            if(result.contains("Success")){
                                Toast.makeText(context, Utils.getLocalString("emailButtonTappedMessage","Email with password was send on your email."), Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            if (e instanceof SHttpException) {
                                SHttpException snappiiHttpError = (SHttpException) e;
                                String message;
                                // The server-specific message is preferred when a server code is
                                // present; errors that are not SHttpException show nothing.
                                if (snappiiHttpError.getSnappiiCode() != null) {
                                    message = snappiiHttpError.getSnappiiMessage();
                                } else {
                                    message = snappiiHttpError.getMessage();
                                }
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } catch (Exception e) {
                    // Exceptions thrown while starting the request are only logged, with no
                    // message to the user.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void execute() {
        onClick(view);
    }
}

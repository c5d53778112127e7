/*
 * Turns the result of a login or signup request into either a completed login or a user-facing
 * error flow. Synchronous results enter through handleSyncLogin and asynchronous ones through the
 * handler from getAsyncHandler, and both meet in handleUserInfo for a parsed user and handleError
 * for a server error code. Activated users are saved through LoginUtils and reported to the
 * LoginListener, while errors show dialogs when showMessages is set and pressing a dialog button
 * notifies the optional OnErrorListener. The email and password given at construction are reused
 * both for logging in and for resending the activation email.
 */
package com.solrafen.snappii.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class LoginResponseHandler {

    private static final String TAG = LoginResponseHandler.class.getSimpleName();
    private Context context;
    private LoginListener loginSignupListener;
    private String password;
    private String email;
    /**
     * When false, dialogs are suppressed: a not-activated error still notifies the error listener
     * at once, other server errors are dropped without any callback, and an unactivated user gets
     * no onLogin call at all.
     */
    private boolean showMessages = true;
    /**
     * Optional and may stay null; notifyErrorHandled checks it before calling.
     */
    private OnErrorListener errorListener;

    /**
     * Error codes sent by server
     */
    private static final int ERROR_CODE_ACCOUNT_NOT_ACTIVATED = 7; // Account not activated
    /**
     * Only code 7 and code 30 get their own branch in handleError; every other code, including
     * these, goes through the generic localized-message lookup.
     */
    private static final int ERROR_CODE_USER_IS_PREDEFINED = 18; // User is predefined user
    private static final int ERROR_CODE_MEMBER_ID_NOT_FOUND = 19; // Member ID not found
    private static final int ERROR_CODE_MEMBER_ID_NOT_AVAILABLE = 20; // Member ID is not available
    private static final int ERROR_CODE_USER_ID_DISABLED = 21; // user is disabled
    private static final int ERROR_CODE_SNAPPII_USER_ALREADY_EXISTS = 29; // User already exists
    private static final int ERROR_CODE_USER_EMAIL_IS_INVALID = 30; // Email is invalid, may carry a "didYouMean" suggestion


    public LoginResponseHandler(Context context, String email, String password, LoginListener loginHandler) {
        this.loginSignupListener = loginHandler;
        this.context = context;
        this.password = password;
        this.email = email;
    }

    /**
     * Same as the four-argument form, plus control over whether dialogs are shown.
     */
    public LoginResponseHandler(Context context, String email, String password, LoginListener loginHandler, boolean showMessages) {
        this(context, email, password, loginHandler);
        this.showMessages = showMessages;
    }

    /**
     * Each call returns a new AsyncLoginHandler bound to this instance's context, email and
     * password.
     */
    public AsyncHandler<UserLoginInfo> getAsyncHandler() {
        return new AsyncLoginHandler();
    }

    /**
     * A listener is required up front. Success needs both no error and a response that
     * Utils.maybeJson accepts; if hasError is false but the body fails that check, the error path
     * still runs with whatever code, message and exception the result holds.
     */
    public void handleSyncLogin(SyncCallResult loginResult) {
        if (loginSignupListener == null) throw new IllegalStateException("Login handler must not be null");

        if (!loginResult.hasError() && Utils.maybeJson(loginResult.validResponse)) {
            UserLoginInfo userLoginInfo = UserLoginInfo.parseFromString(loginResult.validResponse);
            handleUserInfo(context, userLoginInfo, password);
        } else {
            handleError(loginResult.errorCode, loginResult.errorMessage, loginResult.exception);
        }
    }

    /**
     * The default case looks up "CommandExceptionCode" plus the code, so code 21 reads
     * "CommandExceptionCode21" with an empty default, and falls back to the server's message when
     * that lookup gives an empty string.
     */
    private void handleError(int errorCode, String errorMessage, SHttpException exception) {

        switch (errorCode) {
            case ERROR_CODE_ACCOUNT_NOT_ACTIVATED:
                handleNotActivatedError();
                break;
            case ERROR_CODE_USER_EMAIL_IS_INVALID:
                handleDidYouMeanError(errorMessage, exception);
                break;
            default:
                String localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + errorCode, "");
                if (StringUtils.isEmpty(localizedErrorMessage)) {
                    localizedErrorMessage = errorMessage;
                }
                handleUnknownError(localizedErrorMessage);
                break;
        }
    }

    /**
     * The exception is read without a null check, so callers must pass one. With a "didYouMean"
     * entry the "Extended" key is used and the suggested address is passed as a format argument;
     * without it the plain key is used with errorMessage as the default text.
     */
    private void handleDidYouMeanError(String errorMessage, SHttpException exception) {

        String localizedErrorMessage;
        if (exception.getExtendedNodes().containsKey("didYouMean")) {
            String correctionEmail = exception.getExtendedNodes().get("didYouMean");
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode() + "Extended", errorMessage, correctionEmail);
        } else {
            localizedErrorMessage = Utils.getLocalString("CommandExceptionCode" + exception.getSnappiiCode(), errorMessage);
        }
        handleUnknownError(localizedErrorMessage);
    }

    public void setErrorListener(OnErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    /**
     * Offers to resend the activation email to the stored address. Both buttons notify the error
     * listener, and Resend does so right after starting the request, before its toast reports
     * success or failure.
     */
    private void handleNotActivatedError() {
        if (!showMessages) {
            notifyErrorHandled();
            return;
        }
        String message = Utils.getLocalString("errorMessageRegistrationEmail", "To protect your privacy, you must verify your email address first. " +
                "When you registered an email was sent to you. Please click the activation link in that email.");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setMessage(message);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton("Resend", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                try {
                    SnappiiApplication.getRequestor().resendEmailConfirmation(email, new AsyncHandler<String>() {
                        @Override
                        public void onSuccess(String result) {
                            Toast.makeText(context, "Confirmation email has been sent successfully. Check your email", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onError(Exception e) {
                            Toast.makeText(context, "Resend email confirmation error", Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (IOException e) {
                    // A failure to start the request is only logged; the error listener is still
                    // notified below.
                    Log.e(TAG, e.getMessage(), e);
                }
                notifyErrorHandled();
            }
        }).setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                notifyErrorHandled();
            }
        })
                .show();
    }

    /**
     * With showMessages false nothing is shown and the error listener is not notified either.
     */
    private void handleUnknownError(String error) {
        if (showMessages) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setMessage(error);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            notifyErrorHandled();
                        }
                    }
            ).show();
        }
    }


    /**
     * An activated user is saved through LoginUtils before the listener hears of it. An
     * unactivated user, when messages are on, sees a verify-email dialog whose OK button reports
     * UserLoginInfo.EMPTY_USER rather than the parsed user.
     */
    private void handleUserInfo(Context context, final UserLoginInfo userLoginInfo, String password) {
        if (userLoginInfo.isActivated()) {
            LoginUtils.loginUser(userLoginInfo, context, password);
            loginSignupListener.onLogin(userLoginInfo);
        } else {
            if (!showMessages) return;
            String message = Utils.getLocalString("errorMessageRegistrationEmail", "To protect your privacy, you must verify your email address first. " +
                    "When you registered an email was sent to you. Please click the activation link in that email.");
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
            alertBuilder.setTitle(Utils.getLocalString("signupSuccessWithConfirmationMessage", "Please verify your email."));
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton(Utils.getLocalString("okButton", "OK"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            loginSignupListener.onLogin(UserLoginInfo.EMPTY_USER);
                        }
                    }
            ).setCancelable(false).show();
        }
    }

    /**
     * Called from every dialog button path and from the silent not-activated path, so the listener
     * learns that the user has finished with the error.
     */
    private void notifyErrorHandled() {
        if (errorListener != null) {
            errorListener.onError();
        }
    }

    /*
     * Handler for async login
     */
    private class AsyncLoginHandler implements AsyncHandler<UserLoginInfo> {
        /**
         * The async path gets an already parsed user, so it skips the JSON check done in
         * handleSyncLogin.
         */
        @Override
        public void onSuccess(UserLoginInfo result) {
            handleUserInfo(context, result, password);
        }

        /**
         * Server exceptions go through the same dispatch as the sync path, using the exception's
         * own code and message. Any other exception is logged and shown as a toast even when
         * showMessages is false, and the error listener is not notified.
         */
        @Override
        public void onError(Exception e) {
            if (e instanceof SHttpException) {
                SHttpException typedException = (SHttpException) e;
                handleError(typedException.getSnappiiCode(), typedException.getSnappiiMessage(), typedException);
            } else {
                Log.e(TAG, e.getMessage(), e);
                Toast.makeText(context, Utils.getLocalString("errorMessageLogin", "Unable to login.  Please check that you have entered the correct email address and password"), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Has no arguments, so listeners learn only that an error was dealt with, not which one.
     */
    public interface OnErrorListener {
        public void onError();
    }
}

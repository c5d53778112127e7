/*
 * Sends a form's login or sign-up data to the server and turns the synchronous reply into a
 * LoginSignupActionResult. When connected, run dispatches on the action type: "submitLogin" calls
 * getUserLogin with the email, password and app id, and "submitSignUp" calls signupUser with the
 * sign-up fields. Both replies go through parseLoginResponse, which hands the reply to a
 * LoginResponseHandler. That handler's listener replaces the result text with a localized success
 * message on login. Any other action type, or any exception, produces a failed ActionResult with a
 * short fixed message.
 */
package com.solrafen.snappii.submit.tasks;

import android.content.Context;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.network.SyncCallResult;
import com.solrafen.snappii.network.transferobjects.LoginValue;
import com.solrafen.snappii.network.transferobjects.SignUpValue;
import com.solrafen.snappii.ui.LoginResponseHandler;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.activities.LoginSignupActionResult;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

class SendToLoginSignupTask extends FormSubmitTask {

    public static final String TAG = SendToLoginSignupTask.class.getSimpleName();

    /**
     * Needed only by the LoginResponseHandler built for each parsed reply.
     */
    private Context context;

    public SendToLoginSignupTask(FormAction action, SFormValue formValue, Context context) {
        super(action, formValue);
        this.context = context;
    }

    @Override
    public void run() {
        if (Utils.isConnected()) {
            ActionResult signUpSubmitResult = sendAction(getAction(), getFormValue());
            setSuccessfullyFinished(signUpSubmitResult.isSuccess());
            setActionResult(signUpSubmitResult);
        }
    }


    private ActionResult sendAction(FormAction action, SFormValue form) {
        ActionResult result;
        try {
            switch (action.getActionType()) {
                case "submitLogin": {
                    result = sendToLogin(action, form);
                    break;
                }
                case "submitSignUp": {
                    result = sendToSignUp(action, form);
                    break;
                }
                // SubmitTasksFactory.createTask builds this task only for the two types above, so
                // this branch is hit only if the task is built some other way.
                default: {
                    result = new ActionResult();
                    result.setSuccess(false);
                    result.setResult("Action wrong");
                }
            }
        } catch (Exception e) {
            // The exception detail is only logged; callers see the fixed text "Internal error".
            Log.e(TAG, "sendToLoginSignup", e);
            result = new ActionResult();
            result.setSuccess(false);
            result.setResult("Internal error");
        }
        return result;
    }

    private ActionResult sendToLogin(FormAction action, SFormValue form) throws Exception {
        Log.d(TAG, "Send to login: " + form.toString());

        LoginValue loginValue = form.getLoginValue();
        // The success text is stored on the value before the request so the listener in
        // parseLoginResponse can read it back.
        loginValue.setSuccessMessage(Utils.getLocalString("loginSuccessMessage", "Your login is successful."));

        SyncCallResult response = getRequestor().getUserLogin(loginValue.getEmail(), loginValue.getPassword(), SnappiiApplication.getConfig().getAppId(), null);
        return parseLoginResponse(response, loginValue);
    }

    private ActionResult sendToSignUp(FormAction action, SFormValue form) throws Exception {
        Log.d(TAG, "Send to sign up: " + form.toString());

        SignUpValue signUpValue = form.getSignUpValue();
        signUpValue.setSuccessMessage(Utils.getLocalString("signupSuccessMessage", "You have successfully registered"));

        SyncCallResult response = getRequestor().signupUser(signUpValue.getEmail(),
                signUpValue.getUserName(),
                signUpValue.getPassword(),
                signUpValue.getCompanyId(),
                signUpValue.getCompany(),
                signUpValue.getCompanySize(),
                signUpValue.getPhoneNumber(),
                signUpValue.getJobTitle(),
                signUpValue.getMemberId(),
                signUpValue.getCustom(),
                null);
        // SignUpValue is accepted where a LoginValue is expected, so sign-up shares the login
        // reply handling.
        return parseLoginResponse(response, signUpValue);
    }

    private ActionResult parseLoginResponse(SyncCallResult response, LoginValue value) {
        // The result wraps the raw reply and also carries the submitted email and password for the
        // caller.
        final LoginSignupActionResult result = new LoginSignupActionResult(response);
        result.setEmail(value.getEmail());
        result.setPassword(value.getPassword());
        // The result is returned as soon as handleSyncLogin returns, so the success text is
        // present only if onLogin ran during that call.
        new LoginResponseHandler(context, value.getEmail(), value.getPassword(), new LoginListener() {
            @Override
            public void onLogin(UserLoginInfo userInfo) {
                result.setResult(value.getSuccessMessage());
            }
        }, false).handleSyncLogin(response);
        return result;
    }

}

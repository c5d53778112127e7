/*
 * Specializes PopupReminder as a sign-up prompt: every title and button label comes from
 * Utils.getLocalString with an English fallback, and the positive button starts the sign-up flow.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SignupClickListener;
import com.solrafen.snappii.utils.Utils;

public class SignUpPopupReminder extends PopupReminder {
    public SignUpPopupReminder(Context context) {
        super(context);
    }

    @Override
    protected String getTitle() {
        return Utils.getLocalString("signUpDialogTitle", "Sign Up");
    }

    @Override
    protected String getMessage() {
        return Utils.getLocalString("signUpDialogText", "To unlock all app features and to receive free live support please sign up. It is free and won't take more than a minute.");
    }

    /**
     * This fixed string is what the base class receives as the dialog type, so changing it changes
     * the type this reminder reports.
     */
    @Override
    protected String getDialogType() {
        return "sing_up_dialog";
    }

    @Override
    protected String getPositiveButtonLabel() {
        return Utils.getLocalString("signUpDialogSignUpButtonTitle", "Sign up");
    }

    @Override
    protected String getRemindMeLaterButtonLabel() {
        return Utils.getLocalString("signUpDialogRemindMeLaterButtonTitle", "Remind me later");
    }

    @Override
    protected String getNegativeButtonLabel() {
        return Utils.getLocalString("signUpDialogNoThanksButtonTitle", "No, thanks");
    }

    /**
     * The view's context is cast to TabBottomAppActivity when the action runs, so this reminder
     * must be created with that activity as its context.
     */
    @Override
    protected Runnable getPositiveAction() {
        return new Runnable() {
            @Override
            public void run() {
                new SignupClickListener((TabBottomAppActivity) getContext()).execute();
            }
        };
    }
}

/*
 * Makes the same two-path choice as login, but for sign-up. A configured sign-up form is pushed
 * onto the form stack; otherwise a SignupFragment dialog is shown whose callback rebuilds the
 * activity and its options menu once the new user is logged in.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.SignupFragment;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the app's sign-up form when the config names one, otherwise the sign-up dialog. The app
 * is re-rendered after the new user is logged in.
 */
public class SignupClickListener implements Executor {
    private TabBottomAppActivity activity;

    public SignupClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        // A null or blank form id selects the dialog.
        if (StringUtils.isNotBlank(config.getDefaultSignUpFormId())) {
            SnappiiApplication.getFormManager().pushForm(new SFormValue(config.getDefaultSignUpFormId()));
        } else {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            SignupFragment signupFragment = new SignupFragment();
            signupFragment.setListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    // Only the dialog path reaches this; a pushed sign-up form triggers no rebuild
                    // from here.
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }
            });
            signupFragment.show(ft, "dialog");
        }
    }
}

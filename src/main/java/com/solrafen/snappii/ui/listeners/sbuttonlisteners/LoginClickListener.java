/*
 * Chooses between two login paths from the config. A configured login form is pushed onto the form
 * stack; otherwise a LoginFragment dialog is shown with a callback that rebuilds the activity once
 * the user logs in.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.FragmentTransaction;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Opens the app's login form when the config names one, otherwise the login dialog. The app is
 * re-rendered after a login, because tab visibility depends on the user type.
 */
public class LoginClickListener implements Executor {
    private TabBottomAppActivity activity;

    public LoginClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    @Override
    public void execute() {
        Config config = SnappiiApplication.getConfig();
        // A null or blank form id counts as none and selects the dialog.
        if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SnappiiApplication.getFormManager().pushForm(new SFormValue(config.getDefaultLoginFormId()));
        } else {
            FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            LoginFragment loginFragment = new LoginFragment();
            loginFragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    // Only the dialog path reaches this; a pushed login form gets no such callback
                    // here. The options menu is invalidated as well, so it is built again after
                    // the login.
                    activity.renderApp();
                    activity.invalidateOptionsMenu();
                }
            });
            loginFragment.show(ft, "user_info_fragment");
        }
    }
}

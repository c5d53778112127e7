/*
 * Logs the user out through LoginUtils with false as its flag, then makes the activity render the
 * app again after the logout.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;

public class LogoutClickListener implements Executor {
    private TabBottomAppActivity activity;

    public LogoutClickListener(TabBottomAppActivity activity) {
        this.activity = activity;
    }

    public void execute() {
        LoginUtils.logout(false,activity);
        activity.renderApp();
    }
}

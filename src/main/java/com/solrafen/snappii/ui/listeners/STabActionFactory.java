package com.solrafen.snappii.ui.listeners;

import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.LogoutClickListener;

/**
 * Gives the action a tab runs when it is picked, besides showing its form: a Logout tab logs the
 * user out. Tabs that only show a form get null.
 */
public class STabActionFactory {

    public Executor getListener(View view, String controlId) {
        SnappiiButton tab = SnappiiApplication.getConfig().getControlById(controlId);
        if (tab == null) {
            return null;
        }
        SnappiiButton control = tab.getWrappedControl() != null ? tab.getWrappedControl() : tab;
        if (control instanceof LogoutButton) {
            return new LogoutClickListener((TabBottomAppActivity) view.getContext());
        }
        return null;
    }
}

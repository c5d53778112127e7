/*
 * Asks a logged-in user to confirm account removal. On Yes, it sends the removal request through
 * the injected requestor, then logs out and re-renders the tab activity. When the current user is
 * the EMPTY_USER sentinel, nothing happens and no dialog appears. No only dismisses the dialog.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.Utils;

public class RemoveAccountButtonListener implements Executor {
    private static final String TAG = RemoveAccountButtonListener.class.getSimpleName();
    TabBottomAppActivity activity;
    NewSnappiiRequestor requestor;

    public RemoveAccountButtonListener(TabBottomAppActivity activity, NewSnappiiRequestor requestor) {
        this.activity = activity;
        this.requestor = requestor;
    }

    @Override
    public void execute() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        // This is an identity comparison against the shared sentinel instance, so only that exact
        // EMPTY_USER object counts as not logged in.
        if (userInfo != UserLoginInfo.EMPTY_USER) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                    .setMessage(Utils.getLocalString("removeAccountConfirmationMessage", "Do you really want to remove your account?"))
                    .setPositiveButton(Utils.getLocalString("yesButton", "Yes"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog is dismissed before the request, so it is gone even when
                            // the request throws and the handler returns early.
                            dialog.dismiss();
                            // A failed removal request is logged, and the user stays
                            // logged in.
                            try {
                                // The returned string is only written to the debug log; success is
                                // judged solely by the call not throwing.
                                String removeUser = requestor.removeUser(null);
                                Log.d("RemoveAccountButtonListener", "removeUser: " + removeUser);
                            } catch (Exception e) {
                                Log.e(TAG, "on REmoveUser", e);
                                return;
                            }
                            // Logout and re-render run only after the request returned without
                            // throwing.
                            LoginUtils.logout(false, activity);
                            // renderApp runs after logout so the activity is redrawn from the
                            // state LoginUtils.logout leaves behind.
                            activity.renderApp();
                        }
                    }).setNegativeButton(Utils.getLocalString("noButton", "No"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.create().show();
        }
    }

}

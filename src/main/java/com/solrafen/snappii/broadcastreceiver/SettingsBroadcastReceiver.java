/*
 * Opens a login or signup screen over the whole activity when a broadcast names a login control.
 * onReceive looks the control id up in the application config and acts only if the control is a
 * LoginControl. It then creates the fragment with CustomLoginSignupFormFragment.create. If the
 * weakly held activity still exists and is not finishing, it replaces the content of
 * android.R.id.content with that fragment. The transaction is added to the back stack, so pressing
 * back restores the prior screen.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.ui.fragments.CustomLoginSignupFormFragment;

import java.lang.ref.WeakReference;

public class SettingsBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = SettingsBroadcastReceiver.class.getName();

    public static final String FRAGMENT_TAG = "settingsFragment";

    private WeakReference<Activity> fragmentActivityRef;

    public SettingsBroadcastReceiver(Activity fragmentActivity) {
        this.fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the control id under the same extra key that navigation broadcasts use.
        String controlId = intent.getStringExtra(NavigationBroadcastReceiver.CONTROL_ID);
        // Broadcasts for any other control type, or for an id the config does not match to a
        // LoginControl, are ignored without logging.
        if (SnappiiApplication.getConfig().getControlById(controlId) instanceof LoginControl) {
            final Fragment fragment = CustomLoginSignupFormFragment.create(controlId);

            if (fragmentActivityRef.get() != null) {
                Activity fragmentActivity = this.fragmentActivityRef.get();
                if (!fragmentActivity.isFinishing()) {
                    try {
                        FragmentManager fm = fragmentActivityRef.get().getFragmentManager();
                        // Names the back stack entry after the fragment already tagged
                        // "settingsFragment" if there is one, otherwise after the new fragment.
                        // The first open therefore records CustomLoginSignupFormFragment's class
                        // name.
                        Fragment frg = fm.findFragmentByTag(FRAGMENT_TAG);
                        String tag = null;
                        if (frg != null) {
                            tag = frg.getClass().getName();
                        } else {
                            tag = fragment.getClass().getName();
                        }
                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                        // Recording the transaction lets back navigation reverse the replace
                        // instead of leaving the activity.
                        fragmentTransaction.addToBackStack(tag);
                        fragmentTransaction.replace(android.R.id.content, fragment, FRAGMENT_TAG);
                        fragmentTransaction.commit();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }
}

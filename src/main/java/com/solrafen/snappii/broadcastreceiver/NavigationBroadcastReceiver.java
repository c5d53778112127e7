/*
 * Turns a navigation broadcast into a new FormFragment and swaps it into the activity's tab
 * content container. onReceive copies the control id, direction, from and to actions, and the
 * optional result value and start bundles from the intent extras into the fragment's argument
 * bundle. It then checks the weakly held activity: only if it still exists and is not finishing
 * does it replace the fragment tagged "mainFragment", using a slide animation chosen by direction.
 * Because the reference is weak, a registered receiver does not keep the activity alive.
 */
package com.solrafen.snappii.broadcastreceiver;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

import java.lang.ref.WeakReference;

public class NavigationBroadcastReceiver extends BroadcastReceiver {
    /**
     * Log lines from this receiver appear under FormFragment's class name, not this class's.
     */
    private static final String TAG = FormFragment.class.getName();

    public static final String CONTROL_ID = "controlId";
    public static final String INTENT_ACTION = "com.solrafen.snappii.SNAPPII_ACTION";
    public static final String START_EXTRAS = "start_extras";
    public static final String RETURNED_START_EXTRAS = "return_start_extras";
    public static final String RESULT_FORM_VALUE = "resultValue";
    public static final String NAVIGATION_ACTION_TO = "navigation_action_to";
    public static final String NAVIGATION_ACTION_FROM = "navigation_action_from";
    public static final String NAVIGATION_DIRECTION = "navigationDirection";
    /**
     * FORWARD and BACK are the values expected in the NAVIGATION_DIRECTION extra. Any other value,
     * including the 0 used when the extra is missing, gets the forward animation.
     */
    public static final int FORWARD = 1;
    public static final int BACK = -1;

    public static final String FRAGMENT_TAG = "mainFragment";

    /**
     * After the activity is garbage-collected, get() returns null and onReceive builds the
     * fragment but never shows it.
     */
    private WeakReference<Activity> fragmentActivityRef;

    public NavigationBroadcastReceiver(Activity fragmentActivity) {
        this.fragmentActivityRef = new WeakReference<Activity>(fragmentActivity);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String controlId = intent.getStringExtra(CONTROL_ID);
        int direction = intent.getIntExtra(NAVIGATION_DIRECTION, 0);
        FormManager.NavigationAction navigationFrom = (FormManager.NavigationAction) intent.getSerializableExtra(NAVIGATION_ACTION_FROM);
        FormManager.NavigationAction navigationTo = (FormManager.NavigationAction) intent.getSerializableExtra(NAVIGATION_ACTION_TO);

        final Fragment fragment = new FormFragment();
        Bundle args = new Bundle();
        // The argument keys are literals that differ from the intent extra names, for example
        // "action_from" versus NAVIGATION_ACTION_FROM. Only NAVIGATION_DIRECTION is shared by
        // both, so keys must be renamed on each side separately.
        args.putString("controlId", controlId);
        args.putSerializable("action_from", navigationFrom);
        args.putSerializable("action_to", navigationTo);
        args.putInt(NavigationBroadcastReceiver.NAVIGATION_DIRECTION, direction);

        // Returned start extras are copied only when a result value is present. A
        // RETURNED_START_EXTRAS extra arriving without RESULT_FORM_VALUE is dropped.
        if (intent.hasExtra(RESULT_FORM_VALUE)) {
            SFormValue resultValue = (SFormValue) intent.getSerializableExtra(RESULT_FORM_VALUE);
            args.putSerializable("formResult", resultValue);
            if (intent.hasExtra(RETURNED_START_EXTRAS)) {
                final Bundle callArguments = intent.getBundleExtra(RETURNED_START_EXTRAS);
                args.putBundle("returned_start_arguments", callArguments);
            }
        }
        // Start extras are copied whether or not a result is present.
        if (intent.hasExtra(START_EXTRAS)) {
            final Bundle startArguments = intent.getBundleExtra(START_EXTRAS);
            args.putBundle("start_arguments", startArguments);
        }

        fragment.setArguments(args);

        // Skips the transaction entirely when the activity has been collected or is finishing.
        if (fragmentActivityRef.get() != null) {
            Activity fragmentActivity = this.fragmentActivityRef.get();
            if (!fragmentActivity.isFinishing()) {
                try {
                    FragmentManager fm = fragmentActivityRef.get().getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // FORWARD slides the new form in from the right and the old one out to the
                    // left; BACK mirrors this.
                    switch (direction) {
                        case FORWARD:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                            break;
                        case BACK:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                            break;
                        default:
                            fragmentTransaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
                            break;
                    }
                    // Replaces whatever fragment occupies android.R.id.tabcontent. No back stack
                    // entry is added, so the fragment manager keeps no record of the previous
                    // form.
                    fragmentTransaction.replace(android.R.id.tabcontent, fragment, FRAGMENT_TAG);
                    fragmentTransaction.commit();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }
}

/*
 * Puts the settings fragment in the window content and sets a RESULT_OK result once in onCreate,
 * before any user action. A SettingsBroadcastReceiver is built in onCreate, but it listens on the
 * local broadcast manager for the navigation action only between onResume and onPause. Navigation
 * broadcasts sent while the activity is paused are therefore not handled here. The home button
 * steps back through the fragment back stack before it finishes the activity.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.solrafen.snappii.broadcastreceiver.NavigationBroadcastReceiver;
import com.solrafen.snappii.broadcastreceiver.SettingsBroadcastReceiver;

/**
 * Shows SettingsFragment. While it is in front, navigation to a login or sign-up form opens that
 * form over the settings. The result is RESULT_OK and carries back the callback extras it was
 * started with.
 */
public class SettingsActivity extends Activity {

    private SettingsBroadcastReceiver settingsReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added only on a fresh start. After recreation the fragment manager restores the fragment
        // itself, and replacing it again would put a new instance in place of the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        // Starts as an empty intent, so a caller that sent no extras still gets RESULT_OK with no
        // data.
        Intent result = new Intent();
        if (getIntent().getExtras() != null) {
            result.putExtras(getIntent().getExtras());
        }
        setResult(RESULT_OK, result);
        settingsReceiver = new SettingsBroadcastReceiver(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The registration is paired with the unregister call in onPause; each resume registers
        // the same receiver instance again.
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsReceiver,
                new IntentFilter(NavigationBroadcastReceiver.INTENT_ACTION));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up pops one nested settings screen if any is on the back stack; with an empty stack
            // it closes the activity.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Listens for changes to the user settings and keeps two flags for callers to poll and reset. A
 * change to the "userid" key raises the user flag; the location flag changes only through its
 * setter. init has to be called to attach the listener to the current user settings.
 */
package com.solrafen.snappii.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class PreferencesListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Created lazily on first getInstance call and kept in this static field.
     */
    private static PreferencesListener instance;
    private boolean isUserChanged = false;
    private boolean isLocationChanged = false;

    public static PreferencesListener getInstance() {
        if (instance == null) {
            instance = new PreferencesListener();
        }
        return instance;
    }

    private PreferencesListener() {
    }

    public void init() {
        Log.d("TAG", "PreferencesListener creation");
        // Unregistering first means calling init again never attaches the same listener twice.
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
        PreferencesDelegate.getUserSettings().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("TAG", "PreferencesListener preference changed " + key);
        // Only "userid" raises a flag; changes to other keys are logged and ignored.
        if ("userid".equals(key)) {
            setUserChanged(true);
        }
    }

    public boolean isLocationChanged() {
        return isLocationChanged;
    }

    public void setLocationChanged(boolean locationChanged) {
        isLocationChanged = locationChanged;
    }

    public boolean isUserChanged() {
        return isUserChanged;
    }

    public void setUserChanged(boolean userChanged) {
        isUserChanged = userChanged;
    }

    /**
     * Clears both flags so that only changes made after this call show up.
     */
    public void reset() {
        isUserChanged = false;
        isLocationChanged = false;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.d("TAG", "PreferencesListener finalize");
        // Detaches from whatever instance getUserSettings returns now, which after resetCache may
        // differ from the one init registered with.
        PreferencesDelegate.getUserSettings().unregisterOnSharedPreferenceChangeListener(this);
    }
}

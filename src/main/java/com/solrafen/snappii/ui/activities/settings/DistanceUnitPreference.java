/*
 * Offers a choice between kilometre and mile units and keeps the choice in the shared preferences
 * delegate and the application, not in the preference's own storage. The stored unit seeds the
 * list on construction. Every new value updates the delegate, the application and the summary.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DistanceUnitPreference extends ListPreference {

    private final static String TAG = DistanceUnitPreference.class.getSimpleName();

    private final PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();
    private final Map<String, String> entries;

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Not persisted by the framework, since setValue and getValue go through the delegate
        // instead.
        this.setPersistent(false);

        this.entries = prepareEntries();
        // Keys and values come from the same map, so the i-th value stays the label for the i-th
        // key even though HashMap iteration order is unspecified.
        setEntryValues(entries.keySet().toArray(new String[this.entries.size()]));
        setEntries(entries.values().toArray(new String[this.entries.size()]));
        setTitle(Utils.getLocalString("settingsDistanceUnitsHeader"));
        setValue(preferencesDelegate.getDistanceUnit());
        updateSummary();
    }

    private Map<String, String> prepareEntries() {
        final Map<String, String> result = new HashMap<String, String>();
        result.put("Kilometers", Utils.getLocalString("settingsKilometers_Meters", "Kilometers/Meters"));
        result.put("Miles", Utils.getLocalString("settingsMiles_Yards", "Miles/Yards"));
        return result;
    }

    @Override
    public void setValue(final String distanceUnit) {
        super.setValue(distanceUnit);
        preferencesDelegate.setDistanceUnit(distanceUnit);
        SnappiiApplication.getInstance().setDistanceUnits(distanceUnit);
        // The summary is the localized label for the unit; for example, "Miles" gives the text
        // looked up for settingsMiles_Yards. A unit that is not in the map gives a null summary.
        setSummary(getEntriesMap().get(distanceUnit));
    }

    @Override
    public String getValue() {
        return preferencesDelegate.getDistanceUnit();
    }

    public Map<String, String> getEntriesMap() {
        return entries;
    }

    public void updateSummary() {
        final String distanceUnit = preferencesDelegate.getDistanceUnit();
        setSummary(getEntriesMap().get(distanceUnit));
    }

}

/*
 * Shows the destination location setting, with a summary describing the stored address or
 * position. The summary is computed once in the constructor and reflects later changes only when
 * updateSummary is called again.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

import java.util.Locale;

public class LocationPreference extends Preference {

    private PreferencesDelegate preferencesDelegate = PreferencesDelegate.getInstance();

    public LocationPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTitle(Utils.getLocalString("destinationLocationViewTitle"));

        updateSummary();
    }

    /**
     * Precedence is a stored address first, then raw coordinates, then a determining message if
     * the current location is in use, and otherwise an unable-to-determine message.
     */
    public void updateSummary() {
        final Address currentAddress = preferencesDelegate.getCurrentAddress();
        final Location currentLocation = preferencesDelegate.getCurrentLocation();
        if (currentAddress != null) {
            setSummary(LocationUtils.addressToString(currentAddress));
        } else if (currentLocation != null) {
            // Locale.US keeps a dot as the decimal separator, so the comma only separates the two
            // values; %f prints six decimals, for example 48.858400,2.294500.
            setSummary(String.format(Locale.US, "%f,%f", currentLocation.getLatitude(), currentLocation.getLongitude()));
        } else if (preferencesDelegate.getUseCurrentLocation()) {
            setSummary(Utils.getLocalString("determiningText"));
        } else {
            setSummary(Utils.getLocalString("unableToDetermineLocationErrorMessage"));
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        return super.onCreateView(parent);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        return super.getView(convertView, parent);
    }

}

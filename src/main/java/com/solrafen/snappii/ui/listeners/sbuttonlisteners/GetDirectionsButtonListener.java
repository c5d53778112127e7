/*
 * Opens a maps URL for directions from the device's last known location to a location field of the
 * current data source item. A location value gives the destination as coordinates; any other value
 * gives it as text. When the start location is unknown, a toast says the location is wrong instead
 * of opening the map.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;

public class GetDirectionsButtonListener implements Executor {
    Context context;
    GetDirectionsButton button;
    SFormValue formValue;

    public GetDirectionsButtonListener(Context context, SFormValue formValue, GetDirectionsButton button) {
        this.context = context;
        this.button = button;
        this.formValue=formValue;
    }

    public void execute() {
        // Up to six fraction digits with the separator forced to '.', so 12.3456789 becomes
        // 12.345679 whatever the device locale. A comma separator would clash with the comma
        // between latitude and longitude.
        DecimalFormat df = new DecimalFormat("###.######");
        DecimalFormatSymbols decimalFormatSymbols = df.getDecimalFormatSymbols();
        decimalFormatSymbols.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(decimalFormatSymbols);

        String saddr;
        Location userLocation = SnappiiApplication.getInstance().getLocation();
        if (userLocation != null) {
            saddr = df.format(userLocation.getLatitude()) + "," + df.format(userLocation.getLongitude());
        } else {
            // An empty start address makes the check below show the toast.
            saddr = "";
        }
        // The field id comes from the button config and is looked up in the form's data source
        // item.
        SValue destination = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), button.getLocationFieldId().getId());
        String daddr;
        if (destination instanceof SLocationValue) {
            SLocationValue coordinates = (SLocationValue) destination;
            daddr = df.format(coordinates.getLatitude()) + "," + df.format(coordinates.getLongitude());
        } else {
            // A text address is percent-encoded for the URL, with each run of whitespace turned into
            // '+', e.g. "10 Main St" becomes "10+Main+St".
            daddr = Uri.encode(destination.getTextValue().replaceAll("\\s+", " "), " ").replace(' ', '+');
        }
        // Both parts must be non-empty; a destination whose text encodes to an empty string also
        // shows the toast.
        if(StringUtils.isNotEmpty(saddr)&&StringUtils.isNotEmpty(daddr)) {
            String url = String.format("http://maps.google.com/maps?saddr=%s&daddr=%s", saddr, daddr);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
            context.startActivity(intent);
        }else {
            Toast.makeText(context, Utils.getLocalString("locationCorrupted","Location corrupted or wrong, please verify"), Toast.LENGTH_LONG).show();

        }
    }
}

/*
 * Holds a picked map location as latitude, longitude and an optional address text, and reuses the
 * inherited image path as a static map picture of that spot. initializeDefault fills that path
 * from the current coordinates and control id, so set the coordinates first. addValueFieldToJSON
 * sends the fields as a nested object, and toString and getTextValue give a short "lat,long" text.
 * equals and hashCode look only at the two coordinates.
 */
package com.solrafen.snappii.values;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.utils.LocationUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class SLocationValue extends SImageValue {

    private static final String TAG = SLocationValue.class.getSimpleName();

    private double latitude;
    private double longitude;
    private String description;

    public SLocationValue() {
    }

    protected final void copyTo(SLocationValue toValue) {
        super.copyTo(toValue);
        toValue.latitude = latitude;
        toValue.longitude = longitude;
        toValue.description = description;
    }

    /**
     * Writes address, longitude and latitude before the config lookup, so a failing lookup
     * (unknown control, or one that is not a LocationInput) is only logged and leaves mapImage out
     * while the rest stays. Coordinates go out as strings, for example "-0.1278".
     */
    @Override
    protected void addValueFieldToJSON(JSONObject valueObject) throws JSONException {
        JSONObject value = new JSONObject();
        valueObject.put("value", value);

        value.put("address", getDescription() != null ? getDescription() : "");
        value.put("longitude", String.valueOf(getLongitude()));
        value.put("latitude", String.valueOf(getLatitude()));
        try {
            LocationInput locationInput = (LocationInput) SnappiiApplication.getConfig().getControlById(getControlId());
            String mapImage = "";
            if (locationInput.isIncludeMapImage() && StringUtils.isNotBlank(getPath())) {
                mapImage = getPath();
            }
            value.put("mapImage", mapImage);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
        }
    }

    public SLocationValue(double latitude, double longitude, String description) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * copyTo carries every field over, and then the control id is replaced with the one given.
     */
    @Override
    public SLocationValue clone(String controlId) {
        SLocationValue sLocationValue = new SLocationValue();
        copyTo(sLocationValue);
        sLocationValue.setControlId(controlId);
        return sLocationValue;
    }

    /**
     * Description, path and control id are ignored, so two values at the same point are equal.
     * Double.compare counts NaN as equal to NaN but 0.0 as unlike -0.0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SLocationValue that = (SLocationValue) o;

        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;

        return true;
    }

    /**
     * Built from the same bit patterns that Double.compare uses, which keeps it consistent with
     * equals.
     */
    @Override
    public int hashCode() {
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public String getTextValue() {
        return toString();
    }

    @Override
    public String toString() {
        String tableText = "";
        // A coordinate of exactly 0 counts as unset, so a point on the equator or the prime
        // meridian gives "".
        if (longitude != 0 && latitude != 0) {
            // Keeps at most six decimals and drops trailing zeros. For example, 51.5074123 and
            // -0.1278 give "51.507412,-0.1278".
            DecimalFormat latLongFormat = new DecimalFormat("###.######");
            DecimalFormatSymbols symbols = latLongFormat.getDecimalFormatSymbols();
            // Forces '.' so the comma between the two numbers stays unambiguous in locales that
            // use a decimal comma.
            symbols.setDecimalSeparator('.');
            latLongFormat.setDecimalFormatSymbols(symbols);
            tableText = latLongFormat.format(latitude) + "," + latLongFormat.format(longitude);
        }
        return tableText;
    }

    /**
     * The coordinates stay 0, so toString of such a value is "".
     */
    public static SLocationValue createEmpty() {
        SLocationValue result = new SLocationValue();
        result.setEmpty(true);
        return result;
    }

    public void initializeDefault() {
        String path = LocationUtils.getMapImageUrl(getLatitude(), getLongitude(), getControlId());
        setPath(path);
    }
}

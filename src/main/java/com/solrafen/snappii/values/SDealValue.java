/*
 * Reads deals from a JSON reply into values that each carry a name, text, image and link, with the
 * notification text also set as the value's text. getDealsFromJson builds every value from the
 * parsed array; copyTo and clone make independent copies that take a new control id.
 */
package com.solrafen.snappii.values;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A deal (in-app notification): its name, text, image and link.
 */
public class SDealValue extends SValue {

    /**
     * Log tag for reply parse failures.
     */
    private static final String TAG = SDealValue.class.getSimpleName();

    private String name;
    private String notificationText;
    private String notificationImage;
    private String notificationURL;

    public SDealValue() {
    }

    protected final void copyTo(SDealValue other) {
        super.copyTo(other);
        other.name = name;
        other.notificationText = notificationText;
        other.notificationImage = notificationImage;
        other.notificationURL = notificationURL;
    }

    /**
     * Reads {"deals":[{"name","notificationText","notificationImage","notificationURL"}, ...]}.
     * A reply that cannot be read gives the deals read so far.
     */
    public static List<SDealValue> getDealsFromJson(String json) {
        // Filled as each deal is read, so a parse error part way still returns the deals before
        // it.
        List<SDealValue> result = new ArrayList<SDealValue>();
        try {
            // A reply with no "deals" array throws here and gives an empty list.
            JSONArray deals = new JSONObject(json).getJSONArray("deals");
            for (int i = 0; i < deals.length(); i++) {
                JSONObject deal = deals.getJSONObject(i);
                SDealValue value = new SDealValue();
                // optString gives "" for a missing key, so none of these four fields is ever null
                // after parsing.
                value.name = deal.optString("name");
                value.notificationText = deal.optString("notificationText");
                value.notificationImage = deal.optString("notificationImage");
                value.notificationURL = deal.optString("notificationURL");
                // The text value carries the notification text, so toString and toJson of the base
                // class give that text.
                value.setTextValue(value.notificationText);
                result.add(value);
            }
        } catch (JSONException e) {
            // Failures are only logged; callers get a list and never an exception.
            Log.e(TAG, e.getMessage(), e);
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public void setNotificationText(String notificationText) {
        this.notificationText = notificationText;
    }

    public String getNotificationImage() {
        return notificationImage;
    }

    public void setNotificationImage(String notificationImage) {
        this.notificationImage = notificationImage;
    }

    public String getNotificationURL() {
        return notificationURL;
    }

    public void setNotificationURL(String notificationURL) {
        this.notificationURL = notificationURL;
    }

    @Override
    public SDealValue clone(String newControlId) {
        // The default constructor sets no control id; the one passed in is applied after copying.
        SDealValue cloned = new SDealValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

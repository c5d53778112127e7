/*
 * Checks that the device has telephony and shows an error dialog if it doesn't. Otherwise it hands
 * the number to the dialer with ACTION_DIAL, which only fills the number in and needs no call
 * permission.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrafen.snappii.utils.Utils;

/**
 * Opens the dialer with the number filled in.
 */
public class CallButtonClick implements Executor {
    private static final String TAG = CallButtonClick.class.getSimpleName();

    private Context context;
    private String phoneNumber;

    public CallButtonClick(Context context, String phoneNumber) {
        this.context = context;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void execute() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device reporting PHONE_TYPE_NONE stops here, before any intent is built.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            new AlertDialog.Builder(context)
                    .setTitle(Utils.getLocalString("alertErrorTitle", "Error"))
                    .setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                    .show();
            return;
        }
        try {
            // A null number becomes an empty one. Characters such as '#' or spaces are
            // percent-encoded, so the tel URI keeps them as part of the number.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber == null ? "" : phoneNumber)));
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Call: error = " + ex.getMessage(), ex);
        }
    }
}

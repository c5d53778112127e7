/*
 * Opens an SMS composer for a given number with an optional prefilled body, after checking that
 * the device reports telephony. Devices with phone type NONE get an error dialog instead.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solrafen.snappii.utils.Utils;

public class SendSMSListener implements Executor {
    private static final String TAG = SendSMSListener.class.getSimpleName();

    private String phoneNumber = "";
    private String messageText = "";
    private Context context;

    public SendSMSListener(Context context, String phoneNumber, String message) {
        this.context = context;
        this.phoneNumber = phoneNumber;
        this.messageText = message;
    }

    @Override
    public void execute() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device with no telephony, so no SMS intent is attempted on it.
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
            alertDialog.setMessage(Utils.getLocalString("unsupportedFeatureMessage", "Your device does not support this feature"));
            // The OK listener has no body, because the dialog closes itself when one of its
            // buttons is clicked.
            alertDialog.setButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            alertDialog.show();
        } else {
            try {
                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The number is appended to "sms:" as given. An empty number produces "sms:",
                // which leaves the recipient for the user to enter.
                smsIntent.setData(Uri.parse("sms:" + phoneNumber));
                if (!messageText.equals("")) {
                    // "sms_body" is the extra that messaging apps read for prefilled text. It is
                    // added only when the message is non-empty.
                    smsIntent.putExtra("sms_body", messageText);
                }
                context.startActivity(Intent.createChooser(smsIntent, "Send sms..."));
            } catch (ActivityNotFoundException ex) {
                // A missing handler is logged only, and the user sees nothing.
                Log.e(TAG, "SMS: error = " + ex.getMessage(), ex);
            }
        }
    }

}

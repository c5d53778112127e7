/*
 * Builds one contacts insert intent from the five values given at construction and starts it. The
 * contacts app then shows a prefilled new-contact screen, which the user still confirms there.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.util.Log;

/**
 * Opens the contacts app's "new contact" screen with the given details filled in.
 */
public class AddToContactListener implements Executor {
    private static final String TAG = AddToContactListener.class.getSimpleName();

    private Context context;
    private String name;
    private String address;
    private String phone;
    private String email;
    private String company;

    public AddToContactListener(Context context, String name, String address, String phone, String email, String company) {
        this.context = context;
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.email = email;
        this.company = company;
    }

    @Override
    public void execute() {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        // The raw-contact MIME type is what lets the contacts app take this insert action.
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(ContactsContract.Intents.Insert.POSTAL, address);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        // Without an app that handles the intent, the click has no visible effect; the error is
        // only logged.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Add to contacts: error = " + ex.getMessage(), ex);
        }
    }
}

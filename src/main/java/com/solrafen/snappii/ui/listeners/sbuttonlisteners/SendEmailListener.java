/*
 * Opens a chooser to send a plain-text email. The recipient and body are filled in only when they
 * are non-empty, and user tags in the body are replaced with the current user's details first.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class SendEmailListener implements Executor {

    private String emailText;
    private String emailAddress;
    private Context context;
    private SnappiiButton button;

    public SendEmailListener(Context context, SnappiiButton button, String emailText, String emailAddress) {
        this.emailText = emailText;
        this.emailAddress = emailAddress;
        this.context = context;
        this.button = button;
    }

    @Override
    public void execute() {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        // equals is called on both strings, so emailAddress and emailText must not be null. An
        // empty string simply leaves that part of the email for the user to fill in.
        if (!emailAddress.equals("")) {
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
                    emailAddress});
        }

        if (!emailText.equals("")) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(emailText, SnappiiApplication.getInstance().getUserInfo()));
        }

        context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

}

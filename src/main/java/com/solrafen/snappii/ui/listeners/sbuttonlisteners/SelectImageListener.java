/*
 * Works in two steps joined through ActivityResultBus. execute registers the button's control id
 * for a request code and starts an image picker for result. When onActivityResult gets a bundle
 * for that control id, it builds an email intent with the chosen image and shows a chooser.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.WaitActivityResult;

import org.apache.commons.lang3.StringUtils;

/**
 * Lets the user pick a photo from the gallery, then opens a mail chooser with the photo attached
 * and the button's address and subject filled in.
 */
public class SelectImageListener implements Executor, WaitActivityResult {
    private static final String TAG = SelectImageListener.class.getSimpleName();

    private Context context;
    private EmailPhotoButton button;

    public SelectImageListener(Context context, EmailPhotoButton button) {
        this.context = context;
        this.button = button;
    }

    @Override
    public void execute() {
        // The context must be an Activity, as the cast below requires.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(new SBundle(button.getControlId()));
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // Bundles for other controls are not claimed and return false.
        if (!button.getControlId().equals(bundle.getControlId())) {
            return false;
        }
        // A cancelled pick or an empty result is still claimed by returning true, but nothing is
        // sent.
        if (bundle.getResultCode() == null || bundle.getResultCode() != Activity.RESULT_OK || bundle.getData() == null
                || bundle.getData().getData() == null) {
            return true;
        }
        Uri image = bundle.getData().getData();
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("image/*");
        // A blank address leaves the recipient out, for the user to fill in.
        if (StringUtils.isNotBlank(button.getEmailAddress())) {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{button.getEmailAddress()});
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, button.getSubject());
        // The picked image's content URI is what goes in as the attachment.
        emailIntent.putExtra(Intent.EXTRA_STREAM, image);
        try {
            context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Log.e(TAG, "Email photo: error = " + ex.getMessage(), ex);
        }
        return true;
    }
}

/*
 * Base for buttons that send text to one given app: subclasses supply its package and display
 * name. If the package is installed, execute starts an ACTION_SEND aimed at it; otherwise it
 * offers the store page. The text comes from the parent's data item when configured, and user tags
 * in it are then replaced from the logged-in user's info.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.PostToSocialButton;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Shares the button's post text through one social app. The text comes from the bound item's
 * field when the button names one, otherwise from the button itself. Without the app installed
 * the user is offered its store page.
 */
public abstract class PostToSocialListener implements Executor {

    private Context context;
    private PostToSocialButton config;
    /**
     * May be null, and then the button's own post text is always used.
     */
    private SFormValue parent;

    public PostToSocialListener(Context context, PostToSocialButton config, SFormValue parent) {
        this.context = context;
        this.config = config;
        this.parent = parent;
    }

    /**
     * Used for the install check, the store link and the send target, so it must be the exact
     * package name.
     */
    protected abstract String getAppPackageName();

    protected abstract String getAppName();

    @Override
    public void execute() {
        if (!isAppInstalled()) {
            new AlertDialog.Builder(context)
                    .setMessage(Utils.getLocalString("installAppMessage", "Please install the " + getAppName() + " app"))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new android.content.DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(android.content.DialogInterface dialog, int which) {
                            try {
                                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getAppPackageName())));
                            } catch (ActivityNotFoundException e) {
                                // If no app can open the store link, the dialog is simply closed.
                                dialog.dismiss();
                            }
                        }
                    })
                    .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                    .show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Limiting the intent to one package sends it straight to that app, without the system
        // chooser.
        intent.setPackage(getAppPackageName());
        intent.putExtra(Intent.EXTRA_TEXT, UserLoginInfo.replaceUserTags(getPostText(), SnappiiApplication.getInstance().getUserInfo()));
        context.startActivity(intent);
    }

    private String getPostText() {
        String text = config.getPostText();
        DatasourceItem item = parent != null ? parent.getDatasourceItem() : null;
        // The field value wins only when the item exists, the field id is not blank and the item
        // holds a value under that id. For example, a blank field id keeps the button's text even
        // when an item is present.
        if (item != null && StringUtils.isNotBlank(config.getTextFieldId())) {
            SValue value = item.getValues().get(config.getTextFieldId());
            if (value != null) {
                text = value.getTextValue();
            }
        }
        // A null text from either source becomes empty, so the extra is never null.
        return text == null ? "" : text;
    }

    private boolean isAppInstalled() {
        try {
            // Flags 0 asks for no extra details; only whether NameNotFoundException is thrown
            // matters.
            context.getPackageManager().getPackageInfo(getAppPackageName(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

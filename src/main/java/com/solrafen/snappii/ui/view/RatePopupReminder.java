/*
 * Rate-app reminder built on PopupReminder. Its texts come from Utils.getLocalString with English
 * fallbacks, its count and flag live under "rate_dialog", and its positive button opens a rating
 * page.
 */
package com.solrafen.snappii.ui.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class RatePopupReminder extends PopupReminder {
    private String customRateUrl = "";

    public RatePopupReminder(Context context) {
        super(context);
    }

    /**
     * A null or empty customRateUrl falls back to the store link built in getPositiveAction.
     */
    public RatePopupReminder(Context context, String customRateUrl) {
        this(context);
        this.customRateUrl = customRateUrl;
    }

    @Override
    protected String getTitle() {
        return Utils.getLocalString("rateDialogTitle", "Rate App");
    }

    @Override
    protected String getMessage() {
        return Utils.getLocalString("rateDialogText", "If you enjoy using our app, would you mind taking a moment to rate it? It won't take more than a minute. Thanks for your support!");
    }

    @Override
    protected String getDialogType() {
        return "rate_dialog";
    }

    @Override
    protected String getPositiveButtonLabel() {
        return Utils.getLocalString("rateDialogRateButtonTitle", "Rate app");
    }

    @Override
    protected String getRemindMeLaterButtonLabel() {
        return Utils.getLocalString("rateDialogRemindMeLaterButtonTitle", "Remind me later");
    }

    @Override
    protected String getNegativeButtonLabel() {
        return Utils.getLocalString("rateDialogNoThanksButtonTitle", "No, thanks");
    }

    @Override
    protected Runnable getPositiveAction() {
        return new Runnable() {
            @Override
            public void run() {
                String packageName = getContext().getApplicationContext().getPackageName();
                String url = StringUtils.isNotEmpty(customRateUrl) ? customRateUrl : ("market://details?id=" + packageName);
                try {
                    // When no app can open the link, the error is only logged, and PopupReminder
                    // still sets the do-not-show flag afterwards.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    Log.e(RatePopupReminder.class.getSimpleName(), "No activity to view rate link", e);
                }
            }
        };
    }
}

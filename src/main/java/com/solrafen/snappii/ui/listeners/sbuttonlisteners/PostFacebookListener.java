/*
 * Ties the social-posting listener to Facebook by overriding both PostToSocialListener hooks with
 * Facebook's Android package name and display name. The constructor passes the context, button
 * config and parent form value through unchanged.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.values.SFormValue;

public class PostFacebookListener extends PostToSocialListener {

    public static final String FACEBOOK_PACKAGE_NAME = "com.facebook.katana";
    public static final String FACEBOOK_APP_NAME = "Facebook";

    public PostFacebookListener(Context context, PostFacebookButton config, SFormValue parent) {
        super(context, config, parent);
    }

    @Override
    protected String getAppPackageName() {
        return FACEBOOK_PACKAGE_NAME;
    }

    @Override
    protected String getAppName() {
        return FACEBOOK_APP_NAME;
    }
}

/*
 * Ties the social-posting listener to Twitter by overriding both PostToSocialListener hooks with
 * Twitter's Android package name and display name. The constructor passes context, config and
 * parent form value through unchanged.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.values.SFormValue;

public class PostTwitterListener extends PostToSocialListener {

    public static final String TWITTER_PACKAGE_NAME = "com.twitter.android";
    public static final String TWITTER_APP_NAME = "Twitter";

    public PostTwitterListener(Context context, PostTwitterButton config, SFormValue parent) {
        super(context, config, parent);
    }

    @Override
    protected String getAppPackageName() {
        return TWITTER_PACKAGE_NAME;
    }

    @Override
    protected String getAppName() {
        return TWITTER_APP_NAME;
    }
}

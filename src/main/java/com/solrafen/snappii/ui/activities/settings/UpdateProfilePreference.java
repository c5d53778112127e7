/*
 * Sets a localized title and enables the entry only when the application's current user is not the
 * EMPTY_USER value. Each constructor calls update, so the state is correct as soon as the
 * preference is created or inflated.
 */
package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.Utils;

/**
 * "Update profile" entry. It is offered only to a logged in user; call update() again after
 * logging in or out.
 */
public class UpdateProfilePreference extends Preference {

    public UpdateProfilePreference(Context context) {
        super(context);
        update();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        update();
    }

    public UpdateProfilePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        update();
    }

    public void update() {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        setTitle(Utils.getLocalString("updateProfileButton", "Update profile"));
        // This is an identity comparison, so a logged out state counts only when it is that exact
        // EMPTY_USER instance.
        setEnabled(currentUserInfo != UserLoginInfo.EMPTY_USER);
    }
}

package com.solrafen.snappii.ui.activities.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;

/**
 * Account info preference.
 * Shows the login state of the current user: a login entry for anonymous users,
 * or the user name with a logout entry for logged in users.
 */
public class UserInfoPreference extends Preference {

    private PreferencesDelegate preferencesDelegate;

    public UserInfoPreference(Context context) {
        super(context);
        initPreference();
    }

    public UserInfoPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPreference();
    }

    public UserInfoPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPreference();
    }

    // default initialization
    private void initPreference() {
        preferencesDelegate = PreferencesDelegate.getInstance();
        // Every constructor ends here, so the title and summary are set as soon as the preference
        // exists. Nothing here watches login changes, so call update() again after logging in or
        // out.
        update();
    }

    public void update() {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();

        // The check is by identity, so only the shared EMPTY_USER instance counts as not logged
        // in. Any other instance, even one with no name, shows the logout entry.
        if(currentUserInfo == UserLoginInfo.EMPTY_USER) { // non-logged in user
            setSummary(Utils.getLocalString("loginNotRegisteredText"));
            setTitle(Utils.getLocalString("loginButton"));
        } else {                                // logged in user
            setSummary(Utils.getLocalString("userNamePlaceholder") + ": " + currentUserInfo.getName());
            setTitle(Utils.getLocalString("logoutButton"));
        }
    }
}

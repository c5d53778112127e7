/*
 * Keeps the signed-in user's profile in the user settings preferences and mirrors it as the
 * application's current user info. loginUser writes the profile and getUserLoginInfo reads it back
 * on later starts, treating a blank email on a non-external user as no session. logout clears both
 * copies. The validation helpers return an empty string when the input passes, and otherwise the
 * localized message for the first rule that fails.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Patterns;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public final class LoginUtils {
    /**
     * Key names in the user settings preferences; loginUser, getUserLoginInfo and logout must all
     * use the same keys.
     */
    public static final String USERNAME = "username";
    public static final String USERID = "userid";
    public static final String USEREMAIL = "useremail";
    public static final String USERTYPE = "usertype";
    public static final String USERPASS = "userpass";
    public static final String USERGUID = "userguid";
    public static final String MEMBERID = "memberid";
    public static final String COMPANY_ID = "companyId";
    public static final String COMPANY = "company";
    public static final String EXTERNAL_SYSTEM_USER = "externalSystemUser";

    private LoginUtils() {
    }

    /**
     * Sets the in-memory user first, then stores the profile asynchronously with apply(). Any
     * stored password entry is removed, and the external-system flag is always written as false.
     */
    public static void loginUser(UserLoginInfo loginInfo, Context context, String password) {
        SnappiiApplication.getInstance().setUserInfo(loginInfo);

        SharedPreferences settings = PreferencesDelegate.getUserSettings();
        settings.getString(USERTYPE, "anonymous");

        SharedPreferences.Editor editor = settings.edit();

        editor.putString(USERNAME, loginInfo.getName()).
                putInt(USERID, loginInfo.getId()).
                putString(USEREMAIL, loginInfo.getEmail()).
                remove(USERPASS).
                putString(MEMBERID, loginInfo.getMemberId()).
                putString(USERGUID, loginInfo.getUserGuid()).
                putString(USERTYPE, loginInfo.getUserType()).
                putString(COMPANY_ID, loginInfo.getCompanyId()).
                putString(COMPANY, loginInfo.getCompany()).
                putBoolean(EXTERNAL_SYSTEM_USER, false).
                apply();
    }

    /**
     * Rebuilds the user from preferences, using "" for missing strings and -1 for a missing id.
     * The result, including null, replaces the application's user info. Because loginUser always
     * stores false for the external flag, a profile saved there with a blank email reads back as
     * null.
     */
    public static UserLoginInfo getUserLoginInfo(Context context) {
        SharedPreferences settings = PreferencesDelegate.getUserSettings();

        UserLoginInfo uinfo = new UserLoginInfo();
        uinfo.setEmail(settings.getString(USEREMAIL, ""));
        uinfo.setId(settings.getInt(USERID, -1));
        uinfo.setName(settings.getString(USERNAME, ""));
        uinfo.setMemberId(settings.getString(MEMBERID, ""));
        uinfo.setUserGuid(settings.getString(USERGUID, ""));
        uinfo.setUserType(settings.getString(USERTYPE, ""));
        uinfo.setCompanyId(settings.getString(COMPANY_ID, ""));
        uinfo.setCompany(settings.getString(COMPANY, ""));
        uinfo.setExternalSystemUser(settings.getBoolean(EXTERNAL_SYSTEM_USER, false));

        if (StringUtils.isBlank(uinfo.getEmail()) && !uinfo.isExternalSystemUser()) {
            uinfo = null;
        }
        SnappiiApplication.getInstance().setUserInfo(uinfo);
        return uinfo;
    }

    /**
     * Does nothing, not even showing a toast, when no user is held in memory. Otherwise it
     * overwrites each key with an empty value (0 for the id), so a later getUserLoginInfo finds a
     * blank email and returns null.
     */
    public static void logout(boolean sessionIsExpired, Context context) {
        if (SnappiiApplication.getInstance().getUserInfo() != null) {
            if (sessionIsExpired) {
                Toast.makeText(context, "Session is expired.", Toast.LENGTH_SHORT).show();
            }

            SnappiiApplication.getInstance().setUserInfo(null);

            SharedPreferences settings = PreferencesDelegate.getUserSettings();
            SharedPreferences.Editor editor = settings.edit();

            editor.putString(USERNAME, "").
                    putInt(USERID, 0).
                    putString(USEREMAIL, "").
                    putString(USERPASS, "").
                    putString(USERTYPE, "").
                    putString(MEMBERID, "").
                    putString(USERGUID, "").
                    putString(COMPANY_ID, "").
                    putString(COMPANY, "").
                    putBoolean(EXTERNAL_SYSTEM_USER, false).
                    apply();

            Toast.makeText(context, "Logout is successful", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sign-up counts as enabled only when the configured registration types include the exact
     * string "general".
     */
    public static boolean isSignUpEnabled() {
        return Arrays.asList(SnappiiApplication.getConfig().getRegistrationTypes()).
                contains("general");
    }

    /**
     * The password mismatch is checked before every other rule, so its message takes priority over
     * email, name and length errors.
     */
    public static String validateUserCredentials(String userEmail, String userName,
                                                 String userPass, String verifiedPass) {
        String validationMessage = "";
        if (!userPass.equals(verifiedPass)) {
            validationMessage = Utils.getLocalString("verifyPasswordMessage",
                    "Your new password is not equal verification password.");
        } else {
            validationMessage = validateUserCredentials(userEmail, userName, userPass);
        }
        return validationMessage;
    }

    /**
     * Rules are checked in order, and only the first failure is reported: valid email, non-blank
     * name, non-blank password, then at least 8 characters after trimming. For example, "  abc  "
     * trims to length 3 and gets the length message, while eight spaces trim to length 0 and get
     * the password-needed message.
     */
    public static String validateUserCredentials(String userEmail, String userName,
                                                 String userPass) {
        String validationMessage = "";
        Boolean hasEmailAddress
                = Patterns.EMAIL_ADDRESS.matcher(userEmail).matches();
        if (!hasEmailAddress) {
            validationMessage = Utils.getLocalString("emailAddressNeededMessage");
        } else if (userName.trim().length() == 0) {
            validationMessage = Utils.getLocalString("userNeededMessage");
        } else if (userPass.trim().length() == 0) {
            validationMessage = Utils.getLocalString("passwordNeededMessage");
        } else if (userPass.trim().length() < 8) {
            validationMessage = Utils.getLocalString("passwordLengthMessage");
        }
        return validationMessage;
    }

    /**
     * True if the password contains any whitespace character at any position, including tabs and
     * newlines, not only spaces.
     */
    public static boolean hasSpaces(String password) {
        final Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(password);
        return matcher.find();

    }
}

/*
 * Holds the request codes, scan type string and settings names shared across the app, plus one
 * helper that makes the user-info settings name specific to the configured app.
 */
package com.solrafen.snappii.common;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;

public class Codes {
    /**
     * Each request code has a distinct value so results returned to an activity can be told apart,
     * and new codes must avoid these values.
     */
    public static final int QRCODE_REQUEST_CODE = 1448;
    public static final int QRCODE_FOR_WEB_REQUEST_CODE = 1449;
    public static final int PHOTO_FOR_WEB_REQUEST_CODE = 1450;
    public static final int DRAW_FOR_WEB_REQUEST_CODE = 1451;
    public static final int LOCATION_FOR_WEB_REQUEST_CODE = 1452;
    public static final int SETTINGS_FOR_WEB_REQUEST_CODE = 1453;

    public static final String QRCODE_TYPE_TEXT = "QR_CODE"; //maybe need to use ZXing package variable for this.

    public static final int PAYPAL_REQUEST_CODE = 1488;
    public static final int PICK_CONTACT = 1490;
    public static final String USER_INFO="userinfo";

    /**
     * With config loaded and app db id 42, the name is "userinfo42". Before config is available
     * the bare "userinfo" is used, so data saved then sits under another name.
     */
    public static String getUserInfoSettingsName() {
        Config config = SnappiiApplication.getConfig();
        return config == null ? USER_INFO : USER_INFO + config.getAppDbId();
    }

    public static final String APP_INFO = "appinfo";
    public static final int LOCATION_SETTINGS_REQUEST_ID = 100;
    public static final int USER_SETTINGS_CODE = 3564;
}

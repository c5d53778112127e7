/*
 * Static helpers used across the app: localized string lookup, device and subscription tag
 * substitution in text templates, currency formatting and parsing, date parsing by field type,
 * phone-or-tablet classification, keyboard and dialog helpers, launching other apps, and clearing
 * server filters in a control tree. Most methods read global state through SnappiiApplication
 * (context, config, localization map, user info), so the application must be initialized before
 * they are called. Currency formatting and parsing both build their formatter through
 * getCurrencyFormat, so the two use the same symbol-free pattern. Every device and subscription
 * substitution goes through the private replaceAll, which can wrap each value in double quotes.
 */
package com.solrafen.snappii.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.ServerFilteredControl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unused")
public class Utils {

    private static final String TAG = Utils.class.getName();

    /**
     * replaceDeviceTags checks for this prefix, ignoring case, and only looks up DeviceInfo when
     * it is present.
     */
    public static final String DEVICE_TAG_BEGIN = "<device";

    public static final String ANDROID_PLATFORM_VALUE = "android";

    /**
     * The (?i) flag makes each tag match in any letter case; the dot is a regex wildcard, so any
     * single character between "device" and the field name also matches.
     */
    public static final String DEVICE_ID_PATTERN = "(?i)<device.id>";
    public static final String DEVICE_PLATFORM_PATTERN = "(?i)<device.platform>";
    public static final String DEVICE_VERSION_PATTERN = "(?i)<device.version>";
    public static final String DEVICE_MODEL_PATTERN = "(?i)<device.model>";
    public static final String DEVICE_LANGUAGE_PATTERN = "(?i)<device.language>";

    /**
     * Holds the same five patterns that replaceDeviceTags substitutes.
     */
    public static final String[] DEVICE_VALUES = {DEVICE_LANGUAGE_PATTERN, DEVICE_MODEL_PATTERN, DEVICE_VERSION_PATTERN, DEVICE_PLATFORM_PATTERN, DEVICE_ID_PATTERN};
    public static final String SUBSCRIPTION_STATUS_PATTERN = "(?i)<currentSubscription.status>";
    /**
     * Codes returned by getDeviceType; isTablet compares against the tablet code.
     */
    public static final int DEVICE_TYPE_PHONE = 3;
    public static final int DEVICE_TYPE_TABLET = 4;
    /**
     * Returned by checkStringForNull in place of a null string.
     */
    public static final String N_A_STRING = "N/A";

    /**
     * Produces a new random UUID string on each call.
     */
    public static String guid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the installed application's label, or the literal "(unknown)" when the package is
     * not found.
     */
    public static String getApplicationName(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai = null;
        try {
            ai = pm.getApplicationInfo(packageName, 0);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return (String)(ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * Any failure while reading package info is logged and yields "1" instead of throwing.
     */
    public static String getBuildVersion(Context context) {
        String versionName;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception exc) {
            Log.e(TAG, "On get build version", exc);
            versionName = "1";
        }
        return versionName;
    }

    public static String getDeviceId() {
        return DeviceInfo.getInstance(SnappiiApplication.getContext()).getDeviceId();
    }

    /**
     * The non-greedy match removes each tag separately; only &quot; is decoded among entities.
     */
    public static String removeTags(String htmlString) {
        return htmlString.replaceAll("\\<.*?\\>", "").replace("&quot;", "\"");
    }

    public static final String ERROR_TAG_LOCALIZE = "ERROR_LOCALIZE";
    /**
     * The three-argument getLocalString replaces every occurrence of this marker, not just the
     * first.
     */
    public static final String LOCALIZATION_REPLACEMENT_PLACEHOLDER = "%@";

    /**
     * Falls back to "--" when the id has no localized text.
     */
    public static String getLocalString(String id) {
        return getLocalString(id, "--");
    }

    /**
     * Returns the default when the localization map is absent, when the id is missing, or when the
     * id maps to null; each fallback logs a warning.
     */
    public static String getLocalString(String id, String defaultValue) {
        String result = null;
        Map<String, String> localizationStrings = SnappiiApplication.getInstance().getLocalizationStrings();
        if (localizationStrings != null) {
            result = localizationStrings.get(id);
        }
        if (result == null) {
            Log.w(TAG, "Local string not found: " + id);
            result = defaultValue;
        }
        return result;
    }

    /**
     * Example: text "Hello %@" with replacement "Ann" gives "Hello Ann". A blank or null result is
     * returned untouched. A null replacement makes String.replace throw NullPointerException when
     * the text is not blank.
     */
    public static String getLocalString(String id, String defaultValue, String placeholderReplacement) {
        String localString = getLocalString(id, defaultValue);
        if (StringUtils.isNotBlank(localString)) {
            localString = localString.replace(LOCALIZATION_REPLACEMENT_PLACEHOLDER, placeholderReplacement);
        }
        return localString;
    }

    /**
     * Reads every public field of R.string by reflection, mapping field name to resource text
     * after escapeUnicodeString. A field that fails to resolve is logged and left out, so the map
     * can have fewer entries than R.string.
     */
    public static HashMap<String, String> getLocalizationMap(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();

        Field[] drawableFields = R.string.class.getFields();
        for (Field f : drawableFields) {
            try {
                map.put(f.getName(), escapeUnicodeString(context.getString(f.getInt(null))));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return map;
    }

    public static String escapeUnicodeString(String text){
        return StringEscapeUtils.unescapeJava(text.replace("\\U", "\\u"));
    }

    /**
     * Delegates to the address stored by PreferencesDelegate.
     */
    public static Address getCurrentAddress() {
        return PreferencesDelegate.getInstance().getCurrentAddress();
    }

    public static boolean isUrl(String content) {
        return (content.toLowerCase().indexOf("http://") == 0 || content.toLowerCase().indexOf("https://") == 0);
    }

    /**
     * True only when the text starts with "tel:" in any case.
     */
    public static boolean isPhoneNumber(String content) {
        return (content.toLowerCase().indexOf("tel:") == 0);
    }

    /**
     * A coupon link must start with the processor URL and contain "request=". The text after the
     * first "request=", cut at the first "&", is URL-decoded and decrypted. The decrypted text
     * must contain "scanCoupon" after its first character. Example:
     * "<processorUrl>?request=abc&x=1" decrypts "abc".
     */
    public static boolean isCoupon(String content) {
        boolean result = false;
        if (content.indexOf(SnappiiApplication.getInstance().getProcessorUrl()) == 0) {
            if (content.indexOf("request=") > 0) {
                String[] splits = content.split("request=");
                if (splits.length > 1) {
                    String paramStr = splits[1];
                    if (paramStr.indexOf("&") > 0) {
                        paramStr = splits[1].split("&")[0];
                    }
                    // URLDecoder.decode(String) uses the platform default charset.
                    String decryptString = Encryptor.decryptToString(URLDecoder.decode(paramStr));
                    if ((decryptString != null) && (decryptString.length() != 0)
                            && (decryptString.indexOf("scanCoupon") > 0)) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The dialog can be dismissed with back, and its single localized OK button cancels it.
     */
    public static void showAlertMessage(String message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message).setCancelable(true).setPositiveButton(getLocalString("okButton"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public static boolean isEmailCorrect(String email) {
        Pattern p = Pattern.compile(".+@.+\\.[a-z]+");
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * False when there is no active network, and also when a network exists but is not both
     * connected and available.
     */
    public static boolean isConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) SnappiiApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = conMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
    }

    /**
     * In a US locale, 1234.5 formats as "1,234.50": grouping and fraction digits come from the
     * locale currency pattern, with no symbol.
     */
    public static String getCurrencyFromBigDecimal(BigDecimal bigDecimal) {
        DecimalFormat formatter = getCurrencyFormat();
        return formatter.format(bigDecimal);
    }

    /**
     * A new formatter is built on each call. The currency symbol is blanked, then the currency
     * sign and non-breaking space are stripped from the pattern, so for example "¤#,##0.00"
     * becomes "#,##0.00". Parsing is switched to BigDecimal because getBigDecimalFromCurrency
     * casts the parse result to BigDecimal.
     */
    private static DecimalFormat getCurrencyFormat() {
        DecimalFormat formatter = (DecimalFormat) NumberFormat
                .getCurrencyInstance();
        DecimalFormatSymbols formatSymbols = formatter
                .getDecimalFormatSymbols();
        formatSymbols.setCurrencySymbol("");
        formatter.setDecimalFormatSymbols(formatSymbols);
        String pattern = formatter.toPattern().replace("\u00a0", "")
                .replace("\u00a4", "").trim();
        formatter.applyPattern(pattern);
        formatter.setParseBigDecimal(true);
        return formatter;
    }

    /**
     * Example: "1,234.50" gives "1234.50". Text that cannot be parsed from its start is logged and
     * yields "".
     */
    public static String getBigDecimalFromCurrency(String currencyText) {
        DecimalFormat formatter = getCurrencyFormat();
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = (BigDecimal) formatter.parse(currencyText);
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }
        return (bigDecimal == null) ? "" : bigDecimal.toString();
    }

    /**
     * The amount is rounded to two places, half up, before formatting: "2.345" becomes 2.35 and
     * then "2.35". Null or non-numeric input is caught and yields "".
     */
    public static String convertBigDecimalToCurrency(String amount) {
        BigDecimal bigDecimal = null;
        try {
            bigDecimal = new BigDecimal(amount).setScale(2,
                    BigDecimal.ROUND_HALF_UP);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return (bigDecimal == null) ? "" : getCurrencyFromBigDecimal(bigDecimal);
    }

    /**
     * The constructor pattern is always replaced: "datetime" and "date" select their formats, and
     * any other type uses the time format. Blank input or a parse failure returns null.
     * dataFieldType must be non-null when date is not blank.
     */
    public static Date parseFormulaResult(String date, String dataFieldType) {
        Date value = null;
        if (StringUtils.isNotBlank(date)) {
            SimpleDateFormat sdf = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            try {
                if (dataFieldType.equals("datetime")) {
                    sdf.applyPattern(DateTimeUtils.getDateTimeFormat());
                } else if (dataFieldType.equals("date")) {
                    sdf.applyPattern(DateTimeUtils.getDateFormat());
                } else {
                    sdf.applyPattern(DateTimeUtils.getTimeFormat());
                }
                value = sdf.parse(date);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            Log.w(TAG, "Empty string date to parsing");
        }
        return value;
    }

    public static String replaceDeviceTags(String rawString) {

        return replaceDeviceTags(rawString, false);
    }

    /**
     * The literal, case-sensitive "TIMESTAMP" is replaced first with the current time in the
     * default locale's date-time style. Device values are filled only when "<device" appears.
     * Example: with quoting on and model X1, "<Device.Model>" becomes "\"X1\"".
     */
    public static String replaceDeviceTags(String rawString, boolean placeIntoQuotes) {

        String result = rawString.replace("TIMESTAMP", SimpleDateFormat.getDateTimeInstance().format(new Date()));

        if (StringUtils.containsIgnoreCase(result, DEVICE_TAG_BEGIN)) {

            DeviceInfo deviceInfo = DeviceInfo.getInstance(SnappiiApplication.getContext());
            result = replaceAll(result, DEVICE_VERSION_PATTERN, deviceInfo.getDeviceAndroidVersion(), placeIntoQuotes);
            result = replaceAll(result, DEVICE_MODEL_PATTERN, deviceInfo.getDeviceModel(), placeIntoQuotes);
            result = replaceAll(result, DEVICE_LANGUAGE_PATTERN, deviceInfo.getDeviceLanguage(), placeIntoQuotes);
            result = replaceAll(result, DEVICE_ID_PATTERN, deviceInfo.getDeviceId(), placeIntoQuotes);
            result = replaceAll(result, DEVICE_PLATFORM_PATTERN, ANDROID_PLATFORM_VALUE, placeIntoQuotes);
        }

        return result;
    }

    public static String replaceSubscriptionTags(String rawString) {
        return replaceSubscriptionTags(rawString, false);
    }

    /**
     * Every case-insensitive match of the status tag gets PurchaseHelper's status string, quoted
     * when placeInQuotes is true.
     */
    public static String replaceSubscriptionTags(String rawString, boolean placeInQuotes) {
        return replaceAll(rawString, SUBSCRIPTION_STATUS_PATTERN, PurchaseHelper.getSubscriptionStatusString(), placeInQuotes);
    }

    /**
     * Builds an object literal with unquoted keys. An empty UserLoginInfo is used when no one is
     * logged in. Only name and email are JSON-escaped. Decimal commas in the coordinates become
     * dots so the pair stays "lat,lon"; for example "50,45" and "30,52" give "50.45,30.52".
     */
    public static String getUserInfoInJSON() {
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo == null) {
            userInfo = new UserLoginInfo();
        }
        String value = "{";

        // First - user_id
        value += String.format("userId:\"%s\",", userInfo.getId());
        // Second - user_name
        value += String.format("userName:\"%s\",", StringEscapeUtils.escapeJson(userInfo.getName()));
        // Third - email_address
        value += String.format("emailAddress:\"%s\",", StringEscapeUtils.escapeJson(userInfo.getEmail()));
        // Fourth - location
        value += String.format("location:\"%s\",", String.format("%s,%s", userInfo.getLatitude().replace(",", "."), userInfo.getLongitude().replace(",", ".")));
        // Fifth - userType
        value += String.format("userType:\"%s\",", userInfo.getUserType());
        // Sixth - memberId
        value += String.format("memberId:\"%s\"}", userInfo.getMemberId());
        return value;
    }

    /**
     * Existence is decided only by whether the lookup throws NameNotFoundException.
     */
    public static boolean isPackageExists(String targetPackage) {
        PackageManager pm = SnappiiApplication.getContext().getPackageManager();
        boolean exists;
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            exists = true;
        } catch (PackageManager.NameNotFoundException e) {
            exists = false;
        }
        return exists;
    }

    /**
     * Has source retention only, so it does not exist at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DeviceType {}

    public static final double TABLET_MINIMAL_SCREEN_DIAGONAL = 6.5;

    /**
     * Diagonal in inches from pixel size divided by physical dpi on each axis. Example: 1080x1920
     * at 420 dpi gives about 2.57 by 4.57 inches and a diagonal of 5.25, so phone. 1600x2560 at
     * 320 dpi gives 5 by 8 inches and a diagonal of 9.43, so tablet.
     */
    public static int getDeviceType() {

        DisplayMetrics dm = SnappiiApplication.getContext().getResources().getDisplayMetrics();
        int widthPixels = dm.widthPixels;
        int heightPixels = dm.heightPixels;
        float widthDpi = dm.xdpi;
        float heightDpi = dm.ydpi;
        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;
        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        if (diagonalInches >= TABLET_MINIMAL_SCREEN_DIAGONAL) {
            return DEVICE_TYPE_TABLET;
        } else {
            return DEVICE_TYPE_PHONE;
        }
    }

    public static boolean isTablet() {
        return getDeviceType() == DEVICE_TYPE_TABLET;
    }

    /**
     * PNG is lossless, so the quality value 90 is ignored. An existing file with the same name is
     * overwritten, and the stream is closed even when compress or flush throws.
     */
    public static File saveBitmapToFile(String dirPath, String name, Bitmap bitmap) throws IOException {

        File file = new File(dirPath, name);
        FileOutputStream fOut = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fOut);
            fOut.flush();
        } finally {
            fOut.close();
        }
        return file;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel for positive values: 10 dp at
     * density 2.625 gives 26.25, which rounds to 26.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int)(dp * scale + 0.5f);
    }

    /**
     * Only null becomes "N/A"; an empty string is returned unchanged.
     */
    public static String checkStringForNull(String s) {
        return StringUtils.defaultString(s, N_A_STRING);
    }

    /**
     * The keyboard is hidden through the view's window token, then focus is cleared so it is not
     * reopened for that view.
     */
    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    /**
     * Focus is requested first so the view is the input target when the keyboard is asked for.
     */
    public static void showKeyboard(View view) {

        view.requestFocus();

        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    public static Uri resIdToUri(int resId) {
        return Uri.parse("drawable://"+resId);
    }

    /**
     * Returns false only when Gson throws JsonSyntaxException; other exceptions from the parser
     * propagate.
     */
    public static boolean maybeJson(String text) {
        try {
            new JsonParser().parse(text);
        } catch (JsonSyntaxException jse) {
            return false;
        }
        return true;
    }

    /**
     * Hands out consecutive ints starting at the seed: new Sequence(5) returns 5, then 6, then 7.
     */
    public static class Sequence {
        private int current;

        public Sequence(int seed) {
            current = seed;
        }

        public int next() {
            return current++;
        }
    }

    /**
     * Does nothing when no config is loaded; otherwise it starts the recursive reset from the
     * control with this id.
     */
    public static void resetAllInnerServerFilters(String controlId) {
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            SnappiiButton control = config.getControlById(controlId);
            resetAllInnerServerFilters(control);
        }
    }

    /**
     * Depth-first walk over child controls. Each non-null child that is a ServerFilteredControl
     * has its filter values cleared. Form controls are also descended into page by page, and every
     * child's own children are visited too.
     */
    private static void resetAllInnerServerFilters(SnappiiButton control) {
        List<SnappiiButton> controls = control.getControls();
        if (controls != null && !controls.isEmpty()) {
            for (SnappiiButton innerControl : controls) {
                if (innerControl != null) {
                    if (innerControl instanceof ServerFilteredControl) {
                        ((ServerFilteredControl)innerControl).clearFilterValues();
                    }
                    if (innerControl instanceof UniversalFormControl) {
                        for (List<SnappiiButton> pageControls : innerControl.getPages()) {
                            for (SnappiiButton pageControl : pageControls) {
                                resetAllInnerServerFilters(pageControl);
                            }
                        }
                    }
                    resetAllInnerServerFilters(innerControl);
                }
            }
        }
    }

    /**
     * The value is passed to String.replaceAll as a regex replacement string, so a "$" or
     * backslash in it has special meaning.
     */
    private static String replaceAll(String source, String target, String replacement, boolean quoted) {
        return quoted ? source.replaceAll(target, "\"" + replacement + "\"") : source.replaceAll(target, replacement);
    }

    /**
     * Starts the app when it is installed and enabled. If it is installed but disabled, a toast is
     * shown and its settings page opens. If it is missing, a toast is shown and a store page
     * opens. The settings and store screens open only when some activity can handle them.
     */
    public static void runExternalApp(Context context, String appName, Intent startAppIntent) {

        String packageName = startAppIntent.getPackage();
        final PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);

            boolean isAppEnabled = ai.enabled;
            if (isAppEnabled) {
                context.startActivity(startAppIntent);
            } else {
                Toast.makeText(context, "You must enable \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
                Uri applicationPackageUri = Uri.parse("package:" + packageName);

                Intent appInfoIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", applicationPackageUri);
                if (appInfoIntent.resolveActivity(pm) != null) {
                    context.startActivity(appInfoIntent);
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            Toast.makeText(context, "You must install \"" + appName + "\" app.", Toast.LENGTH_SHORT).show();
            Uri marketUri = Uri.parse("market://details?id=" + packageName);
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
            if (marketIntent.resolveActivity(pm) != null) {
                context.startActivity(marketIntent);
            }
        }
    }

    /**
     * Treats the location as empty when it is null or when either coordinate is exactly 0.0; for
     * example latitude 0 with longitude 30 counts as empty.
     */
    public static boolean isLocationEmpty(Location location) {
        return location == null || Double.compare(location.getLongitude(), 0.0D) == 0 || Double.compare(location.getLatitude(), 0.0D) == 0;
    }
}

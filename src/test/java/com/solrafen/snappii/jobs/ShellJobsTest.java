/*
 * Tests for the app shell: definition updates, the options menu, settings, texts and fonts, tab
 * visibility and launch popups. Before each test the static app config and the preferences cache
 * are cleared, so each launch reads its state afresh. definition reads the bundled control.json,
 * tests edit the copy, and serve writes it to a new file and points the server's app 1 at it.
 * preview then logs in on the preview screen and opens that app. Results are read from screen
 * text, recorded outside intents, toasts, preferences and static caches.
 */
package com.solrafen.snappii.jobs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.preview.SnappiiNativeActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.acra.ACRA;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import stubserver.StubData;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3 to 7: definition update, app menu, settings, localisation and fonts, tabs and popups. */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Before
    public void start() throws Exception {
        // Config and preference caches are static, so without this a value from an earlier test
        // would leak into the next launch.
        SnappiiApplication.setConfig(null);
        PreferencesDelegate.resetCache();
    }

    static JsonObject definition() throws Exception {
        // The path is relative to the working directory, which must be the module root.
        return new JsonParser().parse(new String(Files.readAllBytes(Paths.get("src/main/definition/control.json")), "UTF-8")).getAsJsonObject();
    }

    static JsonObject tab(JsonObject definition, int index) {
        return definition.getAsJsonArray("tabs").get(index).getAsJsonObject();
    }

    /** Makes the server hand out the given definition for app 1 (read relative to its data folder). */
    static void serve(StubServer server, JsonObject definition) throws Exception {
        // The nanoTime suffix gives every call its own file, so definitions served earlier in the
        // run are left as they were.
        File file = new File("target/j9-definition-" + System.nanoTime() + ".json");
        FileOutputStream out = new FileOutputStream(file);
        out.write(definition.toString().getBytes("UTF-8"));
        out.close();
        server.getData().apps.get(0).getAsJsonObject().addProperty("definition", "../../../" + file.getPath());
    }

    private void menu(int id) {
        // Clicks the item on the current activity through its shadow and settles, so the resulting
        // screen is current when this returns.
        shadowOf(app.current()).clickMenuItem(id);
        app.settle();
    }

    /** Waits for an intent to another app sent from a background thread (the crash reporter's). */
    private Intent awaitOutside(String action) throws InterruptedException {
        // Checks only the last recorded outside intent, up to 50 times at 100 ms, about 5 s in
        // all.
        for (int i = 0; i < 50; i++) {
            app.settle();
            Intent last = app.outside.isEmpty() ? null : app.outside.get(app.outside.size() - 1);
            if (last != null && action.equals(last.getAction())) {
                return last;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + action + " intent");
    }

    private void assertShows(String text) {
        String screen = app.screenText();
        assertTrue(text + " not in:\n" + screen, screen.contains(text));
    }

    @Test
    public void newerDefinitionIsOfferedDownloadedStoredAndShownAfterRestart() throws Exception {
        JsonObject newer = definition();
        // Version "2" is newer than the bundled definition, which is what triggers the update
        // prompt.
        newer.addProperty("appVersion", "2");
        tab(newer, 0).addProperty("tabName", "Inspections");
        serve(app.server(), newer);
        app.launch(false);
        assertShows("An updated version of this app is available. Load now?");
        app.tap("Yes");
        assertShows("Inspections");
        // The accepted version is stored as the integer 2 in the appconfig preferences.
        assertEquals(2, PreferencesDelegate.getSharedPreferences("appconfig").getInt(TabBottomAppActivity.CONFIG_VERSION_SETTINGS_KEY, -1));
        // The second launch shows the stored definition straight away; "No, thanks" only dismisses
        // the prompt shown then.
        app.launch(false);
        app.tap("No, thanks");
        assertShows("Inspections");
    }

    @Test
    public void forcedUpdateIsAppliedWithoutPrompt() throws Exception {
        JsonObject newer = definition();
        newer.addProperty("appVersion", "2");
        // With forceUpdate "1" the newer definition is applied without the "Load now?" question.
        newer.addProperty("forceUpdate", "1");
        tab(newer, 0).addProperty("tabName", "Inspections");
        serve(app.server(), newer);
        app.launch(false);
        assertFalse(app.screenText().contains("Load now?"));
        assertShows("Inspections");
    }

    @Test
    public void serverErrorsTwoAndFourteenShowTheirMessages() {
        JsonObject app1 = app.server().getData().apps.get(0).getAsJsonObject();
        // A minimum version of 99 is above the installed one, which brings up the update message;
        // OK then opens the app's store page.
        app1.addProperty("minITunesVersion", "99");
        app.launch(false);
        assertShows("A new version of the application is available. Please update it.");
        app.tap("OK");
        assertEquals("market://details?id=com.solrafen.snappii", app.outside.get(app.outside.size() - 1).getDataString());
        app1.addProperty("minITunesVersion", "1.0");
        // After the version is lowered back, a disabled status alone leads to the unavailable
        // message.
        app1.addProperty("status", "disabled");
        app.launch(false);
        assertShows("The application is not available");
    }

    @Test
    public void appMenuRefreshesClearsCacheSharesScreenshotAndReportsBugs() throws Exception {
        // The crash reporter is set up once a process; under Robolectric each test has a new application.
        Field reporterApp = ACRA.class.getDeclaredField("mApplication");
        // Clearing the static application field lets init run again for this test's new
        // application.
        reporterApp.setAccessible(true);
        reporterApp.set(null, null);
        ACRA.init(RuntimeEnvironment.getApplication());
        TabBottomAppActivity first = (TabBottomAppActivity) app.launch(false);
        menu(R.id.refresh);
        // Refresh must replace the activity with a new instance.
        assertNotSame(first, app.current());
        assertShows("Forms");
        File cached = new File(SnappiiApplication.getInstance().getFileManager().getCacheDir(), "old.tmp");
        // A file placed in the cache directory must be gone after clearing.
        assertTrue(cached.createNewFile());
        menu(R.id.menu_clear_cache);
        assertFalse(cached.exists());
        assertEquals("Cache was cleared", ShadowToast.getTextOfLatestToast());
        menu(R.id.menu_screenshot);
        Intent chooser = app.outside.get(app.outside.size() - 1);
        // The screenshot is shared through a chooser; the wrapped share intent carries a non-empty
        // PNG file.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());
        assertTrue(new File(((android.net.Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
        menu(R.id.bug_report);
        // The crash reporter sends its email intent from a background thread, so this waits for
        // it.
        Intent report = awaitOutside(Intent.ACTION_SEND);
        assertEquals("errors@example.com", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        menu(R.id.menu_settings);
        assertTrue(app.current() instanceof SettingsActivity);
    }

    @Test
    public void previewMenuGoesBackToTheAppList() {
        app.launch(true);
        // Logs in on the preview screen and opens the app named Demo before using the back-to-list
        // item.
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login").tap("Demo");
        menu(R.id.menu_back_applist);
        assertTrue(app.current() instanceof SnappiiNativeActivity);
        assertShows("Field Notes");
    }

    /** The device's geocoder (a map service): answers every query with the given addresses. */
    @Implements(Geocoder.class)
    public static class GeocoderOnHost {
        /**
         * One static list serves every geocoder instance; tests assign it before the query that
         * reads it.
         */
        static List<Address> found = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available so that code checking for one goes on to use it.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }

        @Implementation
        protected void getFromLocationName(String name, int max, double a, double b, double c, double d, Geocoder.GeocodeListener listener) {
            // The asynchronous name search answers immediately, on the calling thread.
            listener.onGeocode(found);
        }
    }

    static Address address(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Test
    @Config(qualifiers = "h1200dp", shadows = GeocoderOnHost.class)
    public void settingsStoreDistanceUnitLocationAndClearUnfinished() throws Exception {
        app.launch(false);
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(app.current());
        // An empty submit task counts as unfinished, giving the clear action a record to remove.
        helper.add(new FormSubmitTaskRecord());
        CookieManager.getInstance().setCookie(app.server().getBaseUrl(), "session=1");
        menu(R.id.menu_settings);
        app.tapRow("Clear cookies");
        assertFalse(CookieManager.getInstance().hasCookies());
        app.tapRow("Distance units");
        app.tapRow("Miles/Yards");
        // The choice must reach both the stored preference and the application's copy.
        assertEquals("Miles", PreferencesDelegate.getInstance().getDistanceUnit());
        assertEquals("Miles", SnappiiApplication.getInstance().getDistanceUnits());
        app.tapRow("Clear unfinished submissions");
        assertEquals(0, helper.getUnfinished().size());

        // The address to return must be set before the Location row asks the geocoder.
        GeocoderOnHost.found = Collections.singletonList(address("Springfield", 39.8, -89.6));
        app.tapRow("Location");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.8);
        fix.setLongitude(-89.6);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // An accurate, current GPS fix at the found coordinates lets the screen resolve and show
        // Springfield.
        shadowOf((LocationManager) app.current().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        app.settle();
        assertShows("Springfield");
        assertEquals("Springfield", PreferencesDelegate.getInstance().getCurrentAddress().getAddressLine(0));
        GeocoderOnHost.found = Collections.singletonList(address("Champaign", 40.1, -88.2));
        app.tap("Add location");
        EditText search = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.editText);
        search.setText("Champaign");
        // The search runs on the IME search action, not on each keystroke.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.settle();
        app.tapRow("Champaign");
        app.tap("Save");
        // Saving a chosen address turns off use of the current location and makes that address's
        // coordinates the active location.
        assertFalse(PreferencesDelegate.getInstance().getUseCurrentLocation());
        assertEquals("Champaign", PreferencesDelegate.getInstance().getAddresses().get(0).getAddressLine(0));
        assertEquals(40.1, PreferencesDelegate.getInstance().getCurrentLocation().getLatitude(), 1e-9);
        assertEquals(40.1, SnappiiApplication.getInstance().getLocation().getLatitude(), 1e-9);
    }

    /** Previews app 1 as the builder user, with the given definition on the app.server(). */
    private void preview(JsonObject definition) throws Exception {
        // The definition is served before launch, so the preview loads it on login.
        serve(app.server(), definition);
        app.launch(true);
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login").tap("Demo");
    }

    @Test
    public void textsComeFromResourcesOrServerStringsAndFontsFromAssetsOrFontsUrl() throws Exception {
        app.launch(false);
        assertEquals("Not registered yet?", Utils.getLocalString("loginNotRegisteredText"));
        assertEquals("User name", Utils.getLocalString("userNamePlaceholder"));
        assertTrue(SnappiiApplication.getInstance().getFontsMap().containsKey("Tahoma"));
        // The default font comes from the bundled assets folder.
        assertEquals("fonts/tahoma.ttf", StylingUtils.localFonts.get("Tahoma"));

        // Clearing both font caches means the later font lookups can only be satisfied from the
        // fonts URL.
        StylingUtils.localFonts.clear();
        SnappiiApplication.getInstance().getFontsMap().clear();
        // The server's strings override the resource placeholder, which turns up later as "Member:
        // Demo User".
        app.server().getData().apps.get(0).getAsJsonObject().getAsJsonObject("strings").addProperty("userNamePlaceholder", "Member");
        // The server's file folder is a private field, read here so a bundled font can be copied
        // in as Georgia.ttf.
        Field files = StubData.class.getDeclaredField("filesDir");
        files.setAccessible(true);
        Files.copy(Paths.get("src/main/assets/fonts/verdana.ttf"), new File((File) files.get(app.server().getData()), "Georgia.ttf").toPath());
        JsonObject definition = definition();
        definition.addProperty("fontsUrl", app.server().getBaseUrl() + "/files/");
        tab(definition, 0).addProperty("customFont", "Georgia");
        preview(definition);
        menu(R.id.menu_settings);
        assertShows("Member: Demo User");
        String url = app.server().getBaseUrl() + "/files/Georgia.ttf";
        // A net font maps to fontsUrl plus its name and .ttf, and the file must have been
        // downloaded into the file cache.
        assertEquals(url, StylingUtils.netFonts.get("Georgia"));
        assertTrue(SnappiiApplication.getInstance().getFileManager().getFile(url, "ttf").length() > 0);
        assertTrue(SnappiiApplication.getInstance().getFontsMap().containsKey("Georgia"));
    }

    @Test
    public void tabsFollowUserTypeAndViewingFormulaWithMoreTabPastFive() throws Exception {
        JsonObject definition = definition();
        // Tab 1 is allowed only for logged-in users, tab 2 is shown only when "1 > 2" holds, which
        // it never does, and tab 26 is no longer a default form.
        tab(definition, 1).add("allowedUserTypes", new JsonParser().parse("[\"loggedInUser\"]"));
        tab(definition, 2).addProperty("permissionOption", "formula");
        tab(definition, 2).addProperty("formulaType", "show");
        tab(definition, 2).addProperty("viewingFormula", "1 > 2");
        tab(definition, 26).addProperty("isDefaultForm", 0);
        preview(definition);
        String bar = app.screenText();
        // Before login, Contacts and the formula tab are missing and five entries fill the bar
        // with More last.
        assertTrue(bar, bar.contains("Forms\nPlaces map\nLaunchers\nCharts\nMore"));
        menu(R.id.menu_login);
        Dialog login = ((DialogFragment) app.current().getFragmentManager().findFragmentByTag("user_info_fragment")).getDialog();
        ((TextView) login.findViewById(R.id.txt_login_email)).setText("demo@example.com");
        ((TextView) login.findViewById(R.id.txt_login_password)).setText("demo1234");
        login.findViewById(R.id.btn_login).performClick();
        app.settle();
        bar = app.screenText();
        // After login Contacts joins the bar and pushes Charts into the More list.
        assertTrue(bar, bar.contains("Forms\nContacts\nPlaces map\nLaunchers\nMore"));
        app.tap("More");
        assertShows("Charts");
    }

    @Test
    public void signUpAndRatePopupsShowOnTheirLaunchCounts() {
        // The preference file name is used exactly as the app spells it; the preset counts make
        // the first launch show sign-up and the next show the rate popup.
        PreferencesDelegate.getSharedPreferences("sing_up_dialog").edit().putInt("launch_count", 2).commit();
        PreferencesDelegate.getSharedPreferences("rate_dialog").edit().putInt("launch_count", 3).commit();
        app.launch(false);
        assertShows("Sign Up");
        app.tap("No, thanks");
        app.launch(false);
        assertShows("Rate App");
        app.tap("Rate app");
        assertEquals("market://details?id=com.solrafen.snappii", app.outside.get(app.outside.size() - 1).getDataString());
    }
}

/*
 * Robolectric tests that drive the app's background work end to end: location tracking, reminders
 * held in AlarmManager, push messages, batched click reporting, photo upload with a submitted
 * form, and billing state. Each test launches the app through the AppRunner rule and triggers
 * system events through Robolectric shadows. It then calls runServices to execute whatever
 * services the app started. Results are checked on screen, in the data the local server recorded,
 * or in a DynamoDB table read over HTTP by scan. The services map keeps one created controller per
 * plain service class for the whole test, so repeated starts reach the same instance.
 */
package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.database.orm.AlarmHelper;
import com.solrafen.snappii.database.orm.AlarmRecord;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.ui.activities.AddAlarmActivity;
import com.solrafen.snappii.ui.activities.AlarmActivity;
import com.solrafen.snappii.ui.activities.NotificationViewActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.fragments.FormFragment;
import com.solrafen.snappii.ui.fragments.SMapFragment;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SubscriptionButtonClick;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    /**
     * The rule supplies the launched app and the local server that the tests and helpers below
     * share: taps, screen text, settle, intents sent to other apps, and the recorded server data.
     */
    @Rule
    public final AppRunner app = new AppRunner();
    /**
     * One created ServiceController per non-IntentService class, filled lazily by runServices and
     * kept for the life of this test instance, so later start commands go to the already created
     * service.
     */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<Class<?>, ServiceController<?>>();

    @Test
    public void trackingButtonRecordsATrackUntilStoppedFromItsNotification() throws Exception {
        openLaunchers();
        LocationManager locations = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        // Marks GPS as enabled in the shadow so that the two fixes simulated below come from an
        // enabled provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        app.tap("Start tracking");
        // Polls until the waiting text leaves the screen; there is no upper bound, so the test
        // hangs if it never clears.
        while (app.screenText().contains("Wait please")) {
            app.settle();
        }
        app.tap("No");
        // The tap only queues a service start; running it here is what switches the button label
        // to "Stop tracking".
        runServices();
        assertTrue(app.screenText(), app.screenText().contains("Stop tracking"));
        // Two fixes 20 seconds apart, at 52.52/13.40 and then 52.53/13.41; the timestamps come
        // from location(..., second).
        shadowOf(locations).simulateLocation(location(52.52, 13.40, 0));
        shadowOf(locations).simulateLocation(location(52.53, 13.41, 20));
        app.settle();

        // The first posted notification is the tracking one, and sending its content intent is
        // what ends the session, so the services run again afterwards.
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        notification.contentIntent.send();
        app.settle();
        runServices();
        // Three rows are expected: one session row without a latitude plus one row for each of the
        // two fixes.
        JsonArray rows = scan("snappii_geotracking", 3);
        String session = null;
        // The single row that lacks "latitude" is the session row; its sessionId is kept, and its
        // "active" attribute must read "False" after stopping.
        for (int i = 0; i < rows.size(); i++) {
            if (!rows.get(i).getAsJsonObject().has("latitude")) {
                session = str(rows.get(i), "sessionId");
                assertTrue(rows.toString(), rows.get(i).getAsJsonObject().has("active") && "False".equals(str(rows.get(i), "active")));
            }
        }
        // Every row, both points included, must carry the session row's id.
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(session, str(rows.get(i), "sessionId"));
        }
        // Coordinates are stored as strings, so 13.40 appears as "13.4" in the serialised rows.
        assertTrue(rows.toString(), rows.toString().contains("\"52.53\"") && rows.toString().contains("\"13.4\""));

        app.tap("Geotracking map");
        // Finds the map fragment by its tag, waits for its map, and collects the drawn polylines;
        // the first polyline must hold exactly the two fixes, in order.
        List<PolylineOptions> track = AppRunner.drawn(app.mapReady((SMapFragment) app.current().getFragmentManager().findFragmentByTag("l-track-map")), PolylineOptions.class);
        assertEquals(Arrays.asList(new LatLng(52.52, 13.40), new LatLng(52.53, 13.41)), track.get(0).getPoints());
    }

    @Test
    public void reminderIsScheduledRescheduledAfterBootSnoozedAndStopped() throws Exception {
        openLaunchers();
        app.tap("Reminders");
        Activity tab = app.current();
        // The add-reminder screen is reached only through the form's custom options-menu item, not
        // through a visible button.
        clickCustomMenuItem(tab);
        Activity add = app.current();
        assertTrue(add instanceof AddAlarmActivity);
        // Each input sits right after its label in the same parent, which is what fieldAfter
        // relies on.
        fieldAfter(add, "Name").setText("Call Anna");
        fieldAfter(add, "Text").setText("About the trip");
        app.tap("Save");
        // Saving must return to the same tab instance, not a new one, with the new name listed.
        assertTrue(app.screenText(), app.current() == tab && app.screenText().contains("Call Anna"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
        // A reboot drops what AlarmManager held; BOOT_COMPLETED schedules the stored reminder again.
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getNextScheduledAlarm();
        assertEquals(0, alarms.getScheduledAlarms().size());
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver must restore the same trigger time, not compute a new one.
        assertEquals(scheduled.triggerAtTime, alarms.peekNextScheduledAlarm().triggerAtTime);

        // Firing only queues the broadcast: idling the main looper delivers it, and runServices
        // runs what the receiver started, after which the alarm screen must be on top.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        assertTrue(app.current() instanceof AlarmActivity);
        assertTrue(app.screenText(), app.screenText().contains("Call Anna") && app.screenText().contains("About the trip"));
        // The time is taken before the tap, so a 5 minute snooze should land between 299000 and
        // 305000 ms later, allowing 1 s early and 5 s late.
        long tapped = System.currentTimeMillis();
        app.tap("Snooze");
        long snoozedTo = alarms.peekNextScheduledAlarm().triggerAtTime - tapped;
        assertTrue(String.valueOf(snoozedTo), snoozedTo >= 5 * 60000 - 1000 && snoozedTo <= 5 * 60000 + 5000);

        // The snoozed alarm fires through the same path; Stop must leave exactly one stored
        // record, now inactive, rather than deleting it or adding a second.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        app.tap("Stop");
        AlarmHelper helper = new AlarmHelper(context());
        List<AlarmRecord> stored = helper.getAllAlarms();
        helper.close();
        assertEquals(1, stored.size());
        assertTrue(!stored.get(0).isActive());
    }

    @Test
    public void pushMessageShowsANotificationThatOpensItsView() throws Exception {
        // Registration for push messages only proceeds once this receive permission is granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.RECEIVE");
        app.launch(false);
        String regId = context().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE).getString("regId", "");
        // The stored registration id must begin with the sender id from resources followed by a
        // colon.
        assertTrue(regId, regId.startsWith(context().getString(R.string.senderId) + ":"));
        // The push carries text, image and url extras; the image is fetched from the local server.
        context().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(context().getPackageName())
                .putExtra("text", "Sale today").putExtra("image", "http://127.0.0.1:8080/files/logo.png").putExtra("url", "http://127.0.0.1:8080/d"));
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
        List<Notification> shown = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Sale today", shadowOf(shown.get(0)).getContentText());
        shown.get(0).contentIntent.send();
        app.settle();
        assertTrue(app.current() instanceof NotificationViewActivity);
        assertTrue(app.screenText(), app.screenText().contains("Sale today"));
        app.tap("See more at http://127.0.0.1:8080/d");
        // Intents aimed at other apps are recorded in app.outside; the last one must carry the
        // message's url.
        assertEquals("http://127.0.0.1:8080/d", app.outside.get(app.outside.size() - 1).getDataString());
    }

    @Test
    public void notificationLinkThatNoAppOpensLeavesTheViewOpen() {
        app.launch(false);
        // With activity checking on, starting an intent that no activity resolves throws; the url
        // here has no scheme, and the test expects the view to stay on top anyway.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        app.open(new Intent(context(), NotificationViewActivity.class).putExtra("text", "Sale today").putExtra("url", "www.example.com"));
        app.tap("See more at www.example.com");
        assertTrue(app.current() instanceof NotificationViewActivity);
    }

    @Test
    public void clicksAreSentInBatchesOfTenActions() throws Exception {
        // A new process starts with an empty buffer; the tests before this one may have left actions in it.
        ReflectionHelpers.setStaticField(UserActivitySender.class, "actions", new LinkedList<String>());
        app.launch(false);
        // Ten tab taps produce exactly ten click actions, one full batch.
        for (String tab : new String[] {"Contacts", "Places", "Forms", "Contacts", "Places", "Forms", "Contacts", "Places", "Forms", "Contacts"}) {
            app.tap(tab);
        }
        runServices();
        JsonObject batch = app.server().getData().actions.get(0).getAsJsonObject();
        String sent = batch.get("actions").getAsString();
        assertEquals(10, sent.split(",").length);
        // Each action has the form ClickedTabNative|timestamp|controlType:...|controlName:...,
        // joined by commas, exactly ten times.
        assertTrue(sent, sent.matches("(ClickedTabNative\\|[-0-9T:.+]+\\|controlType:[^|]*\\|controlName:[^,]*,?){10}") && sent.contains("|controlName:Contacts"));
        assertEquals(Utils.getDeviceId(), batch.get("deviceId").getAsString());
    }

    @Test
    public void photoOfASubmittedFormIsUploadedToStorageAndItsUrlSent() throws Exception {
        // Registers the media scanner provider under the MediaStore authority so the photo flow
        // can resolve media URIs.
        Robolectric.setupContentProvider(AppRunner.MediaScanner.class, MediaStore.AUTHORITY);
        Activity tabs = app.launch(false);
        app.fill("Full name", "Ann Lee").fill("Email", "ann@example.com");
        // The image input lives on pager page 2 and the Send button on page 5.
        page(2);
        app.find(SImageInputView.class).performClick();
        app.settle();
        app.tapRow("Take a photo");
        Intent camera = app.outside.get(app.outside.size() - 1);
        // Writes the photo bytes to the file named by the camera intent's EXTRA_OUTPUT, as a
        // camera app would, before the OK result is delivered to the tabs activity.
        FileUtils.writeStringToFile(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), "jpeg bytes", "UTF-8");
        app.answer(tabs, camera, Activity.RESULT_OK, null);
        page(5);
        app.tap("Send").tap("Ok");
        // Polls until the sending text clears; like the tracking wait, this loop has no bound.
        while (app.screenText().contains("Sending...")) {
            app.settle();
        }
        String sent = app.server().getData().submissions.get(0).getAsJsonObject().get("data").toString();
        // The url sits inside a JSON string in the submission, so the match stops at a backslash
        // or a quote.
        Matcher url = Pattern.compile("http://127.0.0.1:8080/s3/demo-bucket/[^\\\\\"]+\\.jpg").matcher(sent);
        assertTrue(sent, url.find());
        // Downloading the url must return the exact bytes written at the camera step.
        assertEquals("jpeg bytes", IOUtils.toString(new URL(url.group()), "UTF-8"));
        // Exactly one storage token must have been handed out by the server for the upload.
        assertEquals(1, ((Map<?, ?>) ReflectionHelpers.getField(app.server(), "amazonTokens")).size());
    }

    @Test
    public void adsAndSubscriptionsStayUnpaid() throws Exception {
        // listed by the billing stand-in, but not signed with the store's key
        InAppBillingService.getInstance().addPurchase(PurchaseHelper.ITEM_TYPE_SUBS, "{\"productId\":\"sub_yearly\",\"purchaseState\":0}");
        app.launch(false);
        app.more("Media");
        // The bottom ad view must be hidden on the Media screen.
        assertEquals(View.GONE, app.current().findViewById(R.id.ad_bottom).getVisibility());
        // Runs the subscribe button's action directly instead of tapping a view.
        new SubscriptionButtonClick("b-subscribe", (TabBottomAppActivity) app.current()).execute();
        app.settle();
        // Neither ad removal nor a subscription may count as bought from the unsigned purchase.
        assertTrue(!PurchaseHelper.isAdRemovePurchased());
        assertEquals("none", PurchaseHelper.getSubscriptionStatusString());
    }

    // ---- helpers: the host's parts (started services, menus, the map renderer) and reads of the replacement server ----

    private Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private void openLaunchers() {
        // Every launcher test starts from the Launchers entry in the More list of a normal launch.
        app.launch(false);
        app.more("Launchers");
    }

    /** Runs the services the app started, as the system would: IntentServices handle their intent, others get onStartCommand. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runServices() throws Exception {
        Intent intent;
        // Keeps polling until the started-service queue is empty, so services started while
        // handling an earlier one are run as well.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Started intents must name a component explicitly; the class is loaded from that
            // name.
            Class type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // Each IntentService gets a fresh controller, and handleIntent runs its work
                // synchronously.
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            } else {
                // Plain services are created once and then reused, so onCreate runs a single time
                // for each class.
                if (!services.containsKey(type)) {
                    services.put(type, Robolectric.buildService(type, intent).create());
                }
                // Flags 0 and start id 0 are passed for every start command.
                services.get(type).withIntent(intent).startCommand(0, 0);
            }
            // Settling after each service lets any UI updates it posted take effect before the
            // next service runs.
            app.settle();
        }
    }

    /** Opens the options menu as the action bar would and picks the first item the shown form added (the custom group). */
    private void clickCustomMenuItem(Activity activity) {
        // Creating and then preparing the panel mirrors the action bar, so items added in either
        // callback are present.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == FormFragment.CUSTOM_MENU_GROUP) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                app.settle();
                return;
            }
        }
        // Reached only when no item belongs to the custom group.
        throw new IllegalStateException("no custom menu item");
    }

    private static TextView fieldAfter(Activity activity, String label) {
        // Finds the label view and returns its next sibling; the caller must know that sibling is
        // a TextView.
        View view = AppRunner.find(activity.getWindow().getDecorView(), label);
        ViewGroup parent = (ViewGroup) view.getParent();
        return (TextView) parent.getChildAt(parent.indexOfChild(view) + 1);
    }

    private void page(int index) {
        // Moves the pager directly and settles so the new page's views exist before lookups.
        app.find(ViewPager.class).setCurrentItem(index);
        app.settle();
    }

    private static Location location(double latitude, double longitude, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The same offset goes into wall time and elapsed time; second 20 gives now + 20000 ms and
        // 20000000000 ns.
        location.setTime(System.currentTimeMillis() + second * 1000L);
        location.setElapsedRealtimeNanos(second * 1000000000L);
        return location;
    }

    private static String str(com.google.gson.JsonElement row, String name) {
        // DynamoDB items wrap each attribute as {"name":{"S":"value"}}; this reads the string
        // value and fails if the attribute is missing.
        return row.getAsJsonObject().getAsJsonObject(name).get("S").getAsString();
    }

    /** The items of a table of the replacement's DynamoDB, waiting up to 20 s for the given count. */
    private static JsonArray scan(String table, int count) throws Exception {
        JsonArray items = new JsonArray();
        // Polls at most 40 times, 500 ms apart (20 s), and stops as soon as the table holds at
        // least count items; the main looper is idled each round so the app's queued writes can
        // proceed.
        for (int i = 0; i < 40 && items.size() < count; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080/dynamodb").openConnection();
            connection.setDoOutput(true);
            // The target header selects the Scan operation of the 2012-08-10 API.
            connection.setRequestProperty("X-Amz-Target", "DynamoDB_20120810.Scan");
            OutputStream out = connection.getOutputStream();
            out.write(("{\"TableName\":\"" + table + "\"}").getBytes("UTF-8"));
            out.close();
            // The \A delimiter makes next() return the whole response body.
            Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            items = new JsonParser().parse(in.next()).getAsJsonObject().getAsJsonArray("Items");
            in.close();
        }
        // Fails with the rows listed when the count is not reached, and also when it is exceeded.
        assertEquals(items.toString(), count, items.size());
        return items;
    }
}

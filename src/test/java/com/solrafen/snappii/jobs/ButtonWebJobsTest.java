/*
 * Robolectric tests that drive the running app through the AppRunner rule, then check what it sent
 * to other apps (app.outside), what its SWebView last loaded, or what text is on screen. The
 * form-button tests move the form's ViewPager to a page, tap buttons and unwrap chooser intents to
 * read the call, SMS, email, share and download intents. The web tests open the Web tab, call
 * JsApi methods directly, and read the javascript: callback URL that each call loads into the
 * view. app.outside is indexed in the order intents went out during a test, so the taps within a
 * test must stay in the order their indexes assume.
 */
package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.webkit.WebResourceRequest;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.ListView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.api.JsApi;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.ui.activities.ShareInputListActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SWebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ButtonWebJobsTest {
    /**
     * A new AppRunner is made for each test, so each test starts from its own app state.
     */
    @Rule
    public final AppRunner app = new AppRunner();

    @Before
    public void start() throws Exception {
        // Every test in this class begins with the app already launched, so no test here calls
        // launch itself.
        app.launch(false);
    }

    /** The device's contacts app: contact 7 is Ann Lee, home phone 555-0101, ann@example.com. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Every query returns a cursor with these five columns, and only the row content
            // depends on the URI. A query matching no branch gets an empty cursor.
            MatrixCursor c = new MatrixCursor(new String[] {"has_phone_number", "data1", "data2", "data3", "data5"});
            // A lookup under /contacts/ reports only that the contact has a phone number; its
            // other columns are null.
            if (uri.getPath().startsWith("/contacts/")) {
                c.addRow(new Object[] {"1", null, null, null, null});
            } else if (uri.getPath().equals("/data/phones")) {
                // The phone row puts the number in data1 and the home phone type in data2.
                c.addRow(new Object[] {null, "555-0101", ContactsContract.CommonDataKinds.Phone.TYPE_HOME, null, null});
            } else if (uri.getPath().equals("/data/emails")) {
                c.addRow(new Object[] {null, "ann@example.com", null, null, null});
            } else if (ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(args[1])) {
                c.addRow(new Object[] {null, "Ann Lee", "Ann", "Lee", null});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes change nothing: insert returns null, and delete and update report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void formButtonsHandTheirWorkToOtherApps() {
        // Page index 5 of the form holds the buttons that hand work to other apps.
        formPage(5);
        // Call, SMS and email become outside entries 0 to 2. The social post button adds no entry
        // because no app for it is installed, so it shows a dialog instead.
        app.tap("Call").tap("Send SMS").tap("Send email").tap("Post to Facebook");
        // The call URI keeps the plus sign percent-encoded as %2B, while the SMS URI keeps it raw.
        assertEquals("tel:%2B15550100", app.outside.get(0).getDataString());
        Intent sms = chosen(app.outside.get(1));
        assertEquals("sms:+15550100 Hello from the app", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
        Intent email = chosen(app.outside.get(2));
        assertEquals("info@example.com Hello", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + " " + email.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(app.screenText(), app.screenText().contains("Please install the Facebook app"));
        // The install prompt is dismissed so that the next tap reaches the form and not the
        // dialog.
        ShadowDialog.getLatestDialog().dismiss();

        // Registering a package under that name lets the next post button address it directly. Its
        // intent is entry 3, because the earlier post with no installed app added none.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo("com.twitter.android"));
        app.tap("Post to Twitter");
        Intent post = app.outside.get(3);
        assertEquals("com.twitter.android Posted from the app", post.getPackage() + " " + post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rowButtonsUseTheContactAndSelectRefreshesSums() throws Exception {
        // One row is seeded into data source 1. Its amount feeds the sums, its location feeds the
        // directions target, and its name, phone and email feed the contact buttons.
        Map<String, String> ann = new HashMap<String, String>();
        ann.put("name", "Ann Lee");
        ann.put("phone", "555-0101");
        ann.put("email", "ann@example.com");
        ann.put("amount", "7.5");
        ann.put("location", "40.7128,-74.006");
        DataSourceManager.getInstance().add(1, ann);
        formPage(4);
        // The new row's amount is not shown until Refresh sums is tapped.
        assertTrue(!app.screenText().contains("7.5"));
        app.tap("Refresh sums");
        assertTrue(app.screenText(), app.screenText().contains("7.5"));

        // The location is set before Directions so the maps URL's saddr carries 40.5,-74.25, while
        // daddr comes from the row's location field.
        deviceIsAt(40.5, -74.25);
        // The outside entries follow this tap order: 0 is directions, 1 is the insert-contact
        // intent, and 2 is the SMS chooser.
        app.tap("Contacts").tap("Ann Lee").tap("Directions").tap("Add to phone contacts").tap("Text");
        assertEquals("http://maps.google.com/maps?saddr=40.5,-74.25&daddr=40.7128,-74.006", app.outside.get(0).getDataString());
        Intent contact = app.outside.get(1);
        assertEquals("Ann Lee 555-0101 ann@example.com", contact.getStringExtra(ContactsContract.Intents.Insert.NAME) + " "
                + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE) + " " + contact.getStringExtra(ContactsContract.Intents.Insert.EMAIL));
        Intent sms = chosen(app.outside.get(2));
        assertEquals("sms:555-0101 Hello", sms.getDataString() + " " + sms.getStringExtra("sms_body"));
    }

    @Test
    public void pickedPhotoAndContactComeBackIntoTheForm() {
        // Registers the Contacts provider above under the contacts authority, so the app's lookups
        // after a contact pick read its rows.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        formPage(5);
        app.tap("Email a photo");
        // Answers the pending image-pick request. The chosen media URI then comes back as the
        // email's EXTRA_STREAM.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        Intent mail = chosen(app.outside.get(1));
        assertEquals("photos@example.com A photo content://media/external/images/media/3", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]
                + " " + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getParcelableExtra(Intent.EXTRA_STREAM));

        app.tap("Select contact");
        // The picked contact URI ends in 7. The form fills from the provider: the given name from
        // data2 of the name row, plus the phone and email rows.
        answer(Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("Ann 555-0101 ann@example.com", input("Full name") + " " + input("Phone") + " " + input("Email"));
    }

    @Test
    public void shareSendsTheFormsSharedValues() {
        // The name is filled on page 0 and Share is tapped on page 5, which shows that shared
        // values are gathered across pages.
        formPage(0);
        app.fill("Full name", "Ann Lee");
        formPage(5);
        app.tap("Share");
        assertTrue(app.current() instanceof ShareInputListActivity);
        // The share screen sends from its menu item. settle lets the chooser intent go out before
        // it is read.
        shadowOf(app.current()).clickMenuItem(R.id.share_item);
        app.settle();
        Intent shared = chosen(app.outside.get(0));
        assertEquals("Look at this", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT), shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Ann Lee\nShared from the app"));
    }

    @Test
    public void downloadOpensTheServedFileAndSubscriptionStaysUnpaid() throws Exception {
        // Gives the package manager a resolver for a PDF view intent, so the download step finds a
        // viewer.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///x.pdf"), "application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, new android.content.pm.ResolveInfo());
        formPage(5);
        app.tap("Download a file");
        Intent opened = app.outside.get(0);
        assertEquals("application/pdf", opened.getType());
        // The opened file is on local disk, and its content starts with the PDF header.
        assertTrue(new String(Files.readAllBytes(new File(opened.getData().getPath()).toPath()), "UTF-8").startsWith("%PDF"));

        app.tap("Subscribe");
        // Subscribe sends nothing outside, since only the download's intent is recorded, and the
        // tab activity stays current.
        assertEquals(1, app.outside.size());
        assertTrue(app.current() instanceof TabBottomAppActivity);
    }

    @Test
    public void webTabMediaPageAndBundleLoadWithTheBridge() {
        app.more("Web");
        SWebView web = web();
        // The Web tab loads its page from the local test server on port 8080.
        assertEquals("http://127.0.0.1:8080/files/welcome.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("SnappiiDroid") instanceof JsApi);
        // Simulates the page starting a download. After settling, the PDF goes out wrapped in a
        // chooser.
        shadowOf(web).getDownloadListener().onDownloadStart("http://127.0.0.1:8080/files/sample.pdf", "", "", "application/pdf", 0);
        app.settle();
        assertEquals("application/pdf", chosen(app.outside.get(0)).getType());
        // A link to the same server and a redirect to another host both stay in the view. A
        // followed link to an outside host is overridden and opened by an outside activity, which
        // the next assertion reads.
        assertTrue(!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("http://127.0.0.1:8080/files/sample.pdf", false))
                && !shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://www.example.com/", true))
                && shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.com/", false)));
        assertEquals("https://example.com/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // The dialog the web tab left open is dismissed so that back reaches the activity.
        ShadowDialog.getLatestDialog().dismiss();
        app.back();
        app.more("Media");
        ShadowDialog.getLatestDialog().dismiss();
        web = web();
        // The Media tab's embedded HTML is given through loadDataWithBaseURL, not a URL.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Embedded HTML"));
        // The zipped bundle is unpacked to a local file and loaded with a user query parameter.
        // The last check confirms the file is really on disk.
        app.tap("Zipped web bundle");
        web = web();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:/") && url.contains("/index.html?user="));
        assertTrue(new File(Uri.parse(url).getPath()).isFile());
    }

    @Test
    public void bridgeAnswersThePageCallbacks() throws Exception {
        app.more("Web");
        SWebView web = web();
        // Each bridge call takes a success callback name and a failure callback name, and answers
        // by loading javascript:name("result") into the view, so the last loaded URL holds the
        // answer.
        JsApi js = web.getJsApi();
        js.toolsMd5("ok", "no", "abc");
        assertEquals("javascript:ok(\"900150983cd24fb0d6963f7d28e17f72\");", shadowOf(web).getLastLoadedUrl());
        js.toolsBase64Encode("ok", "no", "hello");
        assertEquals("javascript:ok(\"aGVsbG8=\");", shadowOf(web).getLastLoadedUrl());
        js.fileSystemWriteToFile("ok", "no", "note.txt", "saved text");
        js.fileSystemReadFromFile("ok", "no", "note.txt");
        // The file read returns the written text with a newline appended.
        assertEquals("javascript:ok(\"saved text\\n\");", shadowOf(web).getLastLoadedUrl());
        js.fileSystemGetDirectory("ok", "no", "note.txt");
        // note.txt is a file, so the directory call fails and answers through the failure
        // callback.
        assertEquals("javascript:no(\"Not directory: note.txt\");", shadowOf(web).getLastLoadedUrl());
        js.storageCreateTable("ok", "no", "notes", "t", "[{\"name\":\"a\",\"type\":\"TEXT\"}]");
        // The value is passed as a quoted SQL literal. The select's doubled quote checks that
        // escaped quotes pass through.
        js.storageInsertData("ok", "no", "notes", "t", "[\"'one'\"]");
        js.storageSelectData("ok", "no", "notes", "SELECT a FROM t WHERE a <> 'it''s'");
        // The result JSON holds columns and data and is escaped a second time inside the
        // JavaScript string.
        assertEquals("javascript:ok(\"{\\\"columns\\\":[\\\"a\\\"],\\\"data\\\":[{\\\"a\\\":\\\"one\\\"}]}\");", shadowOf(web).getLastLoadedUrl());
        js.datasourcesGetDatasource("ok", "no", "Contacts");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("visitDate"));
        js.getDeviceInfo("ok", "no");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("uuid"));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        String pdf = new File(dir, "s.pdf").getPath();
        // Download, zip and unzip run as a round trip. The unpacked copy must still start with the
        // PDF header.
        js.toolsDownload("ok", "no", "http://127.0.0.1:8080/files/sample.pdf", pdf);
        js.toolsZipCompress("ok", "no", "[\"" + pdf + "\"]", dir + "/s.zip");
        js.toolsZipDecompress("ok", "no", dir + "/s.zip", dir + "/unzipped");
        assertTrue(new String(Files.readAllBytes(new File(dir, "unzipped/s.pdf").toPath()), "UTF-8").startsWith("%PDF"));
        js.toolsActionSheet("[{\"btnName\":\"Greet\",\"btnAction\":\"greet()\"}]", "Pick", "Cancel");
        // Clicking the first sheet item runs its btnAction wrapped in an immediately invoked
        // function.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("javascript: (function(){greet()})();", shadowOf(web).getLastLoadedUrl());
        js.contactsCreate("ok", "no", "{\"firstName\":\"Ann\",\"middleName\":\"\",\"lastName\":\"Lee\",\"organization\":\"Acme\",\"phones\":[],\"emails\":[],"
                + "\"addresses\":[{\"street\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"IL\",\"country\":\"USA\"}]}");
        Intent contact = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The address fields are joined with ", " into the insert intent's postal extra.
        assertEquals("1 Main St, Springfield, IL, USA", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));
        js.contactsCreate("ok", "no", "{\"firstName\":\"Kim\",\"middleName\":\"\",\"lastName\":\"Ray\",\"organization\":\"Acme\",\"phones\":[]}");
        assertEquals("javascript:ok(\"true\");", shadowOf(web).getLastLoadedUrl());

        // The location is supplied only after the request. Idling the main looper delivers it, and
        // the callback then carries lat 40.5 and lng -74.25.
        js.getLocation("ok", "no", "false");
        deviceIsAt(40.5, -74.25);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:ok(\"{\\\"lat\\\":40.5,\\\"lng\\\":-74.25"));

        android.hardware.SensorManager sensors = (android.hardware.SensorManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        js.getAccelerometer("ok", "no", "false");
        // Accelerometer values 1, 2, 3 come back as x, y, z.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {1, 2, 3}).build());
        assertEquals("javascript:ok(\"{\\\"x\\\":1,\\\"y\\\":2,\\\"z\\\":3}\");", shadowOf(web).getLastLoadedUrl());
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(compass);
        js.getCompass("ok", "no", "false");
        // Orientation values[0] of 90 becomes magneticHeading and values[1] of 45 becomes
        // trueHeading; values[2] is not reported.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] {90, 45, 0}).build());
        assertEquals("javascript:ok(\"{\\\"magneticHeading\\\":90,\\\"trueHeading\\\":45}\");", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void pageLogsInAndWritesADataSource() throws Exception {
        app.more("Web");
        SWebView web = web();
        JsApi js = web.getJsApi();
        js.userLogin("ok", "no", "demo@example.com", "wrong", "");
        // A wrong password answers through the failure callback and does not change the user.
        assertEquals("javascript:no(\"Email address and password do not match\");", shadowOf(web).getLastLoadedUrl());
        js.userLogin("ok", "no", "demo@example.com", "demo1234", "");
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("javascript:ok(\"{\\\"userId\\\":1,\\\"userName\\\":\\\"Demo User\\\""));
        assertEquals("demo@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
        js.userLogout("ok", "no");
        // Logout answers true and resets the app's user info to UserLoginInfo.EMPTY_USER.
        assertEquals("javascript:ok(\"true\"); " + UserLoginInfo.EMPTY_USER, shadowOf(web).getLastLoadedUrl() + " " + SnappiiApplication.getInstance().getUserInfo());

        js.datasourcesAddData("ok", "no", "Contacts", "{\"name\":\"Kim Ray\",\"phone\":\"555-1\"}");
        js.datasourcesAddData("ok", "no", "Contacts", "{\"name\":\"Zed Ray\",\"phone\":\"555-2\"}");
        // Both rows match contains Ray, and the descending name order puts Zed Ray before Kim Ray.
        js.datasourcesSelectData("ok", "no", "Contacts", where("contains", "Ray"), "{\"orderBy\":[{\"fieldId\":\"name\",\"operator\":\"desc\"}]}");
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().matches(".*Zed Ray.*Kim Ray.*"));
        // The update changes Kim Ray's phone and the delete removes Zed Ray. The Contacts list
        // afterwards shows both effects.
        js.datasourcesUpdateData("ok", "no", "Contacts", "{\"phone\":\"555-9\"}", where("=", "Kim Ray"));
        js.datasourcesDeleteData("ok", "no", "Contacts", where("=", "Zed Ray"));
        assertEquals("javascript:ok(\"true\");", shadowOf(web).getLastLoadedUrl());
        ShadowDialog.getLatestDialog().dismiss();
        app.tap("Contacts");
        assertTrue(app.screenText(), app.screenText().contains("Kim Ray") && app.screenText().contains("555-9") && !app.screenText().contains("Zed Ray"));
    }

    /**
     * Builds a filter with a single AND clause on the name field, using the given operator and
     * value.
     */
    private static String where(String operator, String name) {
        return "{\"where\":[{\"fieldId\":\"name\",\"operator\":\"" + operator + "\",\"comparator\":\"AND\",\"value\":\"" + name + "\"}]}";
    }

    @Test
    public void screensTheBridgeOpensAnswerThePage() throws Exception {
        app.more("Web");
        SWebView web = web();
        JsApi js = web.getJsApi();
        // Each bridge call below starts an activity for a result on the tab activity.
        // receiveResult plays the answer back, and the page callback follows.
        Activity tabs = app.current();

        js.scan("scanned", "failed");
        Intent scan = shadowOf(tabs).getNextStartedActivityForResult().intent;
        shadowOf(tabs).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "CODE-1"));
        assertEquals("javascript:scanned(\"CODE-1\");", shadowOf(web).getLastLoadedUrl());
        js.scan("scanned", "failed");
        // A cancelled scan answers the failure callback with Cancel.
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("javascript:failed(\"Cancel\");", shadowOf(web).getLastLoadedUrl());

        js.toolsLocationDialog("picked", "failed", "{\"lng\":-74.0,\"lat\":40.7}");
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // The picked place's longitude and latitude extras come back as lng and lat.
        shadowOf(tabs).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("longitude", -73.5).putExtra("latitude", 40.25));
        assertEquals("javascript:picked(\"{\\\"lng\\\":-73.5,\\\"lat\\\":40.25}\");", shadowOf(web).getLastLoadedUrl());

        js.toolsShowSettings("closed", "failed");
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals("javascript:closed(\"\");", shadowOf(web).getLastLoadedUrl());

        js.draw("drawn", "failed");
        shadowOf(tabs).receiveResult(shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("file", "/sdcard/sign.png"));
        assertEquals("javascript:drawn(\"file:\\/\\/\\/sdcard\\/sign.png\");", shadowOf(web).getLastLoadedUrl());

        // Registers AppRunner.MediaScanner under the media authority so the camera request can get
        // an output URI.
        Robolectric.setupContentProvider(AppRunner.MediaScanner.class, MediaStore.AUTHORITY);
        js.getPhoto("photo", "failed", "Base64", "undefined");
        Intent camera = shadowOf(tabs).getNextStartedActivityForResult().intent;
        // The four bytes written to the camera's EXTRA_OUTPUT path come back Base64-encoded to the
        // photo callback.
        FileOutputStream shot = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        shot.write("jpeg".getBytes("UTF-8"));
        shot.close();
        shadowOf(tabs).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals("javascript:photo(\"anBlZw==\");", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void rssServerListAndMoreTab() {
        app.tap("More");
        String more = app.screenText();
        // The More tab lists further entries, including Launchers and Reports.
        assertTrue(more, more.contains("Launchers") && more.contains("Reports"));
        app.more("RSS");
        assertTrue(app.screenText().contains("20% off all beans this week."));
        app.tapRow("Winter sale");
        SWebView item = web();
        // Tapping an RSS row opens the item in a web view loaded over http.
        assertTrue(shadowOf(item).getLastLoadedUrl().startsWith("http"));

        app.back().back();
        app.more("Server list");
        assertTrue(app.screenText().contains("Winter hours"));
        app.tapRow("New branch");
        assertTrue(app.screenText(), app.screenText().contains("Our second office opens on Oak Ave in January."));

        app.back().back();
        app.more("Launchers");
        app.tap("Simple server list");
        ListView pages = app.find(ListView.class);
        // The launcher's simple server list must show all of its 23 rows.
        assertEquals(23, pages.getAdapter().getCount());
    }

    /**
     * Builds a GPS fix timestamped now and pushes it through the shadow LocationManager.
     */
    private static void deviceIsAt(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /**
     * Answers the current activity's latest for-result request, so it must follow the tap that
     * started that request.
     */
    private void answer(int result, Intent data) {
        app.answer(app.current(), shadowOf(app.current()).getNextStartedActivityForResult().intent, result, data);
    }

    /** The page of the screen (find(type) would look in the loading dialog in front of it). */
    private SWebView web() {
        // Collects every SWebView under the activity's decor view and takes the first one; it
        // fails if there is none.
        return AppRunner.all(app.current().getWindow().getDecorView(), SWebView.class, new ArrayList<SWebView>()).get(0);
    }

    private void formPage(int page) {
        // settle lets the new page's views be built before the test taps or reads them.
        app.find(ViewPager.class).setCurrentItem(page);
        app.settle();
    }

    /**
     * Returns the text of the first EditText whose hint equals the given hint, or null when none
     * matches. contentEquals is needed because the hint is a CharSequence.
     */
    private String input(String hint) {
        for (EditText field : AppRunner.all(app.root(), EditText.class, new ArrayList<EditText>())) {
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                return field.getText().toString();
            }
        }
        return null;
    }

    private static Intent chosen(Intent intent) {
        // Returns the intent inside a chooser, or the intent itself when it is not a chooser.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private static android.content.pm.PackageInfo packageInfo(String name) {
        // Only the package name is set, which is enough for the shadow package manager to list the
        // package as installed.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        return info;
    }

    /** A link the user follows in the view, or a redirect of the page that is loading. */
    private static WebResourceRequest request(final String url, final boolean redirect) {
        // One flag sets both fields: a redirect has no user gesture, and a followed link has one.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return redirect; }
            public boolean hasGesture() { return !redirect; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<String, String>(); }
        };
    }
}

/*
 * Tests that drive the whole app under Robolectric through the AppRunner rule. Each test launches
 * it, fills fields by their label, taps buttons by their text and reads the visible text. It then
 * checks what reached the stub server, the app's data sources and its offline queues. Data source
 * 1 is read as contacts, 2 as places and -1 as stored reports. The private helpers share one
 * pattern: act, then call settle() or poll until the screen changes. They page the main form's
 * ViewPager, switch the shadow network on or off, and start the offline submit service by hand.
 */
package com.solrafen.snappii.jobs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.gson.JsonObject;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.orm.FormSubmitTaskHelper;
import com.solrafen.snappii.database.orm.PendingQueryHelper;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.service.OfflineSubmitService;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SWebView;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.junit.FixMethodOrder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's data-source singletons keep one database across the tests of a run, so checks of stored rows are relative, and the tests
 * run in name order: the edit test finds its contact on the list's first screen, before the submit tests add theirs. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FormSubmitJobsTest {
    /**
     * The rule gives access to the running app, the stub server (server(), serve()) and the
     * intents the app sent to other apps (outside).
     */
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void calculatedFieldsFollowTheInputs() throws Exception {
        app.launch(false);
        // Before any input, nothing on the calculation page may show a "(", which the
        // name-and-email formula adds once it has run.
        page(4);
        String screen = app.screenText();
        assertFalse(screen, screen.contains("("));
        // The button stays disabled while the quantity field is empty.
        assertFalse(AppRunner.find(app.root(), "Enabled when quantity > 1").isEnabled());
        page(0);
        app.fill("Full name", "Ann Lee");
        app.fill("Email", "ann@example.com");
        // Price 2.5 times quantity 3 gives the 7.5 checked after Calculate.
        app.fill("Price", "2.5");
        app.fill("Quantity", "3");
        page(4);
        app.tap("Calculate");
        screen = app.screenText();
        assertTrue(screen, screen.contains("7.5"));
        assertTrue(screen, screen.contains("Ann Lee (ann@example.com)"));
        assertTrue(AppRunner.find(app.root(), "Enabled when quantity > 1").isEnabled());
        page(0);
        // The Java literal "Ann\\" is the four characters A, n, n and a backslash. The backslash
        // must reach the formula result unchanged, not be taken as an escape.
        app.fill("Full name", "Ann\\");
        page(4);
        app.tap("Calculate");
        screen = app.screenText();
        assertTrue(screen, screen.contains("Ann\\ (ann@example.com)"));
        // Two more contacts make the sum cover several rows. The expected total is read back from
        // storage because earlier tests may already have stored contacts.
        DataSourceManager.getInstance().add(1, contact("Bob", "4"));
        DataSourceManager.getInstance().add(1, contact("Eve", "6"));
        double sum = 0;
        // Sums every stored contact's amount as a double. For amounts 1, 4 and 6 the total is
        // 11.0.
        for (DatasourceItem contact : rows(1)) {
            sum += Double.parseDouble(contact.getRawValues().get("amount"));
        }
        page(1);
        // The category picker is found by its control id, not its label; clicking it opens its
        // list of choices.
        for (SView view : AppRunner.all(app.root(), SView.class, new ArrayList<SView>())) {
            if ("c-category".equals(view.getControlId())) {
                ((View) view).performClick();
            }
        }
        app.settle();
        app.tap("Museum").tap("OK");
        page(4);
        app.tap("Refresh sums");
        screen = app.screenText();
        // The total is turned into text by Double.toString, so a whole number appears as "11.0".
        // It must be followed on the next line by 2.
        assertTrue(screen, screen.contains(sum + "\n2\n"));
    }

    @Test
    public void submitOnlineRunsEveryActionAndOpensTheReports() throws Exception {
        // Registers an activity that handles ACTION_VIEW of file: URIs with type application/pdf,
        // so the app finds a PDF viewer and offers a chooser for the report.
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/pdf");
        filter.addDataScheme("file");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        app.launch(false);
        // Counts are taken first because rows stored by earlier tests stay in the database.
        int contacts = rows(1).size();
        int reports = rows(-1).size();
        fillMainForm();
        // Send, then Ok in the confirmation dialog.
        app.tap("Send").tap("Ok");
        waitWhile("Sending...");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Received: ") && screen.contains("FullName=Ann Lee") && screen.contains("Total=7.5"));
        // The first submission the stub server recorded, as JSON.
        JsonObject sent = app.server().getData().submissions.get(0).getAsJsonObject();
        assertEquals("3", sent.get("userReportType").getAsString());
        // Each field is sent as a controlId/value pair inside "data".
        assertTrue(sent.get("data").toString(), sent.get("data").toString().contains("{\"controlId\":\"c-name\",\"value\":\"Ann Lee\"}"));
        // The submit actions also append the contact as the last row of data source 1, and store
        // two report rows in data source -1.
        assertEquals(contacts + 1, rows(1).size());
        assertEquals("Ann Lee", rows(1).get(contacts).getRawValues().get("name"));
        assertEquals(reports + 2, rows(-1).size());
        // The first intent sent outside is a chooser whose EXTRA_INTENT is the PDF view intent.
        Intent chooser = app.outside.get(0);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        // Dismissing the result leaves the form cleared, so the first page no longer shows the
        // name.
        app.tap("OK");
        page(0);
        assertFalse(app.screenText().contains("Ann Lee"));
    }

    @Test
    public void failedSubmitShowsTheErrorAndStaysQueued() throws Exception {
        app.launch(false);
        fillMainForm();
        // The server is stopped before sending so that the request fails at the network level.
        app.server().stop();
        app.tap("Send").tap("Ok");
        waitWhile("Sending...");
        app.serve(null);
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Network error"));
        // The failed submission stays as an unfinished task; the helper is closed once it has been
        // read.
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(RuntimeEnvironment.getApplication());
        assertFalse(helper.getUnfinished().isEmpty());
        helper.close();
    }

    @Test
    public void serverHtmlAnswerShowsAsAPage() throws Exception {
        app.launch(false);
        app.more("Launchers");
        app.tap("Feedback form");
        app.fill("Your name", "Ann");
        app.tap("Submit");
        waitWhile("Sending");
        // The server answered with HTML that the web view shows. The echoed JSON appears
        // HTML-escaped, with &quot; in place of each quote.
        String page = loadedPage().getValue().getHtml();
        assertTrue(page, page.contains("<h3>Received</h3>") && page.contains("f-name&quot;,&quot;value&quot;:&quot;Ann"));
        app.back();
        // Back closes the answer page and returns to the Feedback screen.
        assertNull(app.find(SWebView.class));
        assertEquals("Feedback", app.current().getActionBar().getTitle().toString());
    }

    @Test
    public void serverUrlAnswerOpensItsPage() throws Exception {
        app.launch(false);
        app.more("Launchers");
        app.tap("Full-screen form");
        app.fill("Text", "Hi there").tap("Submit");
        waitWhile("Sending");
        // The server answered with a URL, so the web view loads the echo page with the field as a
        // query parameter. The space in "Hi there" is encoded as %20.
        assertEquals(app.server().getBaseUrl() + "/echo/page?FullScreenText=Hi%20there", shadowOf(loadedPage()).getLastLoadedUrl());
        app.back();
        assertEquals("Full screen", app.current().getActionBar().getTitle().toString());
    }

    @Test
    public void signUpAndLoginActionsSignTheUserIn() throws Exception {
        app.launch(false);
        app.more("Sign up");
        app.fill("Name", "Nia");
        app.fill("Email", "nia@example.com");
        app.fill("Password", "secret12");
        app.fill("Confirm password", "secret12");
        app.tap("Submit");
        waitWhile("Sending");
        // Sign-up creates the user on the server and also makes it the app's signed-in user.
        assertTrue(app.server().getData().users.toString().contains("nia@example.com"));
        assertEquals("nia@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
        app.more("Log in");
        // Logs in with an account already present in the stub server's data, replacing the
        // signed-up user.
        app.fill("Email", "demo@example.com");
        app.fill("Password", "demo1234");
        app.tap("Submit");
        waitWhile("Sending");
        assertEquals("demo@example.com", SnappiiApplication.getInstance().getUserInfo().getEmail());
    }

    @Test
    public void editFormUpdatesTheContact() throws Exception {
        DataSourceManager.getInstance().add(1, contact("Zed Old", "1"));
        app.launch(false);
        app.tap("Contacts");
        app.tap("Zed Old");
        app.tap("Edit");
        app.fill("Amount", "9");
        app.tap("Submit");
        waitWhile("Sending");
        // Concatenates the amount of every row named "Zed Old". Exactly "9" means one such row
        // holding the new value; an extra row left at the old amount would give "19".
        String found = "";
        for (DatasourceItem item : rows(1)) {
            found += "Zed Old".equals(item.getRawValues().get("name")) ? item.getRawValues().get("amount") : "";
        }
        assertEquals("9", found);
    }

    @Test
    public void submissionMadeOfflineIsSentWhenBackOnline() throws Exception {
        app.launch(false);
        int contacts = rows(1).size();
        // Offline before filling, so the Send path sees no connection.
        setOnline(false);
        fillMainForm();
        app.tap("Send").tap("Ok");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("No Internet Connection. Data will be sent automatically next time you run the app."));
        app.tap("OK");
        waitWhile("Sending...");
        // The contact is stored locally while nothing reaches the server.
        assertEquals(contacts + 1, rows(1).size());
        assertEquals(0, app.server().getData().submissions.size());
        setOnline(true);
        // Back online, the service sends the queued submission once and empties the task queue.
        runOfflineService();
        assertEquals(1, app.server().getData().submissions.size());
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.getUnfinished().isEmpty());
        helper.close();
    }

    @Test
    public void dataSourceChangesMadeOfflineAreSynchronized() throws Exception {
        app.launch(false);
        setOnline(false);
        app.more("Add place");
        app.fill("Title", "Night Market");
        app.fill("Category", "Food");
        app.tap("Submit");
        waitWhile("Sending");
        PendingQueryHelper helper = PendingQueryHelper.getHelper(RuntimeEnvironment.getApplication());
        // The insert into the places data source is queued as one pending query while offline.
        assertEquals(1, helper.getUnfinished().size());
        helper.close();
        setOnline(true);
        runOfflineService();
        helper = PendingQueryHelper.getHelper(RuntimeEnvironment.getApplication());
        assertTrue(helper.getUnfinished().isEmpty());
        helper.close();
        // The cache is dropped so that the check below reads the data source afresh.
        DataSourceManager.getInstance().clearCache();
        boolean found = false;
        for (DatasourceItem item : rows(2)) {
            // |= keeps found true once any row matches.
            found |= "Night Market".equals(item.getRawValues().get("title"));
        }
        assertTrue(found);
    }

    @Test
    public void draftIsSavedAndRestoredAndTheFormClearsAndResets() throws Exception {
        app.launch(false);
        app.more("Launchers");
        app.tap("Feedback form");
        app.fill("Your name", "Ann");
        // Leaving with unsaved input asks whether to keep a draft; Yes saves it.
        app.back();
        app.tap("Yes");
        app.tap("Feedback form");
        // Reopening the form shows the draft's value.
        assertTrue(app.screenText().contains("Ann"));
        app.back();
        app.tap("Forms");
        app.fill("Full name", "Ann Lee");
        app.fill("Quantity", "5");
        // Clear empties every field, so neither the name nor the quantity 5 remains.
        app.tap("Clear");
        String screen = app.screenText();
        assertFalse(screen, screen.contains("Ann Lee") || screen.contains("5"));
        app.fill("Full name", "Ann Lee");
        // Reset removes the name but leaves a default value showing "1" on screen.
        app.tap("Reset");
        screen = app.screenText();
        assertFalse(screen, screen.contains("Ann Lee"));
        assertTrue(screen, screen.contains("1"));
    }

    @Test
    public void usedUpFreeSubmissionsOfferASubscription() throws Exception {
        // A submission count of 20 within a period that starts now makes the app refuse to submit.
        PreferencesDelegate.getInstance().setFormSubmissionStartPeriod(new Date());
        PreferencesDelegate.getInstance().setFormSubmissionCount(20);
        app.launch(false);
        fillMainForm();
        // No Ok tap follows Send, because the subscription offer appears instead of the
        // confirmation.
        app.tap("Send");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("You have used all free submissions. Subscribe to keep submitting."));
        app.tap("Monthly subscription");
        // Choosing the plan does not let Send through: the offer appears again and the server
        // records no submission.
        app.tap("Send");
        assertTrue(app.screenText().contains("Monthly subscription"));
        assertEquals(0, app.server().getData().submissions.size());
    }

    /**
     * Fills the first page's inputs, then moves to page 5, which holds the Send button.
     */
    private void fillMainForm() {
        app.fill("Full name", "Ann Lee");
        app.fill("Email", "ann@example.com");
        app.fill("Price", "2.5");
        app.fill("Quantity", "3");
        page(5);
    }

    /**
     * Builds the raw values of a contact row with the "name" and "amount" keys that the tests read
     * back.
     */
    private static java.util.Map<String, String> contact(String name, String amount) {
        java.util.Map<String, String> values = new java.util.HashMap<String, String>();
        values.put("name", name);
        values.put("amount", amount);
        return values;
    }

    /**
     * Replaces the shadow's active network with a Wi-Fi network that is either connected or
     * disconnected, which the app's connectivity checks then report.
     */
    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    /** Sends the broadcast the app sends on start, then runs the service its receiver starts, as the system would. */
    private void runOfflineService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(OfflineSubmitService.getOfflineSubmitIntentAction(context)));
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the intent is taken from the record and
        // the service is built and started here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OfflineSubmitService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(OfflineSubmitService.class, started).create().startCommand(0, 1);
        // The service works off the main thread, so this polls every 200 ms for up to 30 s until
        // no unfinished task remains.
        long end = System.currentTimeMillis() + 30000;
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);
        while (System.currentTimeMillis() < end && !helper.getUnfinished().isEmpty()) {
            Thread.sleep(200);
        }
        helper.close();
        // A fixed pause and settle() let results posted back to the main thread be handled before
        // the caller checks them.
        Thread.sleep(2000);
        app.settle();
    }

    /**
     * Synchronous select of every row of the given data source.
     */
    private List<DatasourceItem> rows(int dataSourceId) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        return DataSourceManager.getInstance().selectSync(query).getItems();
    }

    /**
     * Settles repeatedly while the text is shown, for at most 30 s. On timeout it returns silently
     * and leaves the failure to the caller's assertions.
     */
    private void waitWhile(String text) {
        long end = System.currentTimeMillis() + 30000;
        while (app.screenText().contains(text) && System.currentTimeMillis() < end) {
            app.settle();
        }
    }

    /** The device's web engine has loaded the page the app shows (its progress reaches 100). */
    private SWebView loadedPage() {
        // Takes the first SWebView in the current window. Calling onProgressChanged with 100
        // directly runs the app's code for a finished load.
        SWebView web = AppRunner.all(app.current().getWindow().getDecorView(), SWebView.class, new ArrayList<SWebView>()).get(0);
        web.getWebChromeClient().onProgressChanged(web, 100);
        app.settle();
        return web;
    }

    /**
     * Switches pages and settles so that the new page's views are laid out before they are
     * searched.
     */
    private void page(int index) {
        app.find(ViewPager.class).setCurrentItem(index);
        app.settle();
    }
}

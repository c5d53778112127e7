package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.view.MapBusinessView;
import com.solrafen.snappii.ui.view.SMoreTabView;
import com.solrafen.snappii.ui.view.SVideoPLayerView;
import com.solrafen.snappii.ui.view.SignView;
import com.solrafen.snappii.values.SBusinessListValue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-31: media, business directory, community and deals, QR codes and coupons, cart and PayPal, drawing and calculator. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    private static final String COUPON = "http://127.0.0.1:8080/RequestProcessor.ashx?request=B2wCcSL3PokKpRM%2BZ7%2BVrwaK5V2uM4%2BxCghJVN7DJZI%3D";
    private StubServer server;
    private final AppRunner app = new AppRunner();

    @Before
    public void startServer() throws Exception {
        server = new StubServer(8080).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void mediaTabPlaysAudioOpensTheVideoAndShowsTheYouTubeVideo() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/files/sample.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        app.launch(false);
        openMore("Media");
        closeDialog();
        app.tap("Play");
        assertTrue(app.screenText(), app.screenText().contains("Pause"));
        find(root(), SVideoPLayerView.class).performClick();
        app.settle();
        assertEquals("http://127.0.0.1:8080/files/sample.mp4", app.outside.get(0).getDataString());
        app.tap("YouTube video");
        assertTrue(app.screenText(), app.screenText().contains("YouTube: M7lc1UVf-VE"));
    }

    @Test
    public void directoryFindsBusinessesNearbyShowsAndAddsReviewsAndSavesFavorites() {
        app.launch(false);
        locate(39.78, -89.65);
        logIn();
        openMore("Directory");
        tapRow("Coffee");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee (189\u00a0m)\n1 Main St, Springfield\n"));
        tapRow("Corner Coffee");
        assertTrue(app.screenText(), app.screenText().contains("1 Main St, Springfield, IL 62701\n555-0100\n"));
        app.tap("Reviews");
        app.tap("Add review");
        app.type("review_text", "Friendly staff.").tap("Add Review");
        assertTrue(app.screenText(), app.screenText().contains("Great espresso.\n11/2/26 9:30 AM\nDemo User\nFriendly staff.\n"));
        app.back().tap("Add to favorites");
        openMore("Saved businesses");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee\n1 Main St, Springfield, IL 62701\n"));
    }

    @Test
    public void nearbyTabSearchAndTheMapTakeTheDirectorysBusinesses() {
        app.launch(false);
        locate(39.78, -89.65);
        openMore("Nearby");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee (189\u00a0m)"));
        app.tap("Map");
        assertEquals("Corner Coffee", ((SBusinessListValue) find(root(), MapBusinessView.class).getValue()).getData().get(0).getName());
        openMore("Search");
        app.type("txt_search", "books").tap("Search");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Page Turner Books (2\u00a0km)") && !screen.contains("Corner Coffee"));
    }

    @Test
    public void communityTakesQuestionsAndResponsesAndDealsShow() {
        app.launch(false);
        logIn();
        openMore("Community");
        app.tap("Ask");
        app.type("question", "Is there a bike rack?").tap("OK");
        assertTrue(app.screenText(), app.screenText().contains("Ask\nIs there a bike rack?\nDemo User\n"));
        tapRow("Where can I park nearby?");
        app.tap("Ask");
        app.type("question", "Also on Elm St.").tap("OK");
        assertTrue(app.screenText(), app.screenText().contains("There is a garage on Oak Ave.\n11/20/26 3:00 PM\nDemo User\nAlso on Elm St.\n"));
        openMore("Deals");
        assertTrue(app.screenText(), app.screenText().contains("20% off all beans this week."));
    }

    @Test
    public void scannerCountsScansOfACouponThatUnlocksAndIsRedeemed() {
        app.launch(false);
        Activity tabs = app.current();
        openMore("Scanner");
        tapRow("Free coffee");
        assertTrue(app.screenText(), app.screenText().contains("Free coffee\nScans: 0 / 2\nScan\n"));
        for (int i = 0; i < 2; i++) {
            app.tap("Scan");
            scanned(tabs, COUPON);
        }
        assertTrue(app.screenText(), app.screenText().contains("One free coffee at Corner Coffee\nScans: 2 / 2\nRedeem\n"));
        app.tap("Redeem");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Scans: 2 / 2\nRedeemed: ") && !screen.contains("Redeem\n"));
    }

    @Test
    public void qrCodeTabShowsItsCouponWithoutCountingAScan() {
        app.launch(false);
        openMore("QR code");
        assertTrue(app.screenText(), app.screenText().contains("Free coffee\nScans: 0 / 2\nScan\n"));
    }

    @Test
    public void payPalCheckoutEndsUnpaidAndTheCartStaysEmpty() {
        app.launch(false);
        Activity tabs = app.current();
        openMore("Launchers");
        app.tap("Pay with PayPal");
        Intent checkout = shadowOf(tabs).peekNextStartedActivityForResult().intent;
        shadowOf(tabs).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        assertEquals("The order was cancelled", ShadowToast.getTextOfLatestToast());
        backTo(tabs);
        openMore("Cart");
        assertTrue(app.screenText(), app.screenText().contains("Subtotal: \n0$\n"));
    }

    @Test
    public void calculatorTabComputesItsFormulas() {
        app.launch(false);
        openMore("Calculator");
        typeHint("X", "6");
        typeHint("Y", "4");
        app.tap("Calculate");
        assertTrue(app.screenText(), app.screenText().contains("6\n4\n24\n1.5\n"));
    }

    @Test
    public void drawingTabSharesTheDrawingAsAnImage() throws Exception {
        app.launch(false);
        openMore("Drawing");
        View canvas = find(root(), SignView.class);
        app.screenshot(new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png").getPath());
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 60, 0));
        app.tap("Share");
        Intent share = app.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** The camera's answer: the scanner app returns the code it read to the app. */
    private void scanned(Activity tabs, String content) {
        Intent request = shadowOf(tabs).getNextStartedActivityForResult().intent;
        ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "performPause");
        shadowOf(tabs).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
        ReflectionHelpers.callInstanceMethod(Activity.class, tabs, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "scanned"));
        backTo(tabs);
    }

    /** Comes back to the app's screen once the other screen has finished. */
    private void backTo(Activity activity) {
        try {
            java.lang.reflect.Field current = AppRunner.class.getDeclaredField("current");
            current.setAccessible(true);
            current.set(app, activity);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        app.settle();
    }

    private void logIn() {
        openMore("Log in");
        typeHint("Email", "demo@example.com");
        typeHint("Password", "demo1234");
        app.tap("Submit");
    }

    private void locate(double latitude, double longitude) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setAccuracy(5);
        at.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
        app.settle();
    }

    /** Opens a tab listed under More, as a tap on its row does; back leads to the list from a tab opened before. */
    private void openMore(String name) {
        app.tap("More");
        ListView list = find(root(), SMoreTabView.class);
        for (int i = 0; list == null && i < 5; i++) {
            app.back();
            list = find(root(), SMoreTabView.class);
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((SnappiiButton) list.getAdapter().getItem(i)).getName())) {
                list.performItemClick(null, i, i);
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("More lists no " + name);
    }

    /** Taps the list row whose text starts with the given one, as a finger on the row does. */
    @SuppressWarnings("rawtypes")
    private void tapRow(String text) {
        for (AdapterView list : findAll(root(), AdapterView.class, new ArrayList<AdapterView>())) {
            for (int i = 0; i < list.getChildCount(); i++) {
                for (TextView label : findAll(list.getChildAt(i), TextView.class, new ArrayList<TextView>())) {
                    if (label.getText().toString().startsWith(text)) {
                        int position = list.getPositionForView(list.getChildAt(i));
                        list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
                        app.settle();
                        return;
                    }
                }
            }
        }
        throw new IllegalStateException("no row shows " + text + ":\n" + app.screenText());
    }

    /** Types into the field with the given hint, then waits as a user does before going on. */
    private void typeHint(String hint, String text) {
        for (EditText edit : findAll(root(), EditText.class, new ArrayList<EditText>())) {
            if (hint.contentEquals(edit.getHint())) {
                edit.setText(text);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                app.settle();
                return;
            }
        }
        throw new IllegalStateException("no field " + hint);
    }

    private View root() {
        return app.current().getWindow().getDecorView();
    }

    private static void closeDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static <T> T find(View view, Class<T> type) {
        List<T> all = findAll(view, type, new ArrayList<T>());
        return all.isEmpty() ? null : all.get(0);
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> findAll(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view) && view.isShown()) {
            found.add((T) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findAll(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }
}

package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.view.MapBusinessView;
import com.solrafen.snappii.ui.view.SVideoPLayerView;
import com.solrafen.snappii.ui.view.SignView;
import com.solrafen.snappii.values.SBusinessListValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 26-31: media, business directory, community and deals, QR codes and coupons, cart and PayPal, drawing and calculator. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {
    /**
     * The coupon code that the scanner test scans twice to reach its limit of two scans.
     */
    private static final String COUPON = "http://127.0.0.1:8080/RequestProcessor.ashx?request=B2wCcSL3PokKpRM%2BZ7%2BVrwaK5V2uM4%2BxCghJVN7DJZI%3D";
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void mediaTabPlaysAudioOpensTheVideoAndShowsTheYouTubeVideo() {
        // Registered before launch so the player finds this URL, with a 65000 ms duration and no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1:8080/files/sample.mp3"), new ShadowMediaPlayer.MediaInfo(65000, 0));
        app.launch(false);
        app.more("Media");
        ShadowDialog.getLatestDialog().dismiss();
        app.tap("Play");
        // Once the audio plays, the Play control shows Pause.
        assertTrue(app.screenText(), app.screenText().contains("Pause"));
        app.find(SVideoPLayerView.class).performClick();
        app.settle();
        // Clicking the video view hands the mp4 URL to an outside player as entry 0.
        assertEquals("http://127.0.0.1:8080/files/sample.mp4", app.outside.get(0).getDataString());
        app.tap("YouTube video");
        assertTrue(app.screenText(), app.screenText().contains("YouTube: M7lc1UVf-VE"));
    }

    @Test
    public void directoryFindsBusinessesNearbyShowsAndAddsReviewsAndSavesFavorites() {
        app.launch(false);
        // The location is set before opening the directory because the listed distances, such as
        // 189 m with a non-breaking space, are measured from it.
        locate(39.78, -89.65);
        // Logging in first lets the review post under the demo user, whose name the review list
        // then shows.
        logIn();
        app.more("Directory");
        app.tapRow("Coffee");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee (189\u00a0m)\n1 Main St, Springfield\n"));
        app.tapRow("Corner Coffee (189\u00a0m)");
        assertTrue(app.screenText(), app.screenText().contains("1 Main St, Springfield, IL 62701\n555-0100\n"));
        app.tap("Reviews");
        app.tap("Add review");
        app.type("review_text", "Friendly staff.").tap("Add Review");
        assertTrue(app.screenText(), app.screenText().contains("Great espresso.\n11/2/26 9:30 AM\nDemo User\nFriendly staff.\n"));
        // Back on the business screen the favorite is added, and the saved list then shows the
        // business with its full address.
        app.back().tap("Add to favorites");
        app.more("Saved businesses");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee\n1 Main St, Springfield, IL 62701\n"));
    }

    @Test
    public void reviewsOfASlowServerLeaveTheScreenWorking() throws Exception {
        app.launch(false);
        locate(39.78, -89.65);
        app.more("Directory");
        app.tapRow("Coffee");
        app.tapRow("Corner Coffee (189\u00a0m)");
        // The real server is stopped so that the next socket can bind port 8080 with a backlog of
        // 1. It accepts the connection and never writes a reply.
        app.server().stop();
        // A server that takes the request and does not answer yet.
        try (ServerSocket slow = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            app.tap("Reviews");
            // Tapping Reviews must return within 30 s and leave the screen showing Add review,
            // even with no reply.
            assertTrue(app.screenText(), System.currentTimeMillis() - start < 30000 && app.screenText().contains("Add review"));
        }
        // The server is started again only after the silent socket is closed by the try block.
        app.serve(null);
    }

    @Test
    public void reviewDialogSendsAfterTheScreenIsRecreated() {
        app.launch(false);
        locate(39.78, -89.65);
        logIn();
        app.more("Directory");
        app.tapRow("Coffee");
        app.tapRow("Corner Coffee (189\u00a0m)");
        app.tap("Reviews");
        app.tap("Add review");
        // The activity is recreated while the review dialog is open. The dialog still sends, and
        // it is no longer showing afterwards.
        app.current().recreate();
        app.settle();
        app.type("review_text", "Friendly staff.").tap("Add Review");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nearbyTabSearchAndTheMapTakeTheDirectorysBusinesses() {
        app.launch(false);
        locate(39.78, -89.65);
        app.more("Nearby");
        assertTrue(app.screenText(), app.screenText().contains("Corner Coffee (189\u00a0m)"));
        app.tap("Map");
        MapBusinessView map = app.find(MapBusinessView.class);
        assertEquals("Corner Coffee", ((SBusinessListValue) map.getValue()).getData().get(0).getName());
        // mapReady hands back the map once it is ready, and the first drawn marker must carry the
        // business name and coordinates.
        MarkerOptions pin = AppRunner.drawn(app.mapReady(map), MarkerOptions.class).get(0);
        assertEquals("Corner Coffee " + new LatLng(39.7817, -89.6501), pin.getTitle() + " " + pin.getPosition());
        app.more("Search");
        // The search narrows the list to the bookshop, so the coffee shop disappears.
        app.type("txt_search", "books").tap("Search");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Page Turner Books (2\u00a0km)") && !screen.contains("Corner Coffee"));
    }

    @Test
    public void communityTakesQuestionsAndResponsesAndDealsShow() {
        app.launch(false);
        logIn();
        app.more("Community");
        app.tap("Ask");
        app.type("question", "Is there a bike rack?").tap("OK");
        assertTrue(app.screenText(), app.screenText().contains("Ask\nIs there a bike rack?\nDemo User\n"));
        app.tapRow("Where can I park nearby?");
        app.tap("Ask");
        app.type("question", "Also on Elm St.").tap("OK");
        // The new response is listed after the existing answer, under the user's name.
        assertTrue(app.screenText(), app.screenText().contains("There is a garage on Oak Ave.\n11/20/26 3:00 PM\nDemo User\nAlso on Elm St.\n"));
        app.more("Deals");
        assertTrue(app.screenText(), app.screenText().contains("20% off all beans this week."));
    }

    @Test
    public void responseDialogPostsAfterTheScreenIsRecreated() {
        app.launch(false);
        logIn();
        app.more("Community");
        app.tapRow("Where can I park nearby?");
        app.tap("Ask");
        app.current().recreate();
        app.settle();
        app.type("question", "Also on Elm St.").tap("OK");
        assertEquals("Response added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void questionDialogPostsAfterTheScreenIsRecreated() {
        app.launch(false);
        logIn();
        app.more("Community");
        app.tap("Ask");
        app.current().recreate();
        app.settle();
        app.type("question", "Is there a bike rack?").tap("OK");
        assertEquals("Your question was added", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void responseThatFailsAfterTheScreenIsRecreatedIsDropped() throws Exception {
        app.launch(false);
        logIn();
        app.more("Community");
        app.tapRow("Where can I park nearby?");
        app.tap("Ask");
        app.server().stop();
        // A server that takes the request and drops it once the screen is recreated.
        try (ServerSocket slow = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            app.type("question", "Also on Elm St.").tap("OK");
            app.current().recreate();
            app.settle();
        }
        app.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        app.serve(null);
    }

    @Test
    public void responseDatesShowInLocalTimeOnAKoreanDevice() {
        Locale english = Locale.getDefault();
        // The Korean locale is set before launch so that the app formats dates with it. The
        // finally block restores the old default for later tests.
        Locale.setDefault(Locale.KOREA);
        try {
            app.launch(false);
            app.more("Community");
            app.tapRow("Where can I park nearby?");
            String screen = app.screenText();
            // The date must not appear in the English 12-hour form with seconds.
            assertTrue(screen, screen.contains("There is a garage on Oak Ave.\n") && !screen.contains("03:00:00 PM"));
        } finally {
            Locale.setDefault(english);
        }
    }

    @Test
    public void scannerCountsScansOfACouponThatUnlocksAndIsRedeemed() {
        app.launch(false);
        app.more("Scanner");
        app.tapRow("Free coffee");
        assertTrue(app.screenText(), app.screenText().contains("Free coffee\nScans: 0 / 2\nScan\n"));
        // Each scan adds one to the count, so two scans reach 2 / 2 and the Scan button gives way
        // to Redeem.
        for (int i = 0; i < 2; i++) {
            scan(COUPON);
        }
        assertTrue(app.screenText(), app.screenText().contains("One free coffee at Corner Coffee\nScans: 2 / 2\nRedeem\n"));
        app.tap("Redeem");
        String screen = app.screenText();
        // After redeeming, Redeem is replaced by a Redeemed line.
        assertTrue(screen, screen.contains("Scans: 2 / 2\nRedeemed: ") && !screen.contains("Redeem\n"));
    }

    @Test
    public void qrCodeTabShowsItsCouponWithoutCountingAScan() {
        app.launch(false);
        app.more("QR code");
        // Opening the QR code tab shows the coupon with its count still at 0.
        assertTrue(app.screenText(), app.screenText().contains("Free coffee\nScans: 0 / 2\nScan\n"));
    }

    @Test
    public void scannerOffersToOpenAnHttpsLink() {
        app.launch(false);
        app.more("Scanner");
        app.tapRow("Free coffee");
        scan("https://example.com/menu");
        assertTrue(app.screenText(), app.screenText().contains("https://example.com/menu\nOpen\nScan\n"));
        scan("http://127.0.0.1:8080/RequestProcessor.ashx?request=menu");
        // A link on the local server is also offered with Open.
        assertTrue(app.screenText(), app.screenText().contains("RequestProcessor.ashx?request=menu\nOpen\nScan\n"));
    }

    @Test
    public void payPalCheckoutEndsUnpaidAndTheCartStaysEmpty() {
        app.launch(false);
        app.more("Launchers");
        app.tap("Pay with PayPal");
        assertEquals("The order was cancelled", ShadowToast.getTextOfLatestToast());
        app.more("Cart");
        // After the cancelled checkout, the cart subtotal shows 0.
        assertTrue(app.screenText(), app.screenText().contains("Subtotal: \n0$\n"));
    }

    @Test
    public void calculatorTabComputesItsFormulas() {
        app.launch(false);
        app.more("Calculator");
        app.fill("X", "6");
        app.fill("Y", "4");
        app.tap("Calculate");
        // With X 6 and Y 4, the results shown include 24 (6 × 4) and 1.5 (6 / 4).
        assertTrue(app.screenText(), app.screenText().contains("6\n4\n24\n1.5\n"));
    }

    @Test
    public void drawingTabSharesTheDrawingAsAnImage() throws Exception {
        app.launch(false);
        app.more("Drawing");
        View canvas = app.find(SignView.class);
        app.screenshot(new File(RuntimeEnvironment.getApplication().getCacheDir(), "frame.png").getPath());
        // One stroke from (10,10) to (60,60) gives the canvas something to share.
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 60, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 60, 0));
        app.tap("Share");
        // Entry 0 is a chooser. Its inner SEND intent must point at a file on disk with non-zero
        // length.
        Intent share = app.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);
    }

    /** The device's scanner reads the code: the Scan button's request gets it as the answer (the in-app scanner
     * stand-in, which can only cancel, is not opened). */
    private void scan(String content) {
        Activity tabs = app.current();
        AppRunner.find(app.root(), "Scan").performClick();
        // The plain started activity from the Scan click is taken off the application's queue
        // before the tab's for-result request is answered.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        app.answer(tabs, shadowOf(tabs).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", content));
    }

    private void logIn() {
        // Logs in through the app's own screen with the demo account that the local server
        // accepts.
        app.more("Log in");
        app.fill("Email", "demo@example.com");
        app.fill("Password", "demo1234");
        app.tap("Submit");
    }

    private void locate(double latitude, double longitude) {
        Location at = new Location(LocationManager.GPS_PROVIDER);
        at.setLatitude(latitude);
        at.setLongitude(longitude);
        at.setAccuracy(5);
        at.setTime(System.currentTimeMillis());
        // The fix has 5 m accuracy. settle afterwards lets the app take the update before the next
        // step.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(at);
        app.settle();
    }
}

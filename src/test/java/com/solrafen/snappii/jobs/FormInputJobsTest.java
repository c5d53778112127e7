/*
 * Robolectric tests of one form across its pages: they move the tab pager to a page, act on inputs
 * found by control id, and read each input's value back from the FormView's value. Outside apps
 * such as the camera, gallery, scanner or document picker are stood in for: the test takes the
 * intent the app started and hands a built result to app.answer with the tabs activity. Before
 * each test a media content provider is registered and the app is launched, and the tabs activity
 * is kept for its pager and action bar. After each test the LocalBroadcastManager singleton is
 * cleared.
 */
package com.solrafen.snappii.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.R;
import com.solrafen.snappii.ui.activities.DrawActivity;
import com.solrafen.snappii.ui.activities.LocationInActivity;
import com.solrafen.snappii.ui.fragments.LocationInputFragment;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.TableInputItemView;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.STableValueBase;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-10: the "Forms" tab's form (form-main): pages and navigation, every input kind, validation and defaults. */
@RunWith(RobolectricTestRunner.class)
public class FormInputJobsTest {
    @Rule
    public final AppRunner app = new AppRunner();
    /**
     * The launched tabs activity; its pager chooses the form page and its action bar title names
     * that page.
     */
    private Activity tabs;

    @Before
    public void start() throws Exception {
        // Registered before launch, so the app's MediaStore calls go to AppRunner.MediaScanner.
        Robolectric.setupContentProvider(AppRunner.MediaScanner.class, MediaStore.AUTHORITY);
        tabs = app.launch(false);
        app.later();
    }

    @After
    public void stop() {
        // a new process on a device: no receivers of this run's screens are left for the next one
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void formPagesAndNavigationToAnotherFormAndBack() {
        assertEquals("Text", title());
        assertNotNull(tabs.findViewById(R.id.pagerTitleStrip));
        // Page 5 is the Actions page, and its button opens another form over it.
        page(5);
        assertEquals("Actions", title());
        app.tap("Open feedback form");
        assertEquals("Feedback", title());
        assertNotNull(view("f-name"));
        app.back();
        assertEquals("Actions", title());
        // Going back lands on the same pager page, not on the first one.
        assertEquals(5, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void framedFormSitsInItsScreenAndFullScreenFormOpensOnItsOwn() {
        app.more("Launchers");
        // The framed form's input is already in the Launchers screen, with no extra tap.
        assertNotNull(app.screenText(), view("fr-note"));
        app.tap("Full-screen form");
        assertEquals("Full screen", title());
        assertNotNull(view("fs-text"));
        app.back();
        assertNotNull(view("fr-note"));
    }

    @Test
    public void textInputsKeepTypedValuesAndSubmittedOnesGoToHistory() {
        app.fill("Full name", "Ann Lee").fill("Quantity", "3").fill("Price", "12.50").fill("Email", "ann@example.com").fill("Password", "secret1");
        // Each typed text is read back unchanged from the form value, with the price keeping its
        // trailing zero.
        assertEquals("Ann Lee|3|12.50|ann@example.com|secret1",
                value("c-name") + "|" + value("c-quantity") + "|" + value("c-price") + "|" + value("c-email") + "|" + value("c-password"));
        page(5);
        // Sends from page 5 and closes the dialogs that follow. The submitted name must then
        // appear in the history of c-name.
        app.tap("Send").tap("Ok").later().tap("OK").later();
        assertTrue(app.screenText(), PreferencesDelegate.getInstance().getHistoryForControl("c-name").contains("Ann Lee"));
    }

    @Test
    public void dateAndTimeComeFromThePickers() {
        click("c-visit");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so (2024, 2, 5) is 5 March 2024, which the form shows as
        // "3/5/24".
        date.updateDate(2024, 2, 5);
        date.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.settle();
        click("c-time");
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 14:30 shows as "2:30 PM" in the 12-hour format checked below.
        time.updateTime(14, 30);
        time.getButton(Dialog.BUTTON_POSITIVE).performClick();
        app.later();
        assertEquals("3/5/24", value("c-visit"));
        assertEquals("2:30 PM", value("c-time"));
        assertTrue(app.screenText().contains("3/5/24"));
    }

    @Test
    public void booleanRadioGroupAndChoiceLists() {
        page(1);
        click("c-active");
        click("c-agree");
        click("c-size-l");
        app.later();
        // The boolean shows "True", the checkbox "1", and the radio group takes the label of its
        // picked button.
        assertEquals("True|1|Large", value("c-active") + "|" + value("c-agree") + "|" + value("c-size"));
        // Picking L unchecks S.
        assertFalse(((CompoundButton) view("c-size-s")).isChecked());
        click("c-colors");
        app.tap("Red").tap("Blue").tap("OK");
        // The multi-choice shows its picks as text in its second child view.
        assertEquals("Red, Blue", ((TextView) ((ViewGroup) view("c-colors")).getChildAt(1)).getText().toString());
        click("c-category");
        app.tap("Museum").tap("OK").later();
        assertEquals("Museum", value("c-category"));
    }

    @Test
    public void locationIsPickedOnTheMapScreen() throws Exception {
        page(1);
        click("c-location");
        Activity picker = app.current();
        assertTrue(picker instanceof LocationInActivity);
        File snapshot = File.createTempFile("map", ".jpg");
        // Answers the picker with the result built by LocationInputFragment for 40.5, -74.25 and a
        // map snapshot file.
        app.answer(tabs, picker.getIntent(), Activity.RESULT_OK, LocationInputFragment.buildIntentResult(new LatLng(40.5, -74.25), 1, Uri.fromFile(snapshot)));
        SLocationValue location = (SLocationValue) form().getValue().getValueByControlId("c-location");
        assertEquals(40.5, location.getLatitude(), 0.0001);
        assertEquals(-74.25, location.getLongitude(), 0.0001);
    }

    @Test
    public void photoFromCameraAndGalleryAndADrawing() throws Exception {
        page(2);
        click("c-photo");
        // Item 1 of the photo dialog opens the camera, as the action check below confirms.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        app.settle();
        Intent camera = last();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera answers with no data, so the image must already be at the EXTRA_OUTPUT path
        // before the answer is delivered.
        writeJpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        app.answer(tabs, camera, Activity.RESULT_OK, null);
        String shot = pathOf("c-photo");
        assertTrue(shot, new File(Uri.parse(shot).getPath()).length() > 0);

        click("c-photo");
        // Item 0 of the photo dialog picks from the gallery.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        app.settle();
        Intent gallery = last();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = File.createTempFile("picked", ".jpg");
        writeJpeg(picked);
        app.answer(tabs, gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The gallery pick replaces the camera photo's path.
        assertFalse(shot.equals(pathOf("c-photo")));

        click("c-drawing");
        Activity draw = app.current();
        assertTrue(draw instanceof DrawActivity);
        app.screenshot(File.createTempFile("draw", ".png").getPath());
        View sign = draw.findViewById(R.id.sign_view);
        // One stroke from (10,10) to (60,40): down, move and up.
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        sign.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
        app.tap("Done");
        assertTrue(new File(Uri.parse(pathOf("c-drawing")).getPath()).length() > 0);
        // the drawing screen answers OK with nothing drawn: the stored drawing stays
        SBundle nothingDrawn = new SBundle("c-drawing");
        nothingDrawn.getBundle().putString(SImageInputView.ACTIVITY_RESULT_TYPE, SImageInputView.DRAW);
        nothingDrawn.setResultCode(Activity.RESULT_OK);
        nothingDrawn.setData(new Intent().putExtras(new Bundle()));
        ((SImageInputView) view("c-drawing")).onActivityResult(nothingDrawn);
        assertTrue(new File(Uri.parse(pathOf("c-drawing")).getPath()).length() > 0);
    }

    /** The device's PDF library draws the picked document's first page (see PdfRendererOnHost). */
    @Test
    @Config(shadows = {PdfRendererOnHost.class, PdfRendererOnHost.PageOnHost.class})
    public void audioVideoAndDocument() throws Exception {
        page(2);
        click("c-audio");
        Activity recorder = app.current();
        app.tap("Record");
        // Writes into the recorder's file between Record and Stop, because no real sound is
        // recorded.
        FileUtils.writeStringToFile((File) ReflectionHelpers.getField(recorder, "recordFile"), "sound", "UTF-8");
        app.tap("Stop");
        assertTrue(form().getValue().getValueByControlId("c-audio").toString(), new File(pathOf("c-audio")).exists());

        click("c-video");
        Intent video = last();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        // The video request asks for at most 15 seconds.
        assertEquals(15, video.getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, 0));
        app.answer(tabs, video, Activity.RESULT_OK, new Intent());
        // The stored path is the output path the app itself put in the intent.
        assertEquals(((Uri) video.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), pathOf("c-video"));

        click("c-document");
        Intent chooser = last();
        // The picker is a chooser that wraps a request for "application/pdf".
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        File pdf = File.createTempFile("doc", ".pdf");
        // Builds a one-page PDF with PDFBox, so there is a first page to render.
        PDDocument document = new PDDocument();
        document.addPage(new PDPage());
        document.save(pdf);
        document.close();
        app.answer(tabs, chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));
        SPdfFormValue picked = (SPdfFormValue) form().getValue().getValueByControlId("c-document");
        // The stored copy has the same length as the picked file and keeps its name at the end of
        // the path.
        assertEquals(pdf.length(), new File(picked.getPath()).length());
        assertTrue(picked.getPath().endsWith(pdf.getName()));
        assertTrue(new File(picked.getPreviewPath()).length() > 0);
    }

    @Test
    public void codeInputTakesTheScannedCode() throws Exception {
        page(2);
        ((View) view("c-qrcode")).performClick();
        // The scan intent is read from the application's started activities rather than from
        // app.outside.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("QR_CODE", scan.getStringExtra("SCAN_FORMATS"));
        // The answer carries SCAN_RESULT and SCAN_RESULT_FORMAT extras, and the code text becomes
        // the input's value.
        app.answer(tabs, scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "HELLO-42").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("HELLO-42", value("c-qrcode"));
    }

    @Test
    public void tableInputRowsAreAddedEditedAndDeletedAndTableSelectionChecksRows() {
        page(3);
        app.tap("Item");
        app.fill("Item", "Bolt").fill("Qty", "4").tap("Save");
        assertTrue(app.screenText().contains("Bolt"));
        app.find(TableInputItemView.class).getEditButton().performClick();
        app.settle();
        app.fill("Item", "Nut").tap("Save");
        assertTrue(app.screenText().contains("Nut"));
        // Editing changes the one row in place instead of adding a second row.
        assertEquals(1, ((STableInputValue) form().getValue().getValueByControlId("c-items")).getRows().size());
        app.find(TableInputItemView.class).getDeleteButton().performClick();
        app.settle();
        assertEquals(0, ((STableInputValue) form().getValue().getValueByControlId("c-items")).getRows().size());
        View cafe = AppRunner.find(app.root(), "Corner Cafe");
        // Climbs to the list row so its checkbox can be found.
        while (!(cafe.getParent() instanceof ListView)) {
            cafe = (View) cafe.getParent();
        }
        cafe.findViewById(R.id.checkbox).performClick();
        app.later();
        // Checking the Corner Cafe row puts one row in the table selection.
        assertEquals(1, ((STableValueBase) form().getValue().getValueByControlId("c-pick")).getRows().size());
        // the checks are cleared with no value, then a row is checked again
        view("c-pick").setValue(null);
        // Lets the cleared value reach the view before the row is checked again.
        app.settle();
        cafe.findViewById(R.id.checkbox).performClick();
        app.later();
        assertEquals(1, ((STableValueBase) view("c-pick").getValue()).getRows().size());
    }

    @Test
    public void requiredEmailAndPasswordAreValidatedWithTheirMessages() {
        app.fill("Email", "not-an-email");
        page(5);
        app.tap("Send");
        // With the name still empty, the required-fields message comes first, ahead of the bad
        // email.
        assertTrue(app.screenText(), app.screenText().contains("Please fill in all required fields"));
        app.tap("OK").fill("Full name", "Ann");
        page(5);
        app.tap("Send");
        // Once the name is filled, the email check is reached.
        assertTrue(app.screenText(), app.screenText().contains("Please enter a valid email address"));
        app.tap("OK").more("Sign up");
        // "short" is five characters, below the eight the sign-up form asks for.
        app.fill("Name", "Ann").fill("Email", "ann@example.com").fill("Password", "short").fill("Confirm password", "short").tap("Submit");
        assertTrue(app.screenText(), app.screenText().contains("Please enter at least 8 characters for a password"));
    }

    @Test
    public void defaultsComeFromDeviceAndUserTags() {
        // The phone input defaults to the device's maker and model.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, value("c-phone"));
        assertEquals("1", value("c-quantity"));
        // Before login the name has no default value.
        assertTrue(value("c-name") == null || value("c-name").isEmpty());
        app.more("Log in");
        app.fill("Email", "demo@example.com").fill("Password", "demo1234").tap("Submit").later().tap("Forms");
        // After logging in, the name input takes the user's name.
        assertEquals(app.screenText(), "Demo User", value("c-name"));
    }

    private void click(String controlId) {
        ((View) view(controlId)).performClick();
        app.settle();
    }

    /**
     * Returns the last intent the app started outward; an empty list throws
     * IndexOutOfBoundsException.
     */
    private Intent last() {
        return app.outside.get(app.outside.size() - 1);
    }

    /**
     * Writes a 20x20 JPEG at quality 90, creating the parent folders first, since the camera
     * output folder may not exist yet.
     */
    private static void writeJpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private String title() {
        return tabs.getActionBar().getTitle().toString();
    }

    private void page(int n) {
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(n);
        app.settle();
    }

    /**
     * null when the control has no value yet.
     */
    private String value(String controlId) {
        SValue value = form().getValue().getValueByControlId(controlId);
        return value == null ? null : value.getTextValue();
    }

    private String pathOf(String controlId) {
        // getPath is called by reflection because the media value types share no shown type that
        // declares it.
        return ReflectionHelpers.callInstanceMethod(form().getValue().getValueByControlId(controlId), "getPath");
    }

    private FormView form() {
        // Returns the FormView found by AppRunner.find in the current screen.
        return app.find(FormView.class);
    }

    /**
     * Returns the first SView with the control id, or null. Callers cast or click the result, so
     * an unknown id fails there.
     */
    private SView view(String controlId) {
        for (SView view : AppRunner.all(app.root(), SView.class, new ArrayList<SView>())) {
            if (controlId.equals(view.getControlId())) {
                return view;
            }
        }
        return null;
    }
}

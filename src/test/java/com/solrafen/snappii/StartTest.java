/*
 * Runs the app end to end under Robolectric through a fresh AppRunner rule per test. Each test
 * launches one build mode, types and taps by view id or label, then checks the current activity
 * and the screen text. launch(false) is the published build, launch(true) the preview build that
 * needs a login, and launch("superuser") the preview build with extra tools.
 */
package com.solrafen.snappii;

import android.support.v7.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.solrafen.snappii.preview.SnappiiNativeActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final AppRunner app = new AppRunner();

    @Test
    public void publishedAppShowsTheBundledDefinitionsTabs() {
        // The published build needs no login and opens TabBottomAppActivity on the definition
        // shipped with the app; "Forms" is read from the rendered tab labels.
        app.launch(false);
        assertTrue(app.current() instanceof TabBottomAppActivity);
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Forms"));
    }

    @Test
    public void previewAppLogsInAndOpensAnApp() {
        app.launch(true);
        assertTrue(app.current() instanceof SnappiiNativeActivity);
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login");
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Field Notes"));
        app.tap("Demo");
        assertTrue(app.current() instanceof TabBottomAppActivity);
        screen = app.screenText();
        assertTrue(screen, screen.contains("Forms"));
    }

    @Test
    public void previewAppListShowsTheNextPagesWhileScrolledToItsEnd() {
        for (int i = 1; i <= 25; i++) {
            // Clones the second app entry 25 times as ids 101 to 125, named "Survey 1" to "Survey
            // 25", so the list needs later pages before the last one can show.
            JsonObject more = app.server().getData().apps.get(1).getAsJsonObject().deepCopy();
            more.addProperty("id", 100 + i);
            more.addProperty("name", "Survey " + i);
            app.server().getData().apps.add(more);
        }
        app.launch(true);
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login");
        for (int i = 0; i < 2; i++) {
            // The second drag brings the progress row into view before the page (the 2nd one empty) arrives.
            RecyclerView list = app.find(RecyclerView.class);
            list.scrollBy(0, 100000);
            list.scrollBy(0, 100000);
            app.settle();
        }
        String screen = app.screenText();
        assertTrue(screen, screen.contains("Survey 25"));
    }

    @Test
    public void superUserBuildShowsBuildInfoAndOpensAnAppById() throws Exception {
        app.launch("superuser");
        app.type("txt_preview_login", "demo@example.com").type("txt_preview_password", "demo1234").tap("Login").longTap("Snappii");
        int number = app.current().getPackageManager().getPackageInfo(app.current().getPackageName(), 0).versionCode;
        String screen = app.screenText();
        // Expects a yyyy-mm-dd date on the line after "Build date" and, after "Build number",
        // exactly the package's versionCode on its own line.
        assertTrue(screen, screen.matches("(?s).*Build date\n\\d{4}-\\d\\d-\\d\\d\nBuild number\n" + number + "\n.*"));
        // Closes the build info dialog so the next taps reach the activity underneath.
        ShadowDialog.getLatestDialog().dismiss();
        app.tap("Open app by id").type("applicationId", "2").tap("Open");
        // The 0 default makes a missing "appid" extra fail this check.
        assertEquals(2, app.current().getIntent().getIntExtra("appid", 0));
        screen = app.screenText();
        assertTrue(screen, screen.contains("Forms") && screen.contains("More"));
    }
}

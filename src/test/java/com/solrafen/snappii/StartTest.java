package com.solrafen.snappii;

import com.solrafen.snappii.preview.SnappiiNativeActivity;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void publishedAppShowsTheBundledDefinitionsTabs() {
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
}

package com.solrafen.snappii;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The README's start command: starts the replacement server and the app from SplashScreen in the mode given by
 * -Dmode=published|preview|superuser, runs -Dinput (see AppRunner.input), prints what the screen shows and writes
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(8080).start();
        try {
            AppRunner app = new AppRunner();
            app.launch(System.getProperty("mode"));
            app.input(System.getProperty("input", ""));
            System.out.println("== " + app.current().getClass().getSimpleName() + "\n" + app.screenText());
            for (android.content.Intent intent : app.outside) {
                System.out.println("== sent to another app: " + intent);
            }
            app.screenshot("target/screen.png");
        } finally {
            server.stop();
        }
    }
}

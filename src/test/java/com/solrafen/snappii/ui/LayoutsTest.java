/*
 * Inflates each file in the layout resource folder under Robolectric and the app theme, and fails
 * with the layout's name when its inflation throws.
 */
package com.solrafen.snappii.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.solrafen.snappii.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // The path is relative to the working directory; where that folder is not found, list()
        // gives null and the loop throws NullPointerException.
        for (String file : new File("src/main/res/layout").list()) {
            String name = file.replace(".xml", "");
            try {
                // Reflection turns the file name into its R.layout id; the unattached FrameLayout
                // parent lets the root's layout attributes resolve.
                assertNotNull(inflater.inflate(R.layout.class.getField(name).getInt(null), new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + name, e);
            }
        }
    }
}

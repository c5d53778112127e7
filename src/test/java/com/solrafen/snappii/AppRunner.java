package com.solrafen.snappii;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.snappii.ui.activities.SplashScreen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: from its launcher, following every activity the app starts,
 * with taps and text fed to the screen; it reads back what the screen shows and writes a screenshot.
 * Intents for other apps are kept in {@link #outside} instead of being run.
 */
public class AppRunner {
    public final List<Intent> outside = new ArrayList<Intent>();
    private Activity current;

    /** Starts the app from SplashScreen; preview mode is the preview build's resources (values-mcc999). */
    public Activity launch(boolean preview) {
        if (preview) {
            RuntimeEnvironment.setQualifiers("+mcc999");
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setClass(RuntimeEnvironment.getApplication(), SplashScreen.class);
        return open(intent);
    }

    public Activity current() {
        return current;
    }

    /** Opens an activity of the app as the system would for the given intent, then lets the app run. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            current = Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return settle();
    }

    /** Runs the main looper and waits for background work until the app is quiet, following started activities;
     * the splash screen is waited out. */
    public Activity settle() {
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    return open(next);
                }
                outside.add(next);
            }
            if (!shadowOf(Looper.getMainLooper()).isIdle() || current instanceof SplashScreen) {
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 1500) {
                break;
            }
            sleep(50);
        }
        return current;
    }

    /** Clicks the first shown view whose text is the given one, in the front dialog if one shows. */
    public AppRunner tap(String text) {
        View view = find(root(), text);
        if (view == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\" on " + current.getClass().getSimpleName() + ":\n" + screenText());
        }
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        settle();
        return this;
    }

    /** Types into the view with the given id name. */
    public AppRunner type(String idName, String text) {
        int id = current.getResources().getIdentifier(idName, "id", current.getPackageName());
        TextView view = (TextView) root().findViewById(id);
        view.setText(text);
        settle();
        return this;
    }

    public AppRunner back() {
        current.onBackPressed();
        settle();
        return this;
    }

    /** Runs a short script: "tap:Text", "type:idName=text" or "back", separated by ';'. */
    public AppRunner input(String script) {
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("type:")) {
                String[] pair = step.substring(5).split("=", 2);
                type(pair[0], pair[1]);
            } else if (step.equals("back")) {
                back();
            }
        }
        return this;
    }

    /** The visible texts of the front window, one a line. */
    public String screenText() {
        StringBuilder out = new StringBuilder();
        collect(root(), out);
        return out.toString();
    }

    public void screenshot(String pngPath) throws IOException {
        View view = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream(pngPath);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    private View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

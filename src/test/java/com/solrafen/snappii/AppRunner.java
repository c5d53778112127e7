package com.solrafen.snappii;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.solrafen.snappii.ui.activities.SplashScreen;
import com.solrafen.snappii.ui.view.SMoreTabView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android would under Robolectric: from its launcher, following every activity the app starts,
 * with taps and text fed to the screen; it reads back what the screen shows and writes a screenshot.
 * Intents for other apps are kept in {@link #outside} instead of being run. As a test's rule, it runs the replacement
 * server on 127.0.0.1:8080 (the app's processorUrl) while the test runs.
 */
public class AppRunner extends ExternalResource {
    public final List<Intent> outside = new ArrayList<Intent>();
    private StubServer server;
    private final Deque<Activity> behind = new ArrayDeque<Activity>();
    private Activity current;

    @Override
    protected void before() throws IOException {
        serve(null);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public StubServer server() {
        return server;
    }

    /** (Re)starts the replacement server, on the given data folder (null: its own). */
    public StubServer serve(File data) throws IOException {
        if (server != null) {
            server.stop();
        }
        server = (data == null ? new StubServer(8080) : new StubServer(8080, data)).start();
        return server;
    }

    /** Starts the app from SplashScreen; preview mode is the preview build's resources (values-mcc999). */
    public Activity launch(boolean preview) {
        return launch(preview ? "preview" : "published");
    }

    /** Starts the app from SplashScreen in the mode: published, preview (values-mcc999) or superuser, the super-user
     * build's resources (values-mcc998). */
    public Activity launch(String mode) {
        if ("preview".equals(mode)) {
            RuntimeEnvironment.setQualifiers("+mcc999");
        } else if ("superuser".equals(mode)) {
            RuntimeEnvironment.setQualifiers("+mcc998");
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
            if (current != null) {
                behind.push(current);
            }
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
            if (current.isFinishing() && !behind.isEmpty()) {
                returnFrom(current, behind.pop());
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

    /** A finished screen of the app gives its result to the one that started it for one, which comes back. */
    private void returnFrom(Activity finished, Activity caller) {
        ShadowActivity.IntentForResult request = shadowOf(caller).peekNextStartedActivityForResult();
        if (request != null && finished.getComponentName().equals(request.intent.getComponent())) {
            shadowOf(caller).getNextStartedActivityForResult();
            answer(caller, request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        } else {
            current = caller;
        }
    }

    /** Clicks the first shown view whose text (else, as an icon's, whose description) is the given one, in the front
     * dialog if one shows. */
    public AppRunner tap(String text) {
        return press(text, false);
    }

    /** Long-presses the first shown view with the text, or the nearest view around it that takes long presses. */
    public AppRunner longTap(String text) {
        return press(text, true);
    }

    private AppRunner press(String text, boolean longPress) {
        View view = find(root(), text);
        for (View shown : all(root(), View.class, new ArrayList<View>())) {
            if (view == null && shown.getContentDescription() != null && text.contentEquals(shown.getContentDescription())) {
                view = shown;
            }
        }
        if (view == null) {
            throw new IllegalStateException("nothing shows \"" + text + "\" on " + current.getClass().getSimpleName() + ":\n" + screenText());
        }
        while (!(longPress ? view.isLongClickable() : view.isClickable()) && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (longPress) {
            view.performLongClick();
        } else {
            view.performClick();
        }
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

    /** Types into the shown field with the given hint, as a keyboard does, and waits out the inputs' change delay. */
    public AppRunner fill(String hint, String text) {
        for (EditText field : all(root(), EditText.class, new ArrayList<EditText>())) {
            if (field.getHint() != null && hint.contentEquals(field.getHint())) {
                field.setText("");
                InputConnection keyboard = field.onCreateInputConnection(new EditorInfo());
                keyboard.setComposingText(text, 1);
                keyboard.finishComposingText();
                return later();
            }
        }
        throw new IllegalStateException("no field " + hint + " on " + current.getClass().getSimpleName() + ":\n" + screenText());
    }

    /** Lets a second pass on the app's clock (delayed work such as typing debounce runs), then settles. */
    public AppRunner later() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return this;
    }

    /** Taps the list row (of the front window's lists) that shows the text, scrolling to it, as a finger does. */
    public AppRunner tapRow(String text) {
        if (!clickRow(text)) {
            throw new IllegalStateException("no row shows \"" + text + "\" on " + current.getClass().getSimpleName() + ":\n" + screenText());
        }
        return this;
    }

    /** Opens a tab listed under More, also where the list has not laid it out on screen; back leads to the list from
     * a tab opened there before. */
    public AppRunner more(String title) {
        tap("More");
        for (int i = 0; find(SMoreTabView.class) == null && i < 5; i++) {
            back();
        }
        return tapRow(title);
    }

    private boolean clickRow(String text) {
        for (AdapterView<?> list : all(root(), AdapterView.class, new ArrayList<AdapterView>())) {
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (holds(row, text)) {
                    list.setSelection(i);
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    settle();
                    return true;
                }
            }
        }
        return false;
    }

    /** Another app or screen answers the given activity's request: it comes to the front, pauses, gets the result
     * and resumes, as on a device. */
    public AppRunner answer(Activity activity, Intent request, int code, Intent data) {
        current = activity;
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performPause");
        shadowOf(activity).receiveResult(request, code, data);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "result"));
        return later();
    }

    /** The first shown view of the type in the front window. */
    public <T> T find(Class<T> type) {
        List<T> found = all(root(), type, new ArrayList<T>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** Every shown view of the type under the view. */
    public static <T> List<T> all(View view, Class<T> type, List<T> into) {
        if (!view.isShown()) {
            return into;
        }
        if (type.isInstance(view)) {
            into.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, into);
        }
        return into;
    }

    public AppRunner back() {
        current.onBackPressed();
        settle();
        return this;
    }

    /** Runs a short script: "tap:Text", "longtap:Text", "type:idName=text" or "back", separated by ';'. */
    public AppRunner input(String script) {
        for (String step : script.split(";")) {
            step = step.trim();
            if (step.startsWith("tap:")) {
                tap(step.substring(4));
            } else if (step.startsWith("longtap:")) {
                longTap(step.substring(8));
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

    /** The front window: the showing dialog's, else the current activity's. */
    public View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return current.getWindow().getDecorView();
    }

    /** The first shown view under the view whose text is the given one. */
    public static View find(View view, String text) {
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

    private static boolean holds(View row, String text) {
        if (row.getVisibility() != View.VISIBLE) {
            return false;
        }
        boolean holds = row instanceof TextView && text.contentEquals(((TextView) row).getText());
        for (int i = 0; !holds && row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            holds = holds(((ViewGroup) row).getChildAt(i), text);
        }
        return holds;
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

    /** The host's Play services map renderer, which cannot run here, stands in under the map fragment's map: it takes
     * every call and keeps the markers and lines drawn, in order; a marker it made tells the position it was made with. */
    public List<Object> mapReady(OnMapReadyCallback fragment) {
        List<Object> drawn = new ArrayList<Object>();
        CameraUpdateFactory.zza(renderer(ICameraUpdateFactoryDelegate.class, drawn, null));
        BitmapDescriptorFactory.zza(renderer(zze.class, drawn, null));
        fragment.onMapReady(new GoogleMap(renderer(IGoogleMapDelegate.class, drawn, null)));
        settle();
        return drawn;
    }

    /** What of the given kind was drawn on a map. */
    public static <T> List<T> drawn(List<Object> drawn, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Object shape : drawn) {
            if (type.isInstance(shape)) {
                found.add(type.cast(shape));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    private static <T> T renderer(Class<T> type, final List<Object> drawn, final Object madeWith) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                Object arg = args != null && args.length == 1 ? args[0] : null;
                if (arg instanceof PolylineOptions || arg instanceof MarkerOptions) {
                    drawn.add(arg);
                }
                Class<?> type = method.getReturnType();
                if (type == LatLng.class && madeWith instanceof MarkerOptions) {
                    return ((MarkerOptions) madeWith).getPosition();
                }
                return type.isInterface() ? renderer(type, drawn, arg) : type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
        });
    }

    /** The device's media scanner: a file handed to the camera is scanned and given back as its own uri. */
    public static class MediaScanner extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
    }
}

/*
 * Startup screen that first checks Google Play services, then clears the first-run preference and
 * resolves any incoming data URI to a local file. In preview mode a background thread waits up to
 * four seconds and then opens SnappiiNativeActivity. Otherwise TabBottomAppActivity opens at once
 * with app id, name and version extras. Either way the local file's URI is forwarded with
 * removeSourceFile set. A touch by a super user in preview cuts the wait short, and onDestroy
 * cancels a pending launch.
 */
package com.solrafen.snappii.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.preview.SnappiiNativeActivity;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;

import java.io.File;

/**
 * The Class SplashScreen. Splash Screen on startup.
 */
public class SplashScreen extends Activity {

    private final static String TAG = SplashScreen.class.getName();

    /**
     * Created only in preview mode. The thread object is also the monitor it waits on, which lets
     * onTouchEvent wake it.
     */
    private Thread mSplashThread;

    /**
     * Written on the UI thread in onDestroy and read on the splash thread, hence volatile.
     */
    private volatile boolean mSplashCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash_layout);

            // When services are missing, the splash stays up until the dialog's dismissal finishes
            // the activity. Returning here also skips the dumpable setting at the end.
            if (!checkGooglePlayServices(this)) {
                return;
            }

            Intent runIntent = this.getIntent();
            SharedPreferences settings = PreferencesDelegate.getSharedPreferences("appconfig");
            // The flag is stored as the string "true" or "false" and is flipped to "false" on the
            // first launch.
            final String firstRun = settings.getString("isFirstRun", "true");
            if (firstRun.equals("true")) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("isFirstRun", "false");
                editor.apply();
            }


            Uri openUri = null;
            if (runIntent != null && runIntent.getData() != null) {
                // Incoming data is resolved through IOUtils.resolveContent, and the next activity
                // receives a file URI for the result.
                File file = IOUtils.resolveContent(SplashScreen.this, "open_content", "", runIntent.getData());
                openUri = Uri.fromFile(file);
            }

            final Uri finalOpenUri = openUri;
            if (SnappiiApplication.getInstance().isPreview()) {
                mSplashThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Inside the anonymous Thread, this is the thread itself. wait()
                            // returns after 4000 ms or earlier when onTouchEvent notifies the same
                            // object. An interrupt is swallowed, and the cancel flag decides what
                            // happens next.
                            synchronized (this) {
                                wait(4000);
                            }
                        } catch (InterruptedException ex) {
                        }
                        // Once the activity has been destroyed, the thread exits without starting
                        // the next screen.
                        if (mSplashCancelled) {
                            return;
                        }

                        Intent intent = new Intent();
                        intent.setClass(SplashScreen.this.getBaseContext(), SnappiiNativeActivity.class);
                        if (finalOpenUri != null) {
                            intent.setData(finalOpenUri);
                            intent.putExtra("removeSourceFile", true);
                        }
                        startActivity(intent);
                        finish();
                    }
                };
                mSplashThread.start();

            } else {
                Intent intent = new Intent();
                intent.setClass(SplashScreen.this.getBaseContext(), TabBottomAppActivity.class);
                intent.putExtra("appid", getResources().getInteger(R.integer.appDbId));
                intent.putExtra("appname", getString(R.string.app_name));
                intent.putExtra("appversion", "9");
                intent.putExtra("isFinished", "false");
                intent.putExtra("itunesversion", "1.0.0");
                if (finalOpenUri != null) {
                    intent.setData(finalOpenUri);
                    intent.putExtra("removeSourceFile", true);
                }
                // The no-animation flag and overridePendingTransition(0, 0) together suppress the
                // transition in both directions.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                overridePendingTransition(0, 0);
                finish();

            }
        } catch (Exception e) {
            Log.e(TAG, "On splash screen show", e);
            Toast.makeText(
                    SplashScreen.this,
                    "App was launched incorrect. If you have problems with Snappii Preview App, try again later, please.",
                    Toast.LENGTH_LONG).show();
        }
        // Os.prctl exists only from Lollipop on. PR_SET_DUMPABLE with 1 marks the process as
        // dumpable, and failures are only logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Os.prctl(OsConstants.PR_SET_DUMPABLE, 1, 0, 0, 0);
            } catch (Exception ex) {
                Log.e(TAG, ex.getMessage(), ex);
            }
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        // Only a finger-down in preview mode by a super user ends the wait early. Every touch
        // event is consumed.
        if (evt.getAction() == MotionEvent.ACTION_DOWN) {
            if (mSplashThread != null && SnappiiApplication.getInstance().isPreview()) {
                if (SnappiiApplication.getInstance().isSuperUser()) {
                    synchronized (mSplashThread) {
                        mSplashThread.notifyAll();
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The splash drawable is set on resume and cleared to transparent on pause, so it is
        // attached only while the screen is visible.
        final View splashLayout = this.findViewById(R.id.splashLayout);
        splashLayout.setBackgroundResource(R.drawable.androidsplash);
    }

    @Override
    protected void onPause() {
        super.onPause();
        final View splashLayout = this.findViewById(R.id.splashLayout);
        splashLayout.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDestroy() {
        // The flag is set before the interrupt so that the woken thread sees the cancellation and
        // does not launch.
        mSplashCancelled = true;
        if (mSplashThread != null) {
            mSplashThread.interrupt();
        }
        super.onDestroy();
    }

    /**
     * Returns true when Play services are usable. Otherwise it shows either the library's
     * recoverable-error dialog or a plain non-cancelable alert, and returns false at once without
     * waiting. Dismissing either dialog finishes the given activity.
     */
    public static boolean checkGooglePlayServices(final Activity activity) {
        boolean returnResult = true;
        //GooglePlayServices - Check for the Android Play Services APK.
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            returnResult = false;
            final Dialog errorDlg;
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                errorDlg = GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000);
            } else {
                errorDlg = new AlertDialog.Builder(activity)
                        .setMessage("Can not load Google play services.")
                        .setTitle("Error")
                        .setCancelable(false)
                        .setPositiveButton(
                                "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .create();
            }
            errorDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    activity.finish();
                }
            });
            errorDlg.show();

        }
        return returnResult;
    }


}

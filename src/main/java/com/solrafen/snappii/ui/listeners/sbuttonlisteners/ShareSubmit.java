/*
 * Collects values for sharing when a share button is pressed and opens the next screen for them.
 * execute wraps the start of an AsyncTask in a Runnable. It hands that Runnable to a FormView's
 * updateValue when the parent is one, and runs it at once otherwise. The task shows a progress
 * dialog, then off the UI thread gathers an optional screenshot plus the non-empty values of
 * share-enabled buttons. It then dismisses the dialog and either starts ShareInputListActivity
 * with that list or, for predefined-only buttons, opens a plain-text send chooser, with the dialog
 * field shared between the task's pre and post steps.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.ui.activities.ShareInputListActivity;
import com.solrafen.snappii.ui.view.FormView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

public class ShareSubmit implements Executor {

    /**
     * Intent extra keys under which onPostExecute passes the collected values and the share
     * button's control id to ShareInputListActivity.
     */
    public static final String SHARE_DATA = "shareItems";
    public final static String SHARE_BUTTON_ID = "shareButtonId";
    private static final String TAG = ShareSubmit.class.getSimpleName();

    private SView view;
    private Context context;
    private SFormValue formValue;
    private ShareButton shareButton;
    private List<SnappiiButton> buttons;
    private View parentView;
    /**
     * Set in onPreExecute and dismissed in onPostExecute; stays null if showing the dialog threw,
     * which the null check in onPostExecute allows for.
     */
    private ProgressDialog dialog;

    public ShareSubmit(ShareButton shareButton, SView view, SFormValue formValue, List<SnappiiButton> buttons, View parentView) {
        this.shareButton = shareButton;
        this.formValue = formValue;
        this.view = view;
        // The SView is cast to View here and again for the screenshot, so it must be a View at
        // runtime or construction throws ClassCastException.
        this.context = ((View) view).getContext();
        this.buttons = buttons;
        this.parentView = parentView;
    }

    @Override
    public void execute() {

        Runnable process = new Runnable() {
            @Override
            public void run() {
                new ShareAsyncTask().execute();
            }
        };

        // Non-form parents start the task directly; a FormView receives the Runnable so the start
        // goes through its updateValue.
        if (parentView instanceof FormView) {
            final FormView formView = (FormView) parentView;
            formView.updateValue(process);
        } else {
            process.run();
        }
    }

    private class ShareAsyncTask extends AsyncTask<Void, Void, ArrayList<SValue>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = ProgressDialog.show(context, "", context.getString(R.string.loadingLabel), true);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }

        /**
         * Posted to the UI thread with runOnUiThread while the background thread waits on this
         * same object as its monitor.
         */
        private class ScreenshotRunnable implements Runnable {
            private volatile boolean screenshotFinished = false;

            @Override
            public void run() {
                ViewUtils.makeScreenShot(((View) view).getRootView());

                // The flag is set and notify called under the lock that the waiting thread holds
                // until it enters wait, so the notification cannot arrive before the wait starts.
                synchronized (this) {
                    screenshotFinished = true;
                    this.notify();
                }
            }

            private boolean isScreenshotFinished() {
                return screenshotFinished;
            }
        }

        @Override
        protected ArrayList<SValue> doInBackground(Void... params) {
            ArrayList<SValue> list;
            if (!shareButton.isSharePredefinedOnly()) {
                list = new ArrayList<SValue>();

                if (shareButton.isAttachScreenshot()) {
                    try {
                        ScreenshotRunnable doScreenshot = new ScreenshotRunnable();

                        // Requires the context to be an Activity; any other Context fails the cast
                        // here.
                        Activity parentActivity = (Activity) context;
                        // The lock is taken before posting, and the loop re-checks the flag so a
                        // spurious wakeup does not end the wait early.
                        synchronized(doScreenshot) {
                            parentActivity.runOnUiThread(doScreenshot);
                            while (!doScreenshot.isScreenshotFinished()) {
                                doScreenshot.wait();
                            }
                        }

                        SImageValue screen = new SImageValue();
                        // Reads the path ViewUtils recorded for the screenshot just taken; the
                        // image value carries only that path.
                        screen.setPath(ViewUtils.getScreenShotPath());
                        list.add(screen);
                    } catch (InterruptedException e) {
                        Log.e(getClass().getSimpleName(), e.getMessage());
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, Utils.getLocalString("screenShotError", "Error while taking screenshot"), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }

                // Only buttons with sharing enabled contribute, and a value is skipped when the
                // form has none for that control id or it is empty, so the list may end up empty.
                for (SnappiiButton snappiiButton : buttons) {
                    if (snappiiButton.isSharingEnabled()) {
                        final SValue value = formValue.getValueByControlId(snappiiButton.getControlId());
                        if (value != null && !value.isEmpty()) {
                            list.add(value);
                        }
                    }
                }

            } else {
                // Predefined-only buttons share the configured email content instead, so no values
                // are collected.
                list = new ArrayList<SValue>();
            }

            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SValue> shareItemList) {
            try {
                if (dialog != null) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }

            // The same flag read in doInBackground picks the branch, so the list reaching here is
            // always empty on the chooser path.
            if (!shareButton.isSharePredefinedOnly()) {
                Intent intent = new Intent(context, ShareInputListActivity.class);
                intent.putExtra(ShareSubmit.SHARE_DATA, shareItemList);
                intent.putExtra(ShareSubmit.SHARE_BUTTON_ID, shareButton.getControlId());

                context.startActivity(intent);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {shareButton.getEmailAddress()});
                intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
                // User tags in the configured message are replaced with the current user's info
                // before it becomes the body text.
                intent.putExtra(Intent.EXTRA_TEXT,
                        UserLoginInfo.replaceUserTags(shareButton.getMessage(), SnappiiApplication.getInstance().getUserInfo()));

                context.startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
            }
        }
    }
}

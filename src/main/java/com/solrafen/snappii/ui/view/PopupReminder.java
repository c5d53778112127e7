/*
 * Counts app launches per dialog type in shared preferences and shows a three-button reminder
 * dialog once the count reaches a threshold. Subclasses supply the preferences name, the texts and
 * the positive action. appLaunched raises the count, and showIfExceeds compares it with the
 * threshold, shows the dialog and resets the count. The dialog's positive and negative buttons set
 * a flag that makes both methods return early from then on.
 */
package com.solrafen.snappii.ui.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.solrafen.snappii.utils.PreferencesDelegate;

public abstract class PopupReminder {
    private static final String DO_NOT_SHOW_AGAIN_KEY = "do_not_show_again";
    private static final String LAUNCH_COUNT_KEY = "launch_count";

    private Context context;

    protected Context getContext() {
        return context;
    }

    public PopupReminder(Context context) {
        this.context = context;
    }

    public void appLaunched() {
        // getDialogType names the preferences store, so each subclass keeps its own count and
        // flag.
        SharedPreferences prefs = PreferencesDelegate.getSharedPreferences(getDialogType());
        if (prefs.getBoolean(DO_NOT_SHOW_AGAIN_KEY, false)) {
            return;
        }

        // A store with no count reads as 0, so the first counted launch stores 1.
        final int launch_count = prefs.getInt(LAUNCH_COUNT_KEY, 0) + 1;

        prefs.edit().putInt(LAUNCH_COUNT_KEY, launch_count).apply();
    }

    public boolean showIfExceeds(int showEveryLaunches) {
        boolean shown = false;
        SharedPreferences prefs = PreferencesDelegate.getSharedPreferences(getDialogType());
        if (prefs.getBoolean(DO_NOT_SHOW_AGAIN_KEY, false)) {
            return shown;
        }

        int launch_count = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        final SharedPreferences.Editor editor = prefs.edit();

        // Check to see if we should show the dialog.
        if (launch_count >= showEveryLaunches) {
            // With showEveryLaunches 3 and a count of 3, the dialog shows and the count goes back
            // to 0, so three more launches must pass before it can show again; a count of 2 is
            // written back unchanged.
            shown = true;
            showDialog(editor);
            launch_count = 0;
        }

        editor.putInt(LAUNCH_COUNT_KEY, launch_count).apply();

        return shown;
    }

    /**
     * The editor passed in is the one showIfExceeds applies, and the buttons reuse it later to
     * commit the flag.
     */
    private void showDialog(final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(getTitle());
        builder.setMessage(getMessage());

        builder.setPositiveButton(getPositiveButtonLabel(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The flag is committed only after the positive action returns, so an
                        // exception from that action leaves the flag unset.
                        getPositiveAction().run();
                        editor.putBoolean(DO_NOT_SHOW_AGAIN_KEY, true).commit();
                        dialogInterface.dismiss();
                    }
                });

        builder.setNegativeButton(getNegativeButtonLabel(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        editor.putBoolean(DO_NOT_SHOW_AGAIN_KEY, true).commit();
                        dialogInterface.dismiss();
                    }
                });

        // Remind me later leaves the flag unset, and because the count was already reset, the
        // dialog can return after another full threshold of launches.
        builder.setNeutralButton(getRemindMeLaterButtonLabel(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    protected abstract String getDialogType();

    protected abstract String getTitle();

    protected abstract String getMessage();

    protected abstract String getPositiveButtonLabel();

    protected abstract String getRemindMeLaterButtonLabel();

    protected abstract String getNegativeButtonLabel();

    protected abstract Runnable getPositiveAction();
}

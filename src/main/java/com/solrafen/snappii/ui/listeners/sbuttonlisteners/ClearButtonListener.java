/*
 * Clears the form when the parent view is a FormView, then resets its saved data; for any other
 * parent view execute does nothing.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.ui.view.FormView;

public class ClearButtonListener implements Executor {
    private Context context;
    private View parentView;

    public ClearButtonListener(Context context, View parentView) {
        this.context = context;
        this.parentView = parentView;
    }

    public void execute() {
        if (parentView instanceof FormView) {
            ((FormView) parentView).formClear(true);
            ((FormView) parentView).resetSavedData();
        }
    }
}

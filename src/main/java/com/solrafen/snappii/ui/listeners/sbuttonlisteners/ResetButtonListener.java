/*
 * Resets a form from a button. When the parent view is a FormView, its fields are reset with the
 * flag true and then its saved data is reset; any other parent view is left untouched.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.ui.view.FormView;

public class ResetButtonListener implements Executor {
    private Context context;
    private View parentView;

    public ResetButtonListener(Context context, View parentView) {
        this.context = context;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        if (parentView instanceof FormView) {
            ((FormView) parentView).reset(true);
            ((FormView) parentView).resetSavedData();
        }
    }
}

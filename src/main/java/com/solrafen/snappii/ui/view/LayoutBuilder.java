/*
 * Creates views for a list of config controls through an SViewFactory and adds them to an
 * ExpandableAbsoluteLayout. It then links custom buttons to their label views. The listener
 * brackets the build with onBuildStarted and onBuildFinished, decides through onPreCreated whether
 * each control is built, and is told about each view created. A failure for one control or during
 * linking is logged and the build goes on.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LayoutBuilder {
    private final static String TAG = LayoutBuilder.class.getSimpleName();

    public static void buildLayout(
            List<SnappiiButton> buttons,
            ExpandableAbsoluteLayout layout,
            DatasourceItem item,
            boolean noLabelResize,
            SViewFactory viewFactory,
            LayoutBuilderListener listener) {
        // Created views are collected so linking can run once all of them exist, whichever order
        // they were built in.
        List<SView> views = new ArrayList<>();

        if (listener != null) {
            listener.onBuildStarted();
        }
        // Auto layout stays off while views are added and is turned back on once all are in.
        layout.disableAutoLayout();
        for (SnappiiButton control : buttons) {
            // Without a listener no views are created at all. Radio groups are always skipped.
            if (listener != null) {
                try {
                    if (listener.onPreCreated(control)) {
                        if (control instanceof RadioGroup) {
                            continue;
                        }
                        SView view = viewFactory.createView(control, item, noLabelResize);
                        if (view == null) {
                            Log.e(TAG, "Cannot create View");
                            continue;
                        }
                        // The formula text is not evaluated here. A control with a viewing formula
                        // starts hidden, or visible when the formula is inverted. A control with
                        // an enabling formula starts disabled unless the formula is inverted.
                        Formula viewingFormula = control.getViewingFormula();
                        if (viewingFormula != null && StringUtils.isNotBlank(viewingFormula.getFormula())) {
                            ((View) view).setVisibility(viewingFormula.isInverted() ? View.VISIBLE : View.GONE);
                        }
                        Formula enablingFormula = control.getEnablingFormula();
                        if (enablingFormula != null && StringUtils.isNotBlank(enablingFormula.getFormula())) {
                            ((View) view).setEnabled(!enablingFormula.isInverted());
                        }
                        layout.addView(view);
                        listener.onViewCreated(control, view);
                        views.add(view);

                    }
                } catch (Exception e) {
                    // Catching per control means one failing control skips only its own view.
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        layout.enableAutoLayout();
        try {
            linkViews(views);
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        if (listener != null) {
            listener.onBuildFinished();
        }
    }

    /**
     * Each custom button whose config control names a linked control gets the first built view
     * with that control id as its linked label. If that control was not built, the button stays
     * unlinked.
     */
    private static void linkViews(List<SView> views) {
        for (SView view : views) {
            SnappiiButton control = SnappiiApplication.getConfig().getControlById(view.getControlId());
            if (view instanceof SCustomButtonView && StringUtils.isNotBlank(control.getLinkedControlId())) {
                for (SView linkedView : views) {
                    if (linkedView.getControlId().equals(control.getLinkedControlId())) {
                        ((SCustomButtonView) view).setLinkedLabel(linkedView);
                        break;
                    }
                }
            }
        }
    }

    public interface LayoutBuilderListener {
        boolean onPreCreated(SnappiiButton control);

        void onViewCreated(SnappiiButton control, SView view);

        void onBuildStarted();

        void onBuildFinished();
    }

}

/*
 * Opens the form for a control id by pushing a new form value onto the form manager. execute
 * builds a fresh SFormValue for the control and attaches the caller's form value to it as a
 * control value. When there is a caller's value, it also gives the new form an empty data-source
 * item, a child of the caller's item if there is one. For controls that are neither forms nor
 * containers, it also counts an ad opportunity.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SFormValue;

public class SFormButtonClick implements Executor {

    private static final String TAG = SFormButtonClick.class.getSimpleName();

    private String controlId;
    private SFormValue formValue;

    public SFormButtonClick(String controlId) {
        this(controlId, null);
    }

    public SFormButtonClick(String controlId, SFormValue formValue) {
        this.controlId = controlId;
        this.formValue = formValue;
    }

    protected String getControlId() {
        return controlId;
    }

    protected SFormValue getFormValue() {
        return formValue;
    }

    @Override
    public void execute() {
        FormManager.NavigationAction na = FormManager.NavigationAction.DEFAULT;
        SFormValue formValue1 = new SFormValue(controlId);
        // With no caller's form value, the new form gets no data-source item at all. A caller's
        // value without an item gives a standalone empty item.
        if (formValue != null) {
            if (formValue.getDatasourceItem() != null) {
                formValue1.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), null));
            } else {
                formValue1.setDatasourceItem(DatasourceItem.createEmpty());
            }
        }
        formValue1.addControlValue(formValue);

        SnappiiButton snappiiButton = SnappiiApplication.getConfig().getControlById(getControlId());
        // The control id must resolve to a configured control, since the result is dereferenced.
        // When interstitial ads are enabled on custom button views, the ad bounds count goes up by
        // one, for example from 2 to 3.
        if (!(snappiiButton instanceof UniversalFormControl) && !snappiiButton.isControlContainer()) {
            InterstitialAdSettings interstitialAdSettings = SnappiiApplication.getConfig().getInterstitialAdSettings();
            if (interstitialAdSettings != null && interstitialAdSettings.isShowAdsOnCustomButtonViews()) {
                int currentBounds = SnappiiApplication.getInstance().getAdBoundsCount() + 1;
                SnappiiApplication.getInstance().setAdBoundsCount(currentBounds);
            }
        }

        SnappiiApplication.getFormManager().pushForm(formValue1, na);
    }

}

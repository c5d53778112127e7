/*
 * Keeps radio buttons and their group entries consistent within one form value. Each radio value
 * names its group by id, and the group's own entry in the form holds the chosen text.
 * onValueUpdated handles a single change. updateValues pushes group text down into the radio
 * values, and updateGroupsValue pushes checked radio text up into the groups. showRecalculated
 * enables a group's validators only while one of its radios is visible.
 */
package com.solrafen.snappii.ui.view;

import android.util.Log;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.interfaces.Validator;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SRadioInputValue;
import com.solrafen.snappii.values.SValue;

import java.util.Collection;
import java.util.List;

public class RadioInputManager {
    private static final String TAG = RadioInputManager.class.getSimpleName();

    private SFormValue formValue;

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    public SValue onValueUpdated(SRadioInputValue value, Collection<SView> views) {
        // The radio value is stored in the form before the group lookup, so it is recorded even
        // when null is returned.
        formValue.addControlValue(value);
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
        if (radioGroupValue == null) {
            // radio group not in this form
            return null;
        }
        if (value.isChecked()) {
            String valueGroupId = value.getGroupId();
            String valueControlId = value.getControlId();
            // Checking one radio unchecks every other radio view of the same group, matched by
            // group id and told apart by control id, and each changed value is set back on its
            // view.
            for (SView view : views) {
                if (view instanceof SRadioInputView) {
                    SRadioInputView inputView = (SRadioInputView) view;
                    SRadioInputValue inputValue = inputView.getValue();
                    if (valueGroupId.equals(inputValue.getGroupId())) {
                        if (!valueControlId.equals(inputValue.getControlId())) {
                            inputValue.setChecked(false);
                            inputView.setValue(inputValue);
                        }
                    }
                }
            }
            radioGroupValue.setTextValue(value.getTextValue());
            // An empty text leaves the group marked empty, as if nothing were chosen.
            radioGroupValue.setEmpty(value.getTextValue().isEmpty());
        }
        return radioGroupValue;
    }

    public void showRecalculated(
            String groupId, List<SView> views) {
        // The group counts as enabled if any of its radio views is visible; with none visible, its
        // validators are disabled.
        boolean isGroupEnable = false;
        for (SView view : views) {
            if (view instanceof SRadioInputView) {
                if (groupId.equals(((SRadioInputView) view).getValue().getGroupId())
                        && ((View) view).getVisibility() == View.VISIBLE) {
                    isGroupEnable = true;
                    break;
                }
            }
        }
        // The config control with this id is cast to RadioGroup, so the id must name a radio
        // group.
        RadioGroup radioGroupInput = (RadioGroup) SnappiiApplication.getConfig().getControlById(groupId);
        if (radioGroupInput == null) {
            Log.e(TAG, "Radio group with id = " + groupId + " not found");
        } else {
            for (Validator validator : radioGroupInput.getValidators()) {
                validator.setEnabled(isGroupEnable);
            }
        }
    }

    public void createEmptyValues(Collection<SView> views) {
        for (SView view : views) {
            if (view instanceof SRadioInputView) {
                SRadioInputView inputView = (SRadioInputView) view;
                SRadioInputValue inputValue = inputView.getValue();
                inputValue.setEmpty(true);
                inputValue.setDefault(false);
                formValue.addControlValue(inputValue);
            }
        }
    }

    public void updateValues() {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                updateValue((SRadioInputValue) value);
            }
        }
    }

    public void updateValue(SRadioInputValue value) {
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
        if (radioGroupValue != null && !radioGroupValue.isEmpty()) {
            // With group text "b", a radio with text "b" becomes checked and one with "a"
            // unchecked; an absent or empty group leaves the flag as it was.
            boolean hasChecked = radioGroupValue.getTextValue().equals(value.getTextValue());
            value.setChecked(hasChecked);
        }
    }

    public void updateGroupsValue() {
        updateGroupsValue(formValue);
    }

    public static void updateGroupsValue(SFormValue formValue) {
        // If several radios of one group are checked, the one met last in getValues order sets the
        // group text.
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                SRadioInputValue inputValue = (SRadioInputValue) value;
                if (inputValue.isChecked()) {
                    SValue radioGroupValue = formValue.getValueByControlId(inputValue.getGroupId());
                    if (radioGroupValue != null) {
                        radioGroupValue.setTextValue(inputValue.getTextValue());
                        radioGroupValue.setEmpty(inputValue.getTextValue().isEmpty());
                    }
                }
            }
        }
    }
}

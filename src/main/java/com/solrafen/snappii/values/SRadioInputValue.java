/*
 * Keeps a radio input's group id and checked state next to the base text and flags. copyTo carries
 * both fields into a clone, which then takes the new id.
 */
package com.solrafen.snappii.values;

/**
 * Radio input value: the input's text, the radio group it belongs to and its checked state.
 */
public class SRadioInputValue extends SValue {

    private String groupId;
    /**
     * Checked state, kept apart from the empty flag; createEmpty leaves it false.
     */
    private boolean checked;

    public SRadioInputValue() {
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SRadioInputValue other) {
        super.copyTo(other);
        other.groupId = groupId;
        other.checked = checked;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public static SRadioInputValue createEmpty() {
        SRadioInputValue value = new SRadioInputValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SRadioInputValue clone(String newControlId) {
        SRadioInputValue cloned = new SRadioInputValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

package com.solrafen.snappii.values;

/**
 * Image value: the image path (local file or URL) with the text of the control.
 */
public class SImageValue extends SFileValue {

    public SImageValue() {
    }

    public SImageValue(String controlId) {
        super(controlId);
    }

    public static SImageValue createEmpty() {
        SImageValue value = new SImageValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SImageValue clone(String newControlId) {
        SImageValue cloned = new SImageValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

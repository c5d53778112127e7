/*
 * Audio kind of file value, adding its own empty factory and a clone that returns the audio type.
 */
package com.solrafen.snappii.values;

/**
 * Audio value: the path of the recorded or played audio file.
 */
public class SAudioValue extends SFileValue {

    public SAudioValue() {
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    public static SAudioValue createEmpty() {
        SAudioValue value = new SAudioValue();
        value.setEmpty(true);
        return value;
    }

    @Override
    public SAudioValue clone(String newControlId) {
        // Copies the inherited fields through copyTo, then gives the clone the new control id.
        SAudioValue cloned = new SAudioValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}

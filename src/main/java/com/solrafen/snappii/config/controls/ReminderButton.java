/*
 * A SnappiiButton subtype with no extra fields, built either by copying another button or from a
 * control id alone.
 */
package com.solrafen.snappii.config.controls;

/**
 * Snapapp Button to open Reminder tab(control)
 *
 */
public class ReminderButton extends SnappiiButton {

    public ReminderButton(SnappiiButton button) {
        super(button);
    }

    public ReminderButton(String controlId) {
        super();
        setControlId(controlId);
    }
}

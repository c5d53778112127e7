package com.solrafen.snappii.config.controls;

/**
 * "Signup" layer.<br/>
 * Use such layer to activate signup control.
 *
 */
public class SignupButton extends SnappiiButton {

    public SignupButton(SnappiiButton button) {
        super(button);
    }

    /**
     * Starts from an empty base button; only the control id is set.
     */
    public SignupButton(String controlId) {
        super();
        setControlId(controlId);
    }
}

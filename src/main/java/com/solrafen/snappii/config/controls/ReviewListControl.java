/*
 * A SnappiiButton subtype with no extra state, created empty or copied from a button.
 */
package com.solrafen.snappii.config.controls;

public class ReviewListControl extends SnappiiButton {

    public ReviewListControl() {
        super();
    }

    public ReviewListControl(SnappiiButton button) {
        super(button);
    }
}

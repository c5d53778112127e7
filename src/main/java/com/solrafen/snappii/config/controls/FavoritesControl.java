/*
 * A SnappiiButton subtype with no extra state, built from a parent button or a control id.
 */
package com.solrafen.snappii.config.controls;

public class FavoritesControl extends SnappiiButton {
    public FavoritesControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public FavoritesControl(String controlId) {
        setControlId(controlId);
    }
}

/*
 * A SnappiiButton subtype with no fields of its own, built from another control or from an id.
 */
package com.solrafen.snappii.config.controls;

public class NearbyBusinessListControl extends SnappiiButton {

    public NearbyBusinessListControl(SnappiiButton ctrl) {
        super(ctrl);
    }

    public NearbyBusinessListControl(String id) {
        setControlId(id);
    }

}

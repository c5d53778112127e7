/*
 * A SnappiiButton subtype that adds no state, built from another control or from an id.
 */
package com.solrafen.snappii.config.controls;

public class NearbyItemControl extends SnappiiButton {

    public NearbyItemControl(SnappiiButton ctrl) {
        super(ctrl);
    }

    public NearbyItemControl(String id) {
        setControlId(id);
    }

}

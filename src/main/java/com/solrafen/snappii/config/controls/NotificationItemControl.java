/*
 * A SnappiiButton subtype with no fields of its own, built from another control or an id.
 */
package com.solrafen.snappii.config.controls;

public class NotificationItemControl extends SnappiiButton {

    public NotificationItemControl(SnappiiButton ctrl) {
        super(ctrl);
    }

    public NotificationItemControl(String id) {
        setControlId(id);
    }
}

/*
 * A SnappiiButton subtype that adds no state, built either from another control or from an id.
 */
package com.solrafen.snappii.config.controls;

public class NotificationsControl extends SnappiiButton {


    public NotificationsControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public NotificationsControl(String id) {
        setControlId(id);
    }


}

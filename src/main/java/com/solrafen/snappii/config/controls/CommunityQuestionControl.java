/*
 * A button with no state of its own, built from an existing button or from a control id alone.
 */
package com.solrafen.snappii.config.controls;

public class CommunityQuestionControl extends SnappiiButton {
    public CommunityQuestionControl(SnappiiButton snappiiButton) {
        super(snappiiButton);
    }

    public CommunityQuestionControl (String controlId) {
        this.setControlId(controlId);
    }

}

/*
 * A PostToSocialButton subtype that adds only constructors, including one that copies another
 * instance's text settings.
 */
package com.solrafen.snappii.config.controls;

public class PostFacebookButton extends PostToSocialButton {

    public PostFacebookButton(SnappiiButton ctrl) {
        super(ctrl);
    }

    public PostFacebookButton(String id) {
        setControlId(id);
    }

    /**
     * Runs the SnappiiButton constructor, then copies the two text fields that constructor does
     * not set.
     */
    public PostFacebookButton(PostFacebookButton ctrl) {
        this((SnappiiButton) ctrl);
        textFieldId = ctrl.textFieldId;
        postText = ctrl.postText;
    }

}

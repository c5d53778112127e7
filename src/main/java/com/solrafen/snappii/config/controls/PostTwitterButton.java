/*
 * A PostToSocialButton subtype whose copy constructor also copies the post text and text field id.
 */
package com.solrafen.snappii.config.controls;

public class PostTwitterButton extends PostToSocialButton {

    public PostTwitterButton(SnappiiButton ctrl) {
        super(ctrl);
    }

    /**
     * Copies the base state through the SnappiiButton constructor, then the two text fields.
     */
    public PostTwitterButton(PostTwitterButton ctrl) {
        this((SnappiiButton) ctrl);
        textFieldId = ctrl.textFieldId;
        postText = ctrl.postText;
    }

}

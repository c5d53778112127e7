/*
 * A SnappiiButton that holds the text to post and the id of a field to take text from. Both are
 * kept as plain strings for the Facebook and Twitter subtypes to read and copy.
 */
package com.solrafen.snappii.config.controls;

public class PostToSocialButton extends SnappiiButton {

    /**
     * Both fields start as "" rather than null. They are protected so that subclass copy
     * constructors can copy them directly.
     */
    protected String postText = "";
    protected String textFieldId = "";

    public PostToSocialButton() {
    }

    public PostToSocialButton(SnappiiButton ctrl) {
        super(ctrl);
    }

    public PostToSocialButton(String id) {
        setControlId(id);
    }

    public String getPostText() {
        return postText;
    }

    public void setPostText(String postText) {
        this.postText = postText;
    }

    public String getTextFieldId() {
        return textFieldId;
    }

    public void setTextFieldId(String textFieldId) {
        this.textFieldId = textFieldId;
    }


}

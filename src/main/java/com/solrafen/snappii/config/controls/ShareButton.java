/*
 * Holds the settings of a share button: an email address, subject and message, a list of share
 * option strings, an optional list of child buttons, and flags for attaching a screenshot and for
 * sharing predefined content only. The SHARE_OPTION_ constants name the share options as strings.
 * getShareOptions and getButtons return the stored lists themselves, so changes a caller makes to
 * them change this button.
 */
package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.List;

public class ShareButton extends SnappiiButton {
    public static final String TAG = ShareButton.class.getSimpleName();

    public static final String SHARE_OPTION_SMS = "sms";
    public static final String SHARE_OPTION_EMAIL = "email";
    public static final String SHARE_OPTION_CONTACT = "contact";
    public static final String SHARE_OPTION_BOARD = "board";
    public static final String SHARE_OPTION_PRINT = "print";
    public static final String SHARE_OPTION_CAMERA_ROLL = "roll";
    public static final String SHARE_OPTION_FACEBOOK = "facebook";
    public static final String SHARE_OPTION_TWITTER = "twitter";
    public static final String SHARE_OPTION_WEIBO = "weibo";

    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    /**
     * Starts empty rather than null; setShareOptions replaces the reference, so passing null makes
     * getShareOptions return null.
     */
    private ArrayList<String> shareOptions = new ArrayList<String>();
    /**
     * Null until setButtons is called.
     */
    private List<SnappiiButton> buttons = null;
    /**
     * Has no initializer, so it starts false, like isSharePredefinedOnly.
     */
    private boolean isAttachScreenshot;
    private boolean isSharePredefinedOnly = false;

    public ShareButton(SnappiiButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ArrayList<String> getShareOptions() {
        return shareOptions;
    }

    public void setShareOptions(ArrayList<String> shareOptions) {
        this.shareOptions = shareOptions;
    }

    public List<SnappiiButton> getButtons() {
        return buttons;
    }

    public void setButtons(List<SnappiiButton> buttons) {
        this.buttons = buttons;
    }

	public boolean isAttachScreenshot() {
		return isAttachScreenshot;
	}

	public void setAttachScreenshot(boolean isAttachScreenshot) {
		this.isAttachScreenshot = isAttachScreenshot;
	}

    public boolean isSharePredefinedOnly() {
        return isSharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean isSharePredefinedOnly) {
        this.isSharePredefinedOnly = isSharePredefinedOnly;
    }
}

/*
 * Holds an email button's address, body text and the string ids of the fields that supply them.
 * The copy constructor copies the base button state first and then the four email fields.
 * emailTextFieldId has no initialiser, so every constructor sets it.
 */
package com.solrafen.snappii.config.controls;

public class EmailButton extends SnappiiButton {
	private String emailAddress = "";
	private String emailText = "";
	private String emailFieldId = "";
	private String emailTextFieldId;


    public EmailButton(SnappiiButton parent) {
		super(parent);
        emailTextFieldId = "";
	}

    public EmailButton(String controlId) {
        emailTextFieldId = "";
        setControlId(controlId);
    }

	public EmailButton(EmailButton oldEmail) {
		// The cast picks the SnappiiButton constructor instead of calling this one again. That
		// constructor sets emailTextFieldId to "", and the next lines overwrite it.
		this((SnappiiButton) oldEmail);
		emailAddress = oldEmail.emailAddress;
		emailFieldId = oldEmail.emailFieldId;
        emailTextFieldId = oldEmail.emailTextFieldId;
		emailText = oldEmail.emailText;
	}

	public String getEmailText() {
		return emailText;
	}

	public void setEmailText(String emailText) {
		this.emailText = emailText;
	}

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }

    public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailFieldId(String emailFieldId) {
		this.emailFieldId = emailFieldId;
	}

	public String getEmailFieldId() {
		return emailFieldId;
	}
}

package com.solrafen.snappii.config.controls;

/**
 * Lets the user pick a photo and send it by email to emailAddress with the given subject.
 */
public class EmailPhotoButton extends SnappiiButton {
	private String emailAddress = "";
	private String subject = "";

	public EmailPhotoButton(SnappiiButton button) {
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
}

package com.solrafen.snappii.network.transferobjects;

/**
 * Credentials read from a login form, with the message to show when the login succeeds.
 */
public class LoginValue {
	private String email;
	private String password;
	private String successMessage;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSuccessMessage() {
		return successMessage;
	}

	public void setSuccessMessage(String successMessage) {
		this.successMessage = successMessage;
	}
}

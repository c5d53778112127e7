/*
 * Defines a login form control with constant keys "email" and "password", a default-form flag and
 * login info shared with subclasses. Only the flag has accessors here.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.UserLoginInfo;

public class LoginControl extends UniversalFormControl {
	public static final String EMAIL = "email";
	public static final String PASSWORD = "password";
	protected boolean isDefaultForm;
	protected UserLoginInfo loginInfo;

	public LoginControl() {
		super();
	}

	public LoginControl(SnappiiButton snappiiButton) {
		super(snappiiButton);
	}

	public boolean isDefaultForm() {
		return isDefaultForm;
	}

	public void setDefaultForm(boolean isDefaultForm) {
		this.isDefaultForm = isDefaultForm;
	}

}

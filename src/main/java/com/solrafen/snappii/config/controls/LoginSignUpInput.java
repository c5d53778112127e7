/*
 * Defines an abstract form input that JSON can mark as a login field or a sign-up field. The JSON
 * constructor parses that marking right after the parent copy.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public abstract class LoginSignUpInput extends FormInput {
	private static final String TAG = LoginSignUpInput.class.getSimpleName();

	public static final String LOGIN_FIELD_KEY = "loginField";
	public static final String SIGN_UP_FIELD_KEY = "signUpField";

	private String loginField;
	// login field or sign up field as regular input
	private boolean isLoginField = false;
	/**
	 * Set only when the sign-up key is read and the login key is absent.
	 */
	private boolean isSugnupField = false;

	protected LoginSignUpInput() {
	}

	/**
	 * @param button
	 */
	protected LoginSignUpInput(SnappiiButton button) {
		super(button);
	}
	
	
	protected LoginSignUpInput(SnappiiButton button, JsonObject jobj) {
		super(button);
		parseFromJson(jobj);
	}

	/**
	 * The flags are reset first, then the login key is checked before the sign-up key. If both
	 * keys exist, only isLoginField is set and the login value is kept. If neither exists, both
	 * flags stay false and loginField keeps its current value. Either key's value ends up in
	 * loginField.
	 */
	private void parseFromJson(JsonObject jobj) {
		this.isLoginField = false;
		this.isSugnupField = false;
		JsonElement jsonElement = null;
		if (jobj.has(LOGIN_FIELD_KEY)) {
			jsonElement = jobj.get(LOGIN_FIELD_KEY);
			this.isLoginField = true;
		}
		else if (jobj.has(SIGN_UP_FIELD_KEY)) {
			jsonElement = jobj.get(SIGN_UP_FIELD_KEY);
			this.isSugnupField = true;
		}
		if (jsonElement != null) {			
			this.setLoginField(jsonElement.getAsString());
		}
	}

	public String getLoginField() {
		return loginField;
	}

	public void setLoginField(String loginField) {
		this.loginField = loginField;
	}

	public boolean isLoginField() {
		return isLoginField;
	}

	public boolean isSugnupField() {
		return isSugnupField;
	}
		
}

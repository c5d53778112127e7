/*
 * Abstract base class for form inputs. It holds a required flag, autofill and input-history
 * switches, a parameter name and a list of validators, and passes the parent button to
 * SnappiiButton. Subclasses add the type-specific fields and parsing.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.interfaces.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FormInput extends SnappiiButton {
	private final static String TAG = FormInput.class.getSimpleName();
	private boolean required;
	private boolean enableAutoFill = false;
	private boolean isSaveInputHistory = false;
	/**
	 * Created once and has no setter. The getter returns this same list, so validators added
	 * through it belong to this input.
	 */
	private List<Validator> validators = new ArrayList<Validator>();
	private String parameterName;
	private boolean isSharingEnabled;


	protected FormInput() {
	}

	protected FormInput(SnappiiButton oldButton) {
		super(oldButton);
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}


	public List<Validator> getValidators() {
		return validators;
	}

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public boolean isEnableAutoFill() {
		return enableAutoFill;
	}

	public void setEnableAutoFill(boolean enableAutoFill) {
		this.enableAutoFill = enableAutoFill;
	}

	public boolean isSaveInputHistory() {
		return isSaveInputHistory;
	}

	public void setSaveInputHistory(boolean saveInputHistory) {
		isSaveInputHistory = saveInputHistory;
	}
}

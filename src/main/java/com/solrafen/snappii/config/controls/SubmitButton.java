/*
 * Button settings for a submit action, held as flags and an optional custom command string; all
 * values start at their defaults and are changed only through the setters.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.interfaces.Executor;

public class SubmitButton extends SnappiiButton {

	/**
	 * Starts true, so a new button is in general mode until setGeneralMode(false) is called.
	 */
	private boolean generalMode = true;
	/**
	 * Starts false, so validation is applied unless the setter turns it off.
	 */
	private boolean ignoreValidation = false;
	private boolean showMessages;
	private String customCommand;
	private Executor executor;

	public SubmitButton(SnappiiButton node) {
		super(node);
	}

	public boolean isGeneralMode() {
		return generalMode;
	}

	public void setGeneralMode(boolean generalMode) {
		this.generalMode = generalMode;
	}

	public boolean isIgnoreValidation() {
		return ignoreValidation;
	}

	public void setIgnoreValidation(boolean ignoreValidation) {
		this.ignoreValidation = ignoreValidation;
	}

	public boolean isShowMessages() {
		return showMessages;
	}

	public void setShowMessages(boolean showMessages) {
		this.showMessages = showMessages;
	}

	public String getCustomCommand() {
		return customCommand;
	}

	public void setCustomCommand(String customCommand) {
		this.customCommand = customCommand;
	}
}

package com.solrafen.snappii.config;

/**
 * When a control shows its help message: the config's "helpMode" number.
 */
public enum HelpMessageMode {
	NONE(0), ONCE(1), ALWAYS(2);

	private final int value;

	HelpMessageMode(int value) {
		this.value = value;
	}

	public static HelpMessageMode fromInt(int value) {
		for (HelpMessageMode mode : values()) {
			if (mode.value == value) {
				return mode;
			}
		}
		return NONE;
	}
}

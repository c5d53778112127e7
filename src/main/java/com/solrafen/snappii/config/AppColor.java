package com.solrafen.snappii.config;

import android.graphics.Color;

import java.io.Serializable;

/**
 * A theme colour as the config gives it: alpha from 0 to 1, channels from 0 to 255.
 */
public class AppColor implements Serializable {
	private double alpha;
	private int red;
	private int green;
	private int blue;

	public AppColor(double alpha, int red, int blue, int green) {
		this.alpha = alpha;
		this.red = red;
		this.blue = blue;
		this.green = green;
	}

	public double getAlpha() {
		return alpha;
	}

	public int getRed() {
		return red;
	}

	public int getGreen() {
		return green;
	}

	public int getBlue() {
		return blue;
	}

	public int toColor() {
		return Color.argb((int) Math.round(alpha * 255), red, green, blue);
	}
}

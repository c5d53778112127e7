package com.solrafen.snappii.config.controls;

import java.io.Serializable;

/**
 * Position and size of a control on its layer, in screen pixels. A width or height of -1 means
 * match the parent and -2 means wrap the content.
 */
public class SnappiiFrame implements Serializable {
	private double top;
	private double left;
	private double width;
	private double height;

	public SnappiiFrame() {
	}

	public SnappiiFrame(double width, double height) {
		this.width = width;
		this.height = height;
	}

	public SnappiiFrame(double top, double left, double width, double height) {
		this.top = top;
		this.left = left;
		this.width = width;
		this.height = height;
	}

	public double getTop() {
		return top;
	}

	public void setTop(double top) {
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(double left) {
		this.left = left;
	}

	public double getWidth() {
		return width;
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public double getHeight() {
		return height;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}

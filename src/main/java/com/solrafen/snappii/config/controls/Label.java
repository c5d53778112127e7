/*
 * Defines a label built from an existing button, holding text style settings and a field id for
 * bound text. setText stores the raw text, and getText expands tags on every read. So the result
 * can change with the current user, device or subscription state. getTitle and setTitle go through
 * the same text, making the title and the text one value.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AppColor;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.utils.Utils;

public class Label extends SnappiiButton implements HasFieldId {
	/**
	 * Stored as a string, with "NO" as its default.
	 */
	private String			autoHeight				= "NO";
	private int				adjustsFontSizeToWidth;
	private AppColor		color;
	private double			fontSize;
	private double			minFontSize;
	private int				numberOfLines;
	private String			text					= "";
	private String			textAlignment			= "";
	private String			verticalAlign			= "";
	private String			textVerticalAlignment	= "";
	private FieldId			textFieldId				= FieldId.EMPTY;
	private boolean			isForButton;
	/**
	 * -1 until a data source is assigned.
	 */
	private int 			dataSourceId			= -1;
	 
	public Label(SnappiiButton button) {
		super(button);
		// The frame is set again from the source button after the parent copy constructor has run.
		setFrame(button.getFrame());
	}

	public int getDataSourceId() {
		return dataSourceId;
	}

	public void setDataSourceId(int dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	
	public void setAdjustsFontSizeToWidth(int adjustsFontSizeToWidth) {
		this.adjustsFontSizeToWidth = adjustsFontSizeToWidth;
	}

	public int getAdjustsFontSizeToWidth() {
		return adjustsFontSizeToWidth;
	}

	public void setAutoHeight(String autoHeight) {
		this.autoHeight = autoHeight;
	}

	public String getAutoHeight() {
		return autoHeight;
	}

	public void setColor(AppColor color) {
		this.color = color;
	}

	public AppColor getColor() {
		return color;
	}
	
	public void setFontSize(double fontSize) {
		this.fontSize = fontSize;
	}
	public double getFontSize() {
		return fontSize;
	}

	public void setMinFontSize(double minFontSize) {
		this.minFontSize = minFontSize;
	}

	public double getMinFontSize() {
		return minFontSize;
	}

	public void setNumberOfLines(int numberOfLines) {
		this.numberOfLines = numberOfLines;
	}

	public int getNumberOfLines() {
		return numberOfLines;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		// The replacements run in a fixed order, each working on the previous output: purchase
		// info, then user tags with the application's current user info, then device tags, then
		// subscription tags. A tag produced by an earlier stage can therefore still be expanded by
		// a later one.
		String label = text;
		label = PurchaseHelper.replacePurchasesInfo(label);
		return Utils.replaceSubscriptionTags(Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(label, SnappiiApplication.getInstance().getUserInfo())));
	}

	public void setTextAlignment(String textAlignment) {
		this.textAlignment = textAlignment;
	}

	public String getTextAlignment() {
		return textAlignment;
	}

	public void setTextFieldId(FieldId textFieldId) {
		this.textFieldId = textFieldId;
	}

	@Override
	public FieldId getFieldId() {
		// The bound text field serves as this label's HasFieldId field id.
		return textFieldId;
	}

	public boolean isForButton() {
		return isForButton;
	}

	public void setForButton(boolean isForButton) {
		this.isForButton = isForButton;
	}

	@Override
	public String getTitle() {
		// The title is the expanded text, not the stored template.
		return getText();
	}

	@Override
	public void setTitle(String title) {
		setText(title);
	}

	public String getVerticalAlign() {
		return verticalAlign;
	}

	public void setVerticalAlign(String verticalAlign) {
		this.verticalAlign = verticalAlign;
	}

	
}

/*
 * Holds the visual theme of a control: background, text, tint and press colours, translucency,
 * style name and font name. It only stores values and derives none from another.
 */
package com.solrafen.snappii.config;

public class ControlTheme {

    /**
     * Colours are null until set.
     */
    private AppColor backgroundColor;
    private AppColor textColor;
    private AppColor tintColor;
    private AppColor pressColor;
    
    /**
     * Defaults that apply when no setter runs: not translucent, style "Default", font "Verdana".
     */
    private boolean translucent = false;
    
    private String style = "Default";

    private String font = "Verdana";

    public void setBackgroundColor(AppColor mainColor) {
        this.backgroundColor = mainColor;
    }
    
    public AppColor getBackgroundColor() {
        return backgroundColor;     
    }

    public void setTextColor(AppColor textColor) {
        this.textColor = textColor;
    }

    public AppColor getTextColor() {
        return textColor;
    }

    public void setTintColor(AppColor tintColor) {
        this.tintColor = tintColor;
    }

    public AppColor getTintColor() {
        return tintColor;     
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
    }

    public boolean getTranslucent() {
        return translucent;     
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public String getStyle() {
        return style;
    }
    
    public void setFont(String font) {
        this.font = font;
    }

    public String getFont() {
        return font;
    }

    /**
     * The press colour has no default and may be null.
     */
    public AppColor getPressColor() {
        return pressColor;
    }

    public void setPressColor(AppColor pressColor) {
        this.pressColor = pressColor;
    }

    
    

}

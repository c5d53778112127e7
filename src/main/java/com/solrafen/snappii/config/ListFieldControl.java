/*
 * Plain holder for the display settings of one control in a list field: type, text, URL, font
 * size, color and frame, each with a getter and setter.
 */
package com.solrafen.snappii.config;

import com.solrafen.snappii.config.controls.SnappiiFrame;

public class ListFieldControl {

    /**
     * color and frame start as null and the strings as "", so unset text reads as empty rather
     * than null.
     */
    private AppColor color = null;
    private String controlType = "";
    private String fontSize = "";
    private SnappiiFrame frame = null;
    private String text = "";
    private String url = "";

    public void setColor(AppColor color){
        this.color = color;
    }

    public AppColor getColor(){
        return color;
    }

    public void setControlType(String controlType){
        this.controlType = controlType;
    }

    public String getControlType(){
        return controlType;
    }

    public void setFontSize(String fontSize){
        this.fontSize = fontSize;
    }

    public String getFontSize(){
        return fontSize;
    }

    public void setFrame(SnappiiFrame frame){
        this.frame = frame;
    }

    public SnappiiFrame getFrame(){
        return frame;
    }

    public void setText(String text){
        this.text = text;
    }

    public String getText(){
        return text;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public String getUrl(){
        return url;
    }
}

/*
 * Defines the tab type names used in config data, plus helpers that build list field controls and
 * their frames from JSON. Every position and size is scaled by separate horizontal and vertical
 * factors. Numeric values are read as strings and parsed, so both "12" and 12 work.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.controls.SnappiiFrame;

class ControlWrapper {

    /**
     * Values compared against tab types in config data; TAB_TYPE_NOTIFICATIONS is the string
     * "Deals".
     */
    public final static String TAB_TYPE_CUSTOM = "Custom";
    public final static String TAB_TYPE_NEARBY = "Nearby";
    public final static String TAB_TYPE_NEARBY_NO_CATEGORIES = "NearbyNoCategories";
    public final static String TAB_TYPE_QR_CODE = "QRCode";
    public final static String TAB_TYPE_QR_SCANNER = "QRScanner";
    public final static String TAB_TYPE_RSS = "RssReader";
    public final static String TAB_TYPE_FAVORITES = "Favorites";
    public final static String TAB_TYPE_SHOPPING_CART = "ShoppingCart";
    public final static String TAB_TYPE_NOTIFICATIONS = "Deals";
    public final static String TAB_TYPE_SEARCH = "Search";
    public final static String TAB_TYPE_BROWSER = "Browser";
    public final static String TAB_TYPE_COMMUNITY = "Community";
    
    public final static String TAB_TYPE_CUSTOM_LIST = "CustomList";
    public final static String TAB_TYPE_ADVANCED_LIST = "AdvancedListTab";
    public final static String TAB_TYPE_ADVANCED_GALLERY = "AdvancedGalleryTab";
    public final static String TAB_TYPE_ADVANCED_MAP = "AdvancedMapTab";
    public final static String TAB_TYPE_FORM_REPORT_LIST = "FormReportListTab";
    public final static String TAB_TYPE_POWEREDBY = "PoweredBy";
    public final static String TAB_TYPE_CALCULATOR = "Calculator";


    /**
     * Labels get their text and a font size scaled by scaleX, so fontSize "12" with scaleX 1.5
     * becomes "18.0". Images read "url", and every other control type reads "imageUrl". Each named
     * key must be present or the chained get throws.
     */
    private static ListFieldControl getFieldControlFromObj(JsonObject o, double scaleX, double scaleY) {
        ListFieldControl control = new ListFieldControl();
        control.setControlType(o.get("controlType").getAsString());
        control.setFrame(getFrameFromObj(o.get("frame").getAsJsonObject(), scaleX, scaleY));
        if (control.getControlType().equals("Label")) {
            double fontSize = Double.parseDouble(o.get("fontSize").getAsString());
            control.setFontSize(Double.toString(fontSize * scaleX));
            control.setText(o.get("text").getAsString());
        }
        else if (control.getControlType().equals("Image")) {
            control.setUrl(o.get("url").getAsString());
        }
        else {
            control.setUrl(o.get("imageUrl").getAsString());
        }
        return control;
    }

    /**
     * Vertical values use scaleY and horizontal ones use scaleX: top "100" with scaleY 0.5 gives
     * 50.0, and left "40" with scaleX 2 gives 80.0.
     */
    private static SnappiiFrame getFrameFromObj(JsonObject o, double scaleX, double scaleY) {
        SnappiiFrame sFrame = new SnappiiFrame();
        sFrame.setHeight(Double.parseDouble(o.get("height").getAsString()) * scaleY);
        sFrame.setWidth(Double.parseDouble(o.get("width").getAsString()) * scaleX);
        sFrame.setTop(Double.parseDouble(o.get("top").getAsString()) * scaleY);
        sFrame.setLeft(Double.parseDouble(o.get("left").getAsString()) * scaleX);
        return sFrame;
    }

}

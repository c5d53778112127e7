/*
 * Holds a canvas's size, scaling, name and tab count as read from a config JSON object.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;

@SuppressWarnings({"AccessStaticViaInstance", "UnusedDeclaration"})
public class CanvasSettings {

    // These boxed fields stay null until set, so calling a getter before its setter throws
    // NullPointerException on unboxing.
    private Integer id;
    private Double height;
    private Double width;
    private Double scaling;
    private String name;
    private Integer tabCount;

    // All six keys must be present. A missing key makes get return null and the chained call
    // throw, and a value of the wrong kind makes the Gson conversion throw.
    public static CanvasSettings parse(JsonObject jCanvasSettings) {
        CanvasSettings cs = new CanvasSettings();
        cs.setId(jCanvasSettings.get("id").getAsInt());
        cs.setHeight(jCanvasSettings.get("height").getAsDouble());
        cs.setWidth(jCanvasSettings.get("width").getAsDouble());
        cs.setScaling(jCanvasSettings.get("scaling").getAsDouble());
        cs.setName(jCanvasSettings.get("name").getAsString());
        cs.setTabCount(jCanvasSettings.get("tabCount").getAsInt());
        return cs;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public double getHeight() {
        return height;
    }

    public void setWidth(double width) {
        this.width = width;
    }

    public double getWidth() {
        return width;
    }

    // Scaling is stored as given; nothing here applies it to height or width.
    public void setScaling(double scaling) {
        this.scaling = scaling;
    }

    public double getScaling() {
        return scaling;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setTabCount(int tabCount) {
        this.tabCount = tabCount;
    }

    public int getTabCount() {
        return tabCount;
    }



}

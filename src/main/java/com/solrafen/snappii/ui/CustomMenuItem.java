package com.solrafen.snappii.ui;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An options-menu entry that a view asks its host fragment to show. With a non-empty subMenu the
 * item only holds its children and has no action of its own.
 */
public class CustomMenuItem {
    public String title;
    public Drawable icon;
    public Runnable action;
    public List<CustomMenuItem> subMenu = new ArrayList<>();
}

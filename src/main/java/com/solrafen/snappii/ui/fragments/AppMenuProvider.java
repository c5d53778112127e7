package com.solrafen.snappii.ui.fragments;

import com.solrafen.snappii.ui.CustomMenuItem;

import java.util.List;

/**
 * Lets a form add its own items to the host's options menu.
 */
public interface AppMenuProvider {
    void addCustomMenuItem(CustomMenuItem item);

    void addCustomMenuItems(List<CustomMenuItem> items);

    void clearAllCustomMenuItems();
}

/*
 * Contract for objects exposing a readable and replaceable default value held as a String.
 */
package com.solrafen.snappii.interfaces;

public interface HasDefaultValue {
    public String getDefaultValue();

    public void setDefaultValue(String newDefaultValue);
}

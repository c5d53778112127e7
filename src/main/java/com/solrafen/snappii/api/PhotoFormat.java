/*
 * String names for the two photo formats, Base64 and URI.
 */
package com.solrafen.snappii.api;

class PhotoFormat {
    public static final String Base64 = "Base64";
    public static final String URI = "URI";
}

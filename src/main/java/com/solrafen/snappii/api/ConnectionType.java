/*
 * Integer codes for network connection kinds, from no connection through the cellular generations
 * and Wi-Fi to unknown.
 */
package com.solrafen.snappii.api;

class ConnectionType {
    public static final int NONE = 0;
    public static final int CELL_2G = 1;
    public static final int CELL_3G = 2;
    public static final int CELL_4G = 3;
    public static final int CELL_LTE = 4;
    public static final int WIFI = 5;
    public static final int UNKNOWN = 6;
}

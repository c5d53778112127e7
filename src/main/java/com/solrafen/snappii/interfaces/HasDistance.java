/*
 * Contract for objects carrying a mutable double distance through a getter and setter.
 */
package com.solrafen.snappii.interfaces;

public interface HasDistance {
    double getDistance();
    void setDistance(double distance);
}

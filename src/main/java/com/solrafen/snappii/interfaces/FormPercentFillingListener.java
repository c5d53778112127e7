/*
 * Contract with one no-argument, no-result method that implementers perform on demand.
 */
package com.solrafen.snappii.interfaces;

public interface FormPercentFillingListener {
    public void calculateFilling();
}

/*
 * Single-method callback that receives one untyped Object value to act on.
 */
package com.solrafen.snappii.interfaces;

public interface Executor {
    void execute(Object value);
}

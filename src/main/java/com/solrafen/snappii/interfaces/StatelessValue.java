package com.solrafen.snappii.interfaces;

/**
 * Values implementing this interface are stateless.
 */
public interface StatelessValue {
   //indicates a stateless value
}

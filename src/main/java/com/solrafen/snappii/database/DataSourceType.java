/*
 * Names four storage kinds; the synchronizer removes offline-added rows from SHADOW.
 */
package com.solrafen.snappii.database;

public enum DataSourceType {
    GLOBAL,
    RUNTIME,
    LOCAL,
    SHADOW
}

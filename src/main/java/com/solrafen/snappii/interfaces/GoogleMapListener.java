/*
 * Gives callers access to a GoogleMap and lets them set its map type.
 */
package com.solrafen.snappii.interfaces;

import com.google.android.gms.maps.GoogleMap;

public interface GoogleMapListener {
	GoogleMap getGoogleMap();

	void setGoogleMapType(int mapType);
}

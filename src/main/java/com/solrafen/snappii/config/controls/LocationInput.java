/*
 * Defines a form input for a location. It names the request parameters for latitude, longitude,
 * address and map image, and keeps field ids for the location, address and map image. It also
 * stores coordinates, which are 0 until set. getLocation formats the coordinates as "lat,lon"
 * text, and getFieldId reports the location field id.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

public class LocationInput extends FormInput implements HasFieldId {
	private String		latitudeParameterName	= "";
	private String		longitudeParameterName	= "";
	private String		addressParameterName	= "";
	private String		mapImageParameterName	= "";
	/**
	 * Both coordinates default to 0, so getLocation yields "0.000000,0.000000" until they are set.
	 */
	private double		latitude				= 0;
	private double		longitude				= 0;
	private FieldId		locationFieldId			= FieldId.EMPTY;
	private FieldId		addressFieldId			= FieldId.EMPTY;
	private FieldId		mapImageFieldId			= FieldId.EMPTY;
	private boolean		includeMapImage;
	private boolean		defaultValue;

	public LocationInput(SnappiiButton button) {
		super(button);
	}

	public FieldId getLocationFieldId() {
		return locationFieldId;
	}

	public void setLocationFieldId(FieldId fieldId) {
		this.locationFieldId = fieldId;
	}

	public FieldId getAddressFieldId() {
		return addressFieldId;
	}

	public void setAddressFieldId(FieldId addressFieldId) {
		this.addressFieldId = addressFieldId;
	}

	public FieldId getMapImageFieldId() {
		return mapImageFieldId;
	}

	public void setMapImageFieldId(FieldId mapImageFieldId) {
		this.mapImageFieldId = mapImageFieldId;
	}

	public void setLatitudeParameterName(String latitudeParameterName) {
		this.latitudeParameterName = latitudeParameterName;
	}

	public String getLatitudeParameterName() {
		return latitudeParameterName;
	}

	public void setLongitudeParameterName(String longitudeParameterName) {
		this.longitudeParameterName = longitudeParameterName;
	}

	public String getLongitudeParameterName() {
		return longitudeParameterName;
	}

	public void setAddressParameterName(String addressParameterName) {
		this.addressParameterName = addressParameterName;
	}

	public String getAddressParameterName() {
		return addressParameterName;
	}

	public void setIncludeMapImage(boolean includeMapImage) {
		this.includeMapImage = includeMapImage;
	}

	public boolean isIncludeMapImage() {
		return includeMapImage;
	}

	public void setMapImageParameterName(String mapImageParameterName) {
		this.mapImageParameterName = mapImageParameterName;
	}

	public String getMapImageParameterName() {
		return mapImageParameterName;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getLocation() {
		// %f gives six decimals in the default locale, where the decimal mark may be a comma.
		// Replacing commas restores a dot, so 12.5 in such a locale becomes "12,500000" and then
		// "12.500000". %f without a grouping flag adds no other commas.
		String lat = String.format("%f", getLatitude()).replace(",", ".");
		String lon = String.format("%f", getLongitude()).replace(",", ".");
		// Example: latitude 12.5 and longitude -3.25 give "12.500000,-3.250000". The separating
		// comma is unambiguous because neither part contains one.
		String value = String.format("%s,%s", lat, lon);
		return value;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public FieldId getFieldId() {
		return getLocationFieldId();
	}

}

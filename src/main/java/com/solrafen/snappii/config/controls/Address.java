/*
 * Holds one postal address and position of a business, as the business parser fills it. It can
 * write itself back to JSON and render one display line. Text fields start as "" and coordinates
 * as 0, so an address built from partial data still serializes and prints without nulls.
 */
package com.solrafen.snappii.config.controls;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Postal address and position of a business. distance is the server's distance text, kept as
 * given.
 */
public class Address implements Serializable {
	private String id = "";
	private String businessId = "";
	private String street = "";
	private String city = "";
	private String region = "";
	private String country = "";
	private String postalCode = "";
	private String distance = "";
	/**
	 * Both coordinates stay 0.0 when the source gave none or gave an unreadable number.
	 */
	private double latitude;
	private double longitude;

	public void setId(String id) {
		this.id = id;
	}

	public void setBusinessId(String businessId) {
		this.businessId = businessId;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * Written with the keys Business.getBusinessFromJson reads back.
	 */
	public JSONObject getJson() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("businessId", businessId);
		json.put("city", city);
		json.put("country", country);
		json.put("distance", distance);
		json.put("id", id);
		// Coordinates are written as JSON numbers, and every other field is written as a string.
		json.put("latitude", latitude);
		json.put("longitude", longitude);
		json.put("postalCode", postalCode);
		json.put("region", region);
		json.put("street", street);
		return json;
	}

	/**
	 * One display line, e.g. "1 Main St, Springfield, IL 62701, USA"; blank parts are left out.
	 */
	@Override
	public String toString() {
		List<String> parts = new ArrayList<String>();
		// Region and postal code share one part, joined by a space and trimmed. For example,
		// region "IL" with postal code "" gives "IL", and both empty gives "", which the blank
		// check below then drops.
		String regionAndCode = StringUtils.trim(StringUtils.defaultString(region) + " " + StringUtils.defaultString(postalCode));
		// The order street, city, region-and-code, country fixes the order of the printed line.
		for (String part : new String[]{street, city, regionAndCode, country}) {
			if (StringUtils.isNotBlank(part)) {
				// Each part is trimmed, so padded values do not leave extra spaces around the
				// commas.
				parts.add(part.trim());
			}
		}
		return StringUtils.join(parts, ", ");
	}
}

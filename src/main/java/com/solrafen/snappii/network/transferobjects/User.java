/*
 * Plain holder for a community author; every field starts as an empty string, so an unset name
 * reads back as "" rather than null.
 */
package com.solrafen.snappii.network.transferobjects;

/**
 * Author of a community question, response or review.
 */
public class User {
	private String id = "";
	private String email = "";
	private String name = "";
	private String locationName = "";

	public void setId(String id) {
		this.id = id;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
	}
}

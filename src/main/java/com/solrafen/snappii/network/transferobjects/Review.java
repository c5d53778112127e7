/*
 * Reads a reviews XML document into an array of Review objects, each with a rating, date, text and
 * the reviewer's User. GetReviewsFromXml sizes the array from the number of reviews/review nodes
 * and fills it in document order. For each slot it calls getUsers with the slot index plus one, to
 * query that review's user child by XPath position. The rating is kept as a string and reads "0"
 * until it is set.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Review {
	private User user = null;
	private String rating = "0";
	private String date = "";
	private String text = "";

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public String getRating() {
		return this.rating;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return this.date;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}
	
	/**
	 * The array has exactly one slot per matched review, so i never runs past its end; no matches
	 * give a zero-length array. Review i is paired with (reviews/review)[i+1]/user, and only the
	 * first user that query returns is kept, so each review needs a user element.
	 */
	public static Review[] GetReviewsFromXml(String reviewsXmlResponse){
		
		Map<String, String> respRules = new HashMap<String, String>();
		respRules.put("rating", "rating");
		respRules.put("date", "date");
		respRules.put("text", "text");
		respRules.put("user", "user");
		ArrayList<Map> resResult = XMLWrapper.parseXml(reviewsXmlResponse, "reviews/review", respRules);
		int i =0;
		Review[] result = new Review[resResult.size()];
		HashMap<?, ?> value;
		for (Iterator<Map> th = resResult.iterator(); th.hasNext();) {
			value = (HashMap<?, ?>) th.next();
			Review rev = new Review();
			rev.setDate((String) value.get("date"));
			rev.setRating((String) value.get("rating"));
			rev.setText((String) value.get("text"));
			rev.setUser(getUsers(i+1, reviewsXmlResponse)[0]);
			result[i] = rev;
			i++;
		}
		
		return result;
	}
	
	/**
	 * Parses users the same way as the community types but scoped to reviews. It trims email and
	 * name, which must therefore be present, and keeps id and locationName unchanged.
	 */
	private static User[] getUsers(int index, String responseXml){
		Map<String, String> userRules  = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName","locationName");
		ArrayList<Map> userResult = XMLWrapper.parseXml(responseXml, "(reviews/review)[" + index + "]/user", userRules);
		int i=0;
		User[] result = new User[userResult.size()];
		HashMap<?, ?> value;
		for (Iterator<Map> th = userResult.iterator(); th.hasNext();) {
			value = (HashMap<?, ?>) th.next();
			User user = new User();
			user.setLocationName((String) value.get("locationName"));
			user.setId((String) value.get("id"));
			user.setEmail(((String) value.get("email")).trim());
			user.setName(((String) value.get("name")).trim());
			result[i] = user;
			i++;
		}
		
		return result;
	}
}

/*
 * Parses a responses XML document into CommunityResponse objects holding an id, date, text and the
 * responding User. It follows the question parser: one XMLWrapper query collects every
 * responses/community/response node, and for each one a second query fetches that response's user
 * by 1-based position. The id stays a string here, so no numeric parsing can fail.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityResponse {

	private User user = null;
	private String id = "";
	private String date = "";
	private String text = "";

	/**
	 * Returns the responses in query order, or an empty list when none match. The loop index i and
	 * the XPath position i + 1 stay one apart. A response without a user element makes the [0]
	 * lookup throw.
	 */
	public static List<CommunityResponse> getResponsesFromXml(String responsesXmlResponse) {
		List<CommunityResponse> result = new ArrayList<CommunityResponse>();
		Map<String, String> queRules = new HashMap<String, String>();
		queRules.put("id", "id");
		queRules.put("date", "date");
		queRules.put("text", "text");
		ArrayList<Map> resResult = XMLWrapper.parseXml(responsesXmlResponse, "responses/community/response", queRules);
		int i = 0;
		HashMap<?, ?> value;
		for (Iterator<Map> th = resResult.iterator(); th.hasNext();) {
			value = (HashMap<?, ?>) th.next();
			CommunityResponse resp = new CommunityResponse();
			resp.setDate((String) value.get("date"));
			resp.setId((String) value.get("id"));
			resp.setText((String) value.get("text"));
			resp.setUser(getUsers(i + 1, responsesXmlResponse)[0]);
			result.add(resp);
			i++;
		}
		return result;
	}

	/**
	 * index is the 1-based XPath position of the response, so index 2 selects the user under the
	 * second response. email and name are trimmed and so must be present. The other two fields are
	 * kept as returned.
	 */
	private static User[] getUsers(int index, String responseXml) {
		Map<String, String> userRules = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName", "locationName");
		ArrayList<Map> userResult = XMLWrapper.parseXml(responseXml, "(responses/community/response)[" + index + "]/user", userRules);
		int i = 0;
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

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return this.user;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return this.id;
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
}

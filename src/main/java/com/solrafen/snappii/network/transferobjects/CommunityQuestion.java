/*
 * Turns a questions XML response into CommunityQuestion objects, each holding an id, text, date,
 * response count and the poster's User. getQuestionsFromXml reads every questions/question node
 * through XMLWrapper. For the question at position i it calls getUsers, which runs a second query
 * over the same XML, scoped to that question's user child. The counter i keeps the two queries in
 * step, so questions and users are paired by their position in the document.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommunityQuestion {
	private int id = 0;
	private User user;
	private String text = "";
	private String date = "";
	private int responseTotal = 0;
	
	public CommunityQuestion() {
		user = null;
		
	}
	
	public void setUser(User user){
		this.user = user;
	}
	public User getUser(){
		return this.user;
	}
	
	public void setId(int id){
		this.id = id;
	}
	public int getId(){
		return this.id;
	}
	
	public void setText(String text){
		this.text = text;
	}
	public String getText(){
		return this.text;
	}
	
	public void setDate(String date){
		this.date = date;
	}
	public String getDate(){
		return this.date;
	}
	
	public void setResponseTotal(int responseTotal){
		this.responseTotal = responseTotal;
	}
	public int getResponseTotal(){
		return this.responseTotal;
	}
	
	/**
	 * Returns the questions in the order XMLWrapper yields them, or an empty list when none match.
	 * id and responseTotal go through Integer.parseInt, so a missing or non-numeric value throws
	 * NumberFormatException out of this method.
	 */
	public static List<CommunityQuestion> getQuestionsFromXml(String questionsXmlResponse){
		List<CommunityQuestion> result = new ArrayList<CommunityQuestion>();
		
		Map<String, String> queRules  = new HashMap<String, String>();
		queRules.put("id", "id");
		queRules.put("date", "date");
		queRules.put("text", "text");
		queRules.put("responseTotal","responseTotal");
		queRules.put("user", "user");
		
		ArrayList<Map> questResult = XMLWrapper.parseXml(questionsXmlResponse, "questions/question", queRules);
		int i =0;
		HashMap<?, ?> value;
		for (Iterator<Map> th = questResult.iterator(); th.hasNext();) {
			value = (HashMap<?, ?>) th.next();
			CommunityQuestion que = new CommunityQuestion();
			que.setDate((String) value.get("date"));
			que.setId(Integer.parseInt((String)value.get("id")));
			que.setResponseTotal(Integer.parseInt((String)value.get("responseTotal")));
			que.setText((String) value.get("text"));
			// Passing i+1 is needed because XPath positions start at 1: the first question (i = 0)
			// is queried as (questions/question)[1]/user. Only the first user found is kept, so
			// each question needs at least one user element or the [0] index throws.
			que.setUser(getUsers(i+1, questionsXmlResponse)[0]);
			result.add(que);
			i++;
		}
		
		return result;
	}
	
	/**
	 * Builds one User per user element under the countQuestion-th question, in result order, and
	 * sizes the array to the number of matches. email and name are trimmed, so a missing one
	 * throws NullPointerException. id and locationName are stored as returned.
	 */
	private static User[] getUsers(int countQuestion, String responseXml){
		Map<String, String> userRules  = new HashMap<String, String>();
		userRules.put("id", "id");
		userRules.put("email", "email");
		userRules.put("name", "name");
		userRules.put("locationName","locationName");
		
		ArrayList<Map> userResult = XMLWrapper.parseXml(responseXml, "(questions/question)[" + countQuestion + "]/user", userRules);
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

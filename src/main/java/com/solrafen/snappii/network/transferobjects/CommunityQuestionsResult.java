/*
 * Parses a getQuestions XML reply into its list of questions and a total count read from
 * questions/total.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.HashMap;
import java.util.List;

/**
 * A page of the getQuestions reply with the total count the server gives in questions/total.
 */
public class CommunityQuestionsResult {
	private List<CommunityQuestion> questions;
	private int total;

	public static CommunityQuestionsResult fromXml(String xml) {
		CommunityQuestionsResult result = new CommunityQuestionsResult();
		result.questions = CommunityQuestion.getQuestionsFromXml(xml);
		// One-element array that receives the parsed total from parseXml as an out-parameter.
		int[] total = new int[1];
		XMLWrapper.parseXml(xml, "questions/question", new HashMap<String, String>(), "questions/total", total);
		// A negative total falls back to the list size; for example, -1 with 20 parsed questions
		// gives a total of 20.
		result.total = total[0] >= 0 ? total[0] : result.questions.size();
		return result;
	}

	public List<CommunityQuestion> getQuestions() {
		return questions;
	}

	public int getTotal() {
		return total;
	}
}

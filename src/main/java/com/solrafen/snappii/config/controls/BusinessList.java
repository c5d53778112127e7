/*
 * Pairs a list of businesses with a total count kept apart from the list's size;
 * getBusinessesFromXml builds one from the parsed list and the handler's total.
 */
package com.solrafen.snappii.config.controls;

import java.util.List;

public class BusinessList {
	
	private int totalCount = 0;
	private List<Business> bisnesses = null;
	
	public BusinessList(List<Business> bizList, int totalCount){
		bisnesses = bizList;
		this.setTotalCount(totalCount);
	}

	public List<Business> getBisnesses() {
		return bisnesses;
	}
	public void setBisnesses(List<Business> businesses) {
		this.bisnesses = businesses;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalCount() {
		return totalCount;
	}

}

/*
 * Adds the extra sign-up fields to the login credentials, each a plain string with no validation
 * that stays null until set. Email, password and success message come from LoginValue, so the
 * object can be passed wherever a LoginValue is expected.
 */
package com.solrafen.snappii.network.transferobjects;

/**
 * Fields read from a sign-up form.
 */
public class SignUpValue extends LoginValue {
	/**
	 * Stored next to the inherited password as given; the two are not compared in this class.
	 */
	private String confirmPassword;
	private String userName;
	private String companyId;
	private String company;
	private String companySize;
	/**
	 * Kept as a string, so formatting and leading zeros pass through unchanged.
	 */
	private String phoneNumber;
	private String jobTitle;
	private String memberId;
	private String custom;

	public void setConfirmPassword(String confirmPassword) {
		this.confirmPassword = confirmPassword;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCompanySize() {
		return companySize;
	}

	public void setCompanySize(String companySize) {
		this.companySize = companySize;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getCustom() {
		return custom;
	}

	public void setCustom(String custom) {
		this.custom = custom;
	}
}

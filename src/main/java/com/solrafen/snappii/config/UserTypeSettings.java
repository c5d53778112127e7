/*
 * Holds a list of user-type names permitted for something, usually built from a JSON array by
 * `GetSettingsFromJson`, and answers case-insensitive membership checks against it. It also
 * defines the shared user-type, registration, member-type and anonymous-member-id string
 * constants.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonArray;

public class UserTypeSettings
{
	public static final String USER_TYPE_ANONYMOUS = "anonymous";
	public static final String USER_TYPE_LOGGEDINUSER = "loggedInUser";
	public static final String USER_TYPE_APPREVIEWER = "appReviewer";

	public static final String REGISTRATION_TYPE_GENERAL = "general";
	public static final String REGISTRATION_TYPE_MEMBER = "member";

	public static final String MEMBER_TYPE_OWNER_ASSIGNED = "ownerAssigned";
	public static final String MEMBER_TYPE_AUTO_ASSIGNED = "autoAssigned";
	/**
	 * Member id that marks an anonymous user; `UserLoginInfo` substitutes it as an empty string.
	 */
	public static final String ANONYMOUS_MEMBER_ID = "-1";

	private String[] allowedUserTypes = null;

	public UserTypeSettings()
	{
	}

	public UserTypeSettings(String[] actions)
	{
		allowedUserTypes = actions;
	}

	public void setAllowedUserTypes(String[] allowedUserTypes)
	{
		this.allowedUserTypes = allowedUserTypes;
	}

	public String[] getAllowedUserTypes()
	{
		return allowedUserTypes;
	}

	/**
	 * Example: "LoggedInUser" matches a stored "loggedInUser". The array must have been set first,
	 * because iterating a null array throws. A null argument never matches.
	 */
	public boolean isTypeAllowed(String val)
	{
		boolean result = false;
		for (String allowedUserType : allowedUserTypes)
		{
			if (allowedUserType.equalsIgnoreCase(val))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Each element must be a JSON primitive, since `getAsString` throws for objects and arrays. An
	 * empty array yields settings that allow nothing.
	 */
	public static UserTypeSettings GetSettingsFromJson(JsonArray arr)
	{
		String[] types = new String[arr.size()];
		for (int i = 0; i < arr.size(); i++)
		{
			types[i] = arr.get(i).getAsString();
		}
		return new UserTypeSettings(types);
	}

}

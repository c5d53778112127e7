/*
 * Holds one user's profile, filled either from a JSON login response or from an error object in
 * that response, and substitutes `<user...>` placeholder tags in a string with that profile and
 * the device location. `replaceUserTags` fills the profile tags first and then hands the string to
 * `replaceUserLocation`. `replaceUserLocation` takes the location from the application's cached
 * fix or, failing that, the last GPS fix, and reverse-geocodes an address only when an address tag
 * is present. With `forSandbox` set, each substituted value is wrapped as `STRING{"..."}` instead
 * of inserted bare.
 */
package com.solrafen.snappii.config;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

public class UserLoginInfo
{
	/**
	 * One shared instance describing a signed-out user, so setters called on it change it for
	 * every holder; its member id "-1" matches `UserTypeSettings.ANONYMOUS_MEMBER_ID`, which
	 * `replaceUserTags` turns into an empty string.
	 */
	public static final UserLoginInfo EMPTY_USER = new UserLoginInfo();
	static
	{
		EMPTY_USER.setId(-1);
		EMPTY_USER.setMemberId("-1");
		EMPTY_USER.setUserType(UserTypeSettings.USER_TYPE_ANONYMOUS);
		EMPTY_USER.setName("");
		EMPTY_USER.setEmail("");
	}
	private static final String TAG = UserLoginInfo.class.getSimpleName();
	public static final String USER_USER_NAME = "<user.userName>";
	public static final String USER_EMAIL_ADDRESS = "<user.emailAddress>";
	public static final String USER_MEMBER_ID = "<user.memberId>";
	public static final String USER_GUID = "<user.guid>";
	public static final String USER_USER_TYPE = "<user.userType>";
	public static final String USER_LOCATION = "<user.location>";
	public static final String USER_COMPANY = "<user.company>";
	public static final String USER_COMPANY_ID = "<user.companyId>";
	public static final String USER_LOCATION_LATITUDE = "<user.location.latitude>";
	public static final String USER_LOCATION_LONGITUDE = "<user.location.longitude>";

	public static final String USER_LOCATION_TEXT_ADDRESS = "<user.location.textAddress>";
	public static final String USER_LOCATION_TEXT_ADDRESS_ADDRESS = "<user.location.textAddress.address>";
	public static final String USER_LOCATION_TEXT_ADDRESS_CITY = "<user.location.textAddress.city>";
	public static final String USER_LOCATION_TEXT_ADDRESS_COUNTRY = "<user.location.textAddress.country>";
	public static final String USER_LOCATION_TEXT_ADDRESS_REGION = "<user.location.textAddress.region>";
	public static final String USER_LOCATION_TEXT_ADDRESS_ZIP = "<user.location.textAddress.zip>";

	/**
	 * Tag constants gathered in one array for callers that iterate over the supported
	 * placeholders.
	 */
	public static final String[] USER_VALUES = new String[] {USER_USER_NAME, USER_EMAIL_ADDRESS, USER_MEMBER_ID, USER_GUID, USER_USER_TYPE, USER_LOCATION, USER_COMPANY, USER_COMPANY_ID, USER_LOCATION_LATITUDE,
			USER_LOCATION_LONGITUDE, USER_LOCATION_TEXT_ADDRESS, USER_LOCATION_TEXT_ADDRESS_CITY, USER_LOCATION_TEXT_ADDRESS_COUNTRY, USER_LOCATION_TEXT_ADDRESS_REGION, USER_LOCATION_TEXT_ADDRESS_ZIP };

	/**
	 * Starts at -1, the same value `getID` reports when the id is null.
	 */
	private Integer id = -1;
	private String email = StringUtils.EMPTY;
	private String name = StringUtils.EMPTY;
	private String latitude = StringUtils.EMPTY;
	private String longitude = StringUtils.EMPTY;
	private String locationName = StringUtils.EMPTY;
	private String memberId = StringUtils.EMPTY;
	private String companyId = StringUtils.EMPTY;
	private String company = StringUtils.EMPTY;
	private String userType = UserTypeSettings.USER_TYPE_ANONYMOUS;
	private String userGuid = StringUtils.EMPTY;

	/**
	 * A flag indicates that if the user is an external system user.
	 */
	private boolean externalSystemUser = false;

	public boolean isExternalSystemUser()
	{
		return externalSystemUser;
	}

	public void setExternalSystemUser(boolean isExternalSystemUser)
	{
		this.externalSystemUser = isExternalSystemUser;
	}

	public void setId(Integer id)
	{
		this.id = id;
	}

	@Deprecated
	public Integer getId()
	{
		return id;
	}

	/**
	 * Null-tolerant form of `getId`: after `setId(null)`, `getId()` returns null while this
	 * returns -1.
	 */
	public int getID()
	{
		return id == null ? -1 : id.intValue();
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return email;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setLatitude(String latitute)
	{
		this.latitude = latitute;
	}

	public String getLatitude()
	{
		return latitude;
	}

	public void setLongitude(String longitude)
	{
		this.longitude = longitude;
	}

	public String getLongitude()
	{
		return longitude;
	}

	/**
	 * Stays null unless `parseFromString` met an "error" object, so a non-null value marks a
	 * failed login.
	 */
	private String errorCode;

	public String getErrorCode()
	{
		return errorCode;
	}

	public void setErrorCode(String errorCode)
	{
		this.errorCode = errorCode;
	}

	private String errorMessage;

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	/**
	 * A top-level "error" object sets only the error code and message, and every profile field
	 * keeps its default. Otherwise user.id, email, name and location.latitude/longitude are
	 * required: Gson's `get` returns null for an absent key, so a missing one ends in a
	 * NullPointerException. Input that is not a JSON object throws from the parser or from
	 * `getAsJsonObject`.
	 */
	public static UserLoginInfo parseFromString(String input)
	{
		UserLoginInfo resultInfo = new UserLoginInfo();

		JsonObject responseJson = new JsonParser().parse(input).getAsJsonObject();
		if (responseJson.has("error"))
		{
			JsonObject errorJson = responseJson.get("error").getAsJsonObject();
			resultInfo.setErrorCode(errorJson.get("code").getAsString());
			resultInfo.setErrorMessage(errorJson.get("message").getAsString());
		}
		else
		{
			JsonObject userJson = responseJson.get("user").getAsJsonObject();
			resultInfo.setId(userJson.get("id").getAsInt());
			resultInfo.setEmail(userJson.get("email").getAsString());
			resultInfo.setName(userJson.get("name").getAsString());
			// Optional keys are set only when present, so absent ones keep the defaults (empty
			// strings, type "anonymous").
			if(userJson.has("userType")) {
				resultInfo.setUserType(userJson.get("userType").getAsString());
			}
			if(userJson.has("userGuid")) {
				resultInfo.setUserGuid(userJson.get("userGuid").getAsString());
			}
			if(userJson.has("memberId")) {
				resultInfo.setMemberId(userJson.get("memberId").getAsString());
			}
			if(userJson.has("company")) {
				resultInfo.setCompany(userJson.get("company").getAsString());
			}
			if(userJson.has("companyId")) {
				resultInfo.setCompanyId(userJson.get("companyId").getAsString());
			}

			JsonObject locationJson = userJson.get("location").getAsJsonObject();
			resultInfo.setLatitude(locationJson.get("latitude").getAsString());
			resultInfo.setLongitude(locationJson.get("longitude").getAsString());
			if(locationJson.has("locationName")) {
				resultInfo.setLocationName(locationJson.get("locationName").getAsString());
			}
			// A response without "isActivated" counts as activated.
			if(userJson.has("isActivated")){
				resultInfo.setActivated(userJson.get("isActivated").getAsBoolean());
			} else {
				resultInfo.setActivated(true);
			}
		}
		return resultInfo;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getMemberId() {
		return memberId;
	}

	public static String replaceUserTags(String value, UserLoginInfo userInfo)
	{
		return replaceUserTags(value,userInfo,false);
	}

	public static String replaceUserTags(String value, UserLoginInfo userInfo, boolean forSandbox)
	{
		String result = value;
		// Cheap guard: a string without "<user" is returned as the same instance and the location
		// service is never touched. A null value throws here.
		if (result.indexOf("<user") >= 0)
		{
			if (userInfo == null)
			{
				// A null profile is replaced by a fresh default one, so its tags become empty
				// strings and the type becomes "anonymous".
				userInfo = new UserLoginInfo();
			}
			String userName = userInfo.getName();
			String email = userInfo.getEmail();
			// The anonymous member id "-1" is substituted as an empty string, never as "-1".
			String memberId = UserTypeSettings.ANONYMOUS_MEMBER_ID.equals(userInfo.getMemberId())?"":userInfo.getMemberId();
			String userGuid = userInfo.getUserGuid();
			String userType = userInfo.getUserType();
			String company = userInfo.getCompany();
			String companyId = userInfo.getCompanyId();

			// Example: name "Ann" becomes `STRING{"Ann"}`, an empty member id becomes
			// `STRING{""}`.
			if(forSandbox) {
				String format = "STRING{\"%s\"}";
				userName = String.format(format, userName);
				email = String.format(format, email);
				memberId = String.format(format, memberId);
				userGuid = String.format(format, userGuid);
				userType = String.format(format, userType);
				company  = String.format(format, company);
				companyId  = String.format(format, companyId);
			}

			// Each value must be non-null, since `String.replace` throws NullPointerException on a
			// null replacement even when the tag is absent. No tag here is a prefix of another
			// ("<user.company>" ends in '>' where "<user.companyId>" has 'I'), so the order of
			// these calls does not matter.
			result = result.replace(USER_USER_NAME, userName);
			result = result.replace(USER_EMAIL_ADDRESS, email);
			result = result.replace(USER_MEMBER_ID, memberId);
			result = result.replace(USER_GUID, userGuid);
			result = result.replace(USER_USER_TYPE, userType);
			result = result.replace(USER_COMPANY, company);
			result = result.replace(USER_COMPANY_ID, companyId);
			// Location tags share the "<user" prefix, so they pass the guard above and are
			// resolved here.
			result = replaceUserLocation(result,forSandbox);
		}
		return result;
	}

	/**
	 * All nine location values start empty, so when no usable fix exists every location tag is
	 * removed rather than left in place.
	 */
	private static String replaceUserLocation(String value,boolean forSandbox)
	{
		String result = value;
		if (StringUtils.contains(value, "<user.location"))
		{
			// Prefers the application's cached location and address over querying the system.
			Location location = SnappiiApplication.getInstance().getLocation();
			Address adr = SnappiiApplication.getInstance().getAddress();

			String address = StringUtils.EMPTY;
			String address2 = StringUtils.EMPTY;
			String city = StringUtils.EMPTY;
			String region = StringUtils.EMPTY;
			String country = StringUtils.EMPTY;
			String zip = StringUtils.EMPTY;
			String lat = StringUtils.EMPTY;
			String lon = StringUtils.EMPTY;
			String latlon = StringUtils.EMPTY;

			if(location==null){
				// The last GPS fix may itself be absent; `Utils.isLocationEmpty` decides below
				// whether anything usable came back.
				LocationManager locman = (LocationManager)SnappiiApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
				location = locman.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
			
			if (!Utils.isLocationEmpty(location))
			{
				// Reverse geocoding runs only when an address tag is in the string, so plain
				// coordinate tags never trigger it.
				if (StringUtils.contains(result, "<user.location.textAddress"))
				{
					if (adr == null)
					{
						adr = LocationUtils.getAddressByLocation(location.getLatitude(), location.getLongitude());
					}
					if (adr != null)
					{
						address = Utils.checkStringForNull(LocationUtils.addressToString(adr));
						String street = StringUtils.defaultString(adr.getThoroughfare());
						String number = StringUtils.defaultString(adr.getSubThoroughfare());
						// Example: street "Main St" and number "12" give "Main St, 12". If either
						// part is empty, the two are joined with no separator, so a missing number
						// gives just "Main St".
						address2 = (street.isEmpty() || number.isEmpty()) ? street + number : street + ", " + number;
						city = Utils.checkStringForNull(adr.getLocality());
						region = Utils.checkStringForNull(adr.getAdminArea());
						country = Utils.checkStringForNull(adr.getCountryName());
						zip = Utils.checkStringForNull(adr.getPostalCode());
					}
					else
					{
						// A fix that could not be geocoded shows "N/A" for every address part
						// instead of an empty string.
						address = "N/A";
						address2 = "N/A";
						city = "N/A";
						region = "N/A";
						country = "N/A";
						zip = "N/A";
					}
				}

				lat = String.valueOf(location.getLatitude()).replace(",", ".");
				lon = String.valueOf(location.getLongitude()).replace(",", ".");
				// Example: latitude 51.5 and longitude -0.12 give "51.5, -0.12" for the
				// `<user.location>` tag.
				latlon = String.format("%s, %s", lat, lon);

				String format = "STRING{\"%s\"}";
				// Wrapping happens only inside the usable-fix branch, so with no fix the sandbox
				// output is an empty string, not `STRING{""}`.
				if(forSandbox){
					lat =  String.format(format, lat);
					lon = String.format(format, lon);
					latlon = String.format(format, latlon);

					address  = String.format(format, address);
					address2 = String.format(format, address2);

					city = String.format(format, city);
					region = String.format(format, region);
					country = String.format(format, country);
					zip = String.format(format, zip);
				}

			}

			result = result.replace(USER_LOCATION, latlon);
			result = result.replace(USER_LOCATION_LATITUDE, lat);
			result = result.replace(USER_LOCATION_LONGITUDE, lon);
			// The ".address" tag gets the street-and-number form, while the bare textAddress tag
			// below gets the full string from `LocationUtils.addressToString`. None of these tags
			// is a prefix of another, so the replacements can run in any order.
			result = result.replace(USER_LOCATION_TEXT_ADDRESS_ADDRESS, address2);
			result = result.replace(USER_LOCATION_TEXT_ADDRESS_CITY, city);
			result = result.replace(USER_LOCATION_TEXT_ADDRESS_REGION, region);
			result = result.replace(USER_LOCATION_TEXT_ADDRESS_COUNTRY, country);
			result = result.replace(USER_LOCATION_TEXT_ADDRESS_ZIP, zip);
			result = result.replace(USER_LOCATION_TEXT_ADDRESS, address);
		}
		return result;
	}

	public void setUserType(String userType)
	{
		this.userType = userType;
	}

	public String getUserType()
	{
		return userType;
	}

	public String getLocationName() {
		return locationName;
	}

	public void setLocationName(String locationName) {
		this.locationName = locationName;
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

	private boolean isActivated = true;

	public boolean isActivated() {
		return isActivated;
	}

	public void setActivated(boolean activated) {
		isActivated = activated;
	}

	public String getUserGuid() {
		return userGuid;
	}

	public void setUserGuid(String userGuid) {
		this.userGuid = userGuid;
	}
}

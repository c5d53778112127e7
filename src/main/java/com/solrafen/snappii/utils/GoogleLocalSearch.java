/*
 * Builds Places nearby-search, place-details and web-search request URLs and turns their JSON
 * replies into Business objects; it does no networking itself. The reference that
 * getBusinessesList stores on each place is what getPlaceDetailsUrl takes, and addInfoToBusiness
 * merges that details reply back into the same Business. The web search path is separate and
 * yields businesses with no address. Every URL base and the key are read from string resources
 * through the application context, so that context must exist before any call.
 */
package com.solrafen.snappii.utils;

import android.net.Uri;

import com.solrafen.snappii.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Address;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Phone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Business and web search through Google's Places and web search JSON services. Their base URLs
 * and the Places key are the settings R.string.googlePlacesUrl, R.string.googleWebSearchUrl and
 * R.string.googlePlacesApiKey.
 */
public class GoogleLocalSearch {
	/**
	 * Sent as the radius parameter, so nearby results reach up to 50 km from the given point.
	 */
	private static final int NEARBY_RADIUS_METERS = 50000;

	/**
	 * Shape for turning a raw reply text into businesses; getBusinessesList and
	 * getResultsByGoogleSearch take the same input and give the same output, without the checked
	 * exception.
	 */
	public interface SearchResultParser {
		List<Business> parse(String searchResult) throws UnsupportedEncodingException;
	}

	/**
	 * Uri.Builder encodes each parameter, so a keyword such as "coffee & tea" reaches the server
	 * intact; the location is joined as "lat,lng", so 52.5 and 13.4 give "52.5,13.4".
	 */
	public static String getNearByUrl(double latitude, double longitude, String query) {
		return Uri.parse(getString(R.string.googlePlacesUrl) + "/nearbysearch/json").buildUpon()
				.appendQueryParameter("location", latitude + "," + longitude)
				.appendQueryParameter("radius", String.valueOf(NEARBY_RADIUS_METERS))
				.appendQueryParameter("keyword", query)
				.appendQueryParameter("key", getString(R.string.googlePlacesApiKey))
				.build().toString();
	}

	/**
	 * encodedQuery is already URL-encoded.
	 */
	public static String getWebSearchUrl(String encodedQuery) {
		// The query is joined by plain concatenation, unlike the builder-made URLs, which is why
		// it must already be encoded.
		return getString(R.string.googleWebSearchUrl) + "?v=1.0&num=40&q=" + encodedQuery;
	}

	public static String getPlaceDetailsUrl(String reference) {
		return Uri.parse(getString(R.string.googlePlacesUrl) + "/details/json").buildUpon()
				.appendQueryParameter("reference", reference)
				.appendQueryParameter("key", getString(R.string.googlePlacesApiKey))
				.build().toString();
	}

	/**
	 * Places results: name, icon, reference and the vicinity as the address.
	 */
	public static List<Business> getBusinessesList(String json) {
		List<Business> businesses = new ArrayList<Business>();
		try {
			JSONArray results = new JSONObject(json).optJSONArray("results");
			// A reply with no "results" array yields an empty list instead of failing.
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				Business business = new Business();
				// Falls back to the reference when place_id is absent, so id and googleReference
				// may then hold the same text.
				business.setId(result.optString("place_id", result.optString("reference")));
				business.setName(result.optString("name"));
				business.setLogo(result.optString("icon"));
				business.setGoogleReference(result.optString("reference"));
				Address address = new Address();
				address.setStreet(result.optString("vicinity"));
				// Coordinates are set only when geometry.location exists; a missing lat or lng
				// becomes NaN through optDouble.
				JSONObject location = result.optJSONObject("geometry") != null
						? result.getJSONObject("geometry").optJSONObject("location") : null;
				if (location != null) {
					address.setLatitude(location.optDouble("lat"));
					address.setLongitude(location.optDouble("lng"));
				}
				List<Address> addresses = new ArrayList<Address>();
				addresses.add(address);
				business.setAddresses(addresses);
				// The distance needs the coordinates set just above, so this step must follow
				// them.
				business.setDistance(DistanceUtils.calcDistanceFromCurrentLocation(address));
				businesses.add(business);
			}
		} catch (JSONException e) {
			// Malformed JSON or a non-object result entry surfaces as an unchecked exception
			// carrying the cause.
			throw new IllegalArgumentException("Not a places search result", e);
		}
		return businesses;
	}

	/**
	 * Web search results as businesses: title, page URL and snippet.
	 */
	public static List<Business> getResultsByGoogleSearch(String json) {
		List<Business> businesses = new ArrayList<Business>();
		try {
			JSONObject responseData = new JSONObject(json).optJSONObject("responseData");
			// If either level is missing, the result is an empty list.
			JSONArray results = responseData != null ? responseData.optJSONArray("results") : null;
			for (int i = 0; results != null && i < results.length(); i++) {
				JSONObject result = results.getJSONObject(i);
				Business business = new Business();
				// Prefers the plain title and falls back to the formatted one; markup is stripped
				// from both the title and the snippet.
				business.setName(Utils.removeTags(result.optString("titleNoFormatting", result.optString("title"))));
				business.setUrl(result.optString("url"));
				business.setDescription(Utils.removeTags(result.optString("content")));
				// An empty list rather than null, since web hits carry no address.
				business.setAddresses(new ArrayList<Address>());
				businesses.add(business);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException("Not a web search result", e);
		}
		return businesses;
	}

	/**
	 * Adds what the place details tell: full address, phone and web site.
	 */
	public static Business addInfoToBusiness(Business business, String json) throws JSONException {
		// Unlike the list parsers, a missing "result" object throws the checked JSONException to
		// the caller.
		JSONObject result = new JSONObject(json).getJSONObject("result");
		String formattedAddress = result.optString("formatted_address");
		// optString gives "" for a missing key, so the length test skips absent fields; only the
		// first address is updated, and only if one exists.
		if (formattedAddress.length() > 0 && business.getAddresses() != null && !business.getAddresses().isEmpty()) {
			business.getAddresses().get(0).setStreet(formattedAddress);
		}
		String phoneNumber = result.optString("formatted_phone_number");
		// Replaces any earlier phone list with this single number.
		if (phoneNumber.length() > 0) {
			Phone phone = new Phone();
			phone.setNumber(phoneNumber);
			List<Phone> phones = new ArrayList<Phone>();
			phones.add(phone);
			business.setPhones(phones);
		}
		String website = result.optString("website");
		if (website.length() > 0) {
			business.setUrl(website);
		}
		return business;
	}

	private static String getString(int resId) {
		return SnappiiApplication.getContext().getString(resId);
	}
}

/*
 * Builds a list of Business objects from streamed SAX events. startElement creates a business on
 * each business tag and attaches addresses, phones and emails to it until its end tag. current
 * holds the business being filled, and endElement clears it. getBizList and getTotal are meant to
 * be read after parsing has finished.
 */
package com.solrafen.snappii.config.controls;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for the getBusinesses answer:
 * &lt;businesses total="n"&gt;&lt;business id appId name url logo description&gt;
 * &lt;address id businessId street city region country postalCode latitude longitude distance/&gt;
 * &lt;phone id businessId number type/&gt; &lt;email id businessId email/&gt;&lt;/business&gt;&lt;/businesses&gt;.
 * Every business gets empty address, phone and email lists; absent attributes become "". A total
 * that is absent or not a number is taken as the count of businesses read.
 */
public class BusinessXMLParser extends DefaultHandler {
	private final List<Business> bizList = new ArrayList<Business>();
	/**
	 * -1 means "no usable total seen"; getTotal then falls back to the list size.
	 */
	private int total = -1;
	/**
	 * Null outside a business element, so an address, phone or email that is not inside one is
	 * ignored.
	 */
	private Business current;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// A parser that is not namespace-aware leaves localName empty, so the qualified name is
		// used instead.
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("businesses".equals(name)) {
			try {
				// parseInt(null) also throws NumberFormatException, so an absent total lands in
				// the same catch as a malformed one.
				total = Integer.parseInt(attrs.getValue("total"));
			} catch (NumberFormatException e) {
				total = -1;
			}
		} else if ("business".equals(name)) {
			current = new Business();
			current.setId(get(attrs, "id"));
			current.setAppId(get(attrs, "appId"));
			current.setName(get(attrs, "name"));
			current.setUrl(get(attrs, "url"));
			current.setLogo(get(attrs, "logo"));
			current.setDescription(get(attrs, "description"));
			// Fresh lists for every business, so callers can iterate them without checking for
			// null.
			current.setAddresses(new ArrayList<Address>());
			current.setPhones(new ArrayList<Phone>());
			current.setEmails(new ArrayList<Email>());
			bizList.add(current);
		} else if (current != null && "address".equals(name)) {
			Address address = new Address();
			address.setId(get(attrs, "id"));
			address.setBusinessId(get(attrs, "businessId"));
			address.setStreet(get(attrs, "street"));
			address.setCity(get(attrs, "city"));
			address.setRegion(get(attrs, "region"));
			address.setCountry(get(attrs, "country"));
			address.setPostalCode(get(attrs, "postalCode"));
			address.setDistance(get(attrs, "distance"));
			address.setLatitude(getDouble(attrs, "latitude"));
			address.setLongitude(getDouble(attrs, "longitude"));
			current.getAddresses().add(address);
		} else if (current != null && "phone".equals(name)) {
			Phone phone = new Phone();
			phone.setId(get(attrs, "id"));
			phone.setBusinessId(get(attrs, "businessId"));
			phone.setNumber(get(attrs, "number"));
			phone.setType(get(attrs, "type"));
			current.getPhones().add(phone);
		} else if (current != null && "email".equals(name)) {
			Email email = new Email();
			email.setId(get(attrs, "id"));
			email.setBusinessId(get(attrs, "businessId"));
			email.setEmail(get(attrs, "email"));
			current.getEmails().add(email);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if ("business".equals(name)) {
			// Cleared on the closing tag, so child elements that appear after it cannot attach to
			// the finished business.
			current = null;
		}
	}

	private static String get(Attributes attrs, String key) {
		String value = attrs.getValue(key);
		return value != null ? value : "";
	}

	private static double getDouble(Attributes attrs, String key) {
		try {
			// Absent or unparseable text gives 0; for example, latitude="abc" becomes 0.0.
			return Double.parseDouble(get(attrs, key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public List<Business> getBizList() {
		return bizList;
	}

	public int getTotal() {
		// For example, total="25" gives 25 even if only 10 businesses arrived, while a missing
		// total with 3 businesses gives 3.
		return total >= 0 ? total : bizList.size();
	}
}

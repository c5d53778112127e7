/*
 * Represents a business listing with contact lists and a distance from the device, and converts it
 * to and from external formats. getBusinessesFromXml runs a SAX parse with a BusinessXMLParser
 * handler and wraps the result, with the handler's total, in a BusinessList. getJson and
 * getBusinessFromJson turn one business into a JSON string and back. Both loading paths set
 * distance from the first address through DistanceUtils, so a business with no addresses keeps
 * distance 0.0. A failure while loading is logged and returns null instead of throwing.
 */
package com.solrafen.snappii.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.interfaces.HasDistance;
import com.solrafen.snappii.utils.DistanceUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class Business implements HasDistance, Serializable{
    private static final String TAG = Business.class.getName();

    /**
     * Defaults to the string "0", not an empty string; JSON loading replaces it with the stored
     * id.
     */
    private String id = "0";
    private String appId = "";
    private String name = "";
    private String url = "";
    private String logo = "";
    private String description = "";
    /**
     * Starts null. getBusinessFromJson does not read it either, so a JSON round trip drops it.
     */
    private String googleReference;
    /**
     * Set by the loaders only when an address is present; the HasDistance accessors below expose
     * it.
     */
    private double distance;

    /**
     * The three lists start null. getJson skips a null or empty list, and getBusinessFromJson sets
     * a list only when its key is present: an absent key leaves it null, and an empty array gives
     * an empty list.
     */
    private List<Phone> phones;
    private List<Email> emails;
    private List<Address> addresses;

    public void setId(String id){
        this.id = id;
    }

    public String getId(){
        return id;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getLogo() {
        return logo;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setPhones(List<Phone> phones) {
        this.phones = phones;
    }

    public List<Phone> getPhones() {
        return phones;
    }

    /**
     * Takes an ArrayList, while the getter and the other list setters use List, so a caller
     * holding a plain List has to copy it into an ArrayList first.
     */
    public void setEmails(ArrayList<Email> emails) {
        this.emails = emails;
    }

    public List<Email> getEmails() {
        return emails;
    }

    public void setAddresses(List<Address> addresses) {
        this.addresses = addresses;
    }

    public List<Address> getAddresses() {
        return addresses;
    }

    /**
     * Returns null when creating the parser or parsing fails; otherwise returns a BusinessList of
     * the businesses the handler collected.
     */
    public static BusinessList getBusinessesFromXml(String xml) {
        BusinessXMLParser bizParser = new BusinessXMLParser();
        try {
            SAXParserFactory parserFactory = SAXParserFactory.newInstance();
            try {
                // Turning off external general and parameter entities stops the parser from
                // loading resources that entity declarations in the XML point to.
                parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the platform parser may not support these features
            }
            SAXParser parser = parserFactory.newSAXParser();
            // The string is read through a StringReader, so it is parsed as characters, with no
            // byte-level encoding detection.
            parser.parse(new InputSource(new StringReader(xml)), bizParser);
        } catch (Exception exc) {
            Log.e(TAG, "On GetBusinessListFromXml", exc);
            return null;
        }
        List<Business> list = bizParser.getBizList();
        // Each business from the handler needs a non-null address list, because getAddresses() is
        // used without a null check. Only the first address sets the distance, so for a business
        // with addresses in two cities, the one listed first decides.
        for(Business biz : list){
            if(!biz.getAddresses().isEmpty()){
                double distance = DistanceUtils.calcDistanceFromCurrentLocation(biz.getAddresses().get(0));
                biz.setDistance(distance);
            }
        }
        // The handler's total is stored as given, apart from the size of list.
        BusinessList businessList = new BusinessList(list, bizParser.getTotal());
        return businessList;
    }

    /**
     * Counterpart of getBusinessFromJson. Double quotes in name and description become &quot;, so
     * a "Best" Cafe is written as a &quot;Best&quot; Cafe. Null or empty lists omit their key.
     * distance and googleReference are never written. name and description must be non-null. A
     * JSONException is logged, and the fields put so far are still returned.
     */
    public String getJson(){
        JSONObject resultJson = new JSONObject();
        try {
            resultJson.put("appId", getAppId());
            resultJson.put("description", getDescription().replace("\"", "&quot;"));
            resultJson.put("id", getId());
            resultJson.put("logo", getLogo());
            resultJson.put("name", getName().replace("\"", "&quot;"));
            resultJson.put("url", getUrl());
            // Each address, phone and email adds whatever its own getJson returns as one array
            // element, in list order.
            if(addresses != null && !addresses.isEmpty()){
                JSONArray addressesJson = new JSONArray();
                for(Address adress : addresses){
                    addressesJson.put(adress.getJson());
                }
                resultJson.put("addresses", addressesJson);
            }

            if(phones != null && !phones.isEmpty()){
                JSONArray phonesJson = new JSONArray();
                for(Phone phone : phones){
                    phonesJson.put(phone.getJson());
                }
                resultJson.put("phones", phonesJson);
            }

            if(emails != null && !emails.isEmpty()){
                JSONArray emailsJson = new JSONArray();
                for(Email email : emails){
                    emailsJson.put(email.getJson());
                }
                resultJson.put("emails", emailsJson);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        return resultJson.toString();
    }

    /**
     * Reads one business in the shape that getJson writes. appId, description, id, logo, name and
     * url are required at the top level, and each array element must carry every key read for it.
     * A missing key returns null from get, the next call throws, and the catch logs the input and
     * returns null. Extra keys are ignored.
     */
    public static Business getBusinessFromJson(String json){
        Business business;
        try {
            // A root that is not a JSON object makes getAsJsonObject throw, which also ends in the
            // null return.
            JsonElement root = new JsonParser().parse(json);
            business = new Business();
            business.setAppId(root.getAsJsonObject().get("appId").getAsString());
            // Tags are removed before entities are decoded, so any markup produced by decoding
            // stays as text. unescapeHtml4 also turns &quot; back into a quote.
            business.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(root.getAsJsonObject().get("description").getAsString())));
            business.setId(root.getAsJsonObject().get("id").getAsString());
            business.setLogo(root.getAsJsonObject().get("logo").getAsString());
            // For name, &quot; is turned back into a quote before tag removal, then the remaining
            // entities are decoded.
            business.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(root.getAsJsonObject().get("name").getAsString().replace("&quot;", "\""))));
            business.setUrl(root.getAsJsonObject().get("url").getAsString());

            JsonElement addressesElement = root.getAsJsonObject().get("addresses");
            if(addressesElement != null){
                JsonArray addArray = addressesElement.getAsJsonArray();
                ArrayList<Address> addObjArray = new ArrayList<Address>();

                for(int i=0;i<addArray.size();i++){
                    JsonObject obj = addArray.get(i).getAsJsonObject();

                    Address add =  new Address();
                    add.setBusinessId(obj.get("businessId").getAsString());
                    add.setCity(obj.get("city").getAsString());
                    add.setCountry(obj.get("country").getAsString());
                    // The address's own distance is copied as a string and is kept apart from the
                    // business distance computed below.
                    add.setDistance(obj.get("distance").getAsString());
                    add.setId(obj.get("id").getAsString());
                    add.setLatitude(obj.get("latitude").getAsDouble());
                    add.setLongitude(obj.get("longitude").getAsDouble());
                    add.setPostalCode(obj.get("postalCode").getAsString());
                    add.setRegion(obj.get("region").getAsString());
                    add.setStreet(obj.get("street").getAsString());

                    addObjArray.add(add);
                }
                business.setAddresses(addObjArray);
                // Distance is computed only for a non-empty address array; an empty array sets an
                // empty list and leaves distance at 0.0.
                if(business.getAddresses().size() >0){
                    double distance = DistanceUtils.calcDistanceFromCurrentLocation(business.getAddresses().get(0));
                    business.setDistance(distance);
                }
            }

            // Phones and emails are read the same way as addresses: a phone needs businessId, id,
            // number and type, and an email needs businessId, id and email.
            JsonElement phonesElement = root.getAsJsonObject().get("phones");
            if(phonesElement != null){
                JsonArray phoneArray = phonesElement.getAsJsonArray();
                ArrayList<Phone> phoneObjArray = new ArrayList<Phone>();

                for(int i=0;i<phoneArray.size();i++){
                    JsonObject obj = phoneArray.get(i).getAsJsonObject();
                    Phone phone = new Phone();
                    phone.setBusinessId(obj.get("businessId").getAsString());
                    phone.setId(obj.get("id").getAsString());
                    phone.setNumber(obj.get("number").getAsString());
                    phone.setType(obj.get("type").getAsString());

                    phoneObjArray.add(phone);
                }
                business.setPhones(phoneObjArray);
            }

            JsonElement emailElement = root.getAsJsonObject().get("emails");
            if(emailElement != null){
                JsonArray emailArray = emailElement.getAsJsonArray();
                ArrayList<Email> emailObjArray = new ArrayList<Email>();

                for(int i=0;i<emailArray.size();i++){
                    JsonObject obj = emailArray.get(i).getAsJsonObject();
                    Email email = new Email();
                    email.setBusinessId(obj.get("businessId").getAsString());
                    email.setId(obj.get("id").getAsString());
                    email.setEmail(obj.get("email").getAsString());

                    emailObjArray.add(email);
                }
                business.setEmails(emailObjArray);
            }
        } catch (Exception exc) {
            // The full JSON text goes into the log message, so a failed parse shows the input that
            // caused it.
            Log.e(TAG, "On parsing business from json." + json, exc);
            return null;
        }
        return business;
    }

    @Override
    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public double getDistance() {
        return distance;
    }

    public String getGoogleReference() {
        return googleReference;
    }

    public void setGoogleReference(String googleReference) {
        this.googleReference = googleReference;
    }
}

/*
 * Holds a merchant's PayPal configuration parsed from JSON and answers shipping and tax queries
 * from its lookup tables. parseJson reads the scalar settings and, when they are present, builds
 * shippingTable and taxTable from ShippingElement and TaxElement entries. getShippingByCountryCode
 * and getTaxByCountryCode scan those arrays and parse the string-typed prices, ranges and rates at
 * lookup time. Both return 0.0 when a table is absent, nothing matches, or a value cannot be
 * parsed. isSandbox tells the sandbox environment apart from every other value.
 */
package com.solrafen.snappii.paypal;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public class PaypalSettings {

    private static final String TAG = PaypalSettings.class.getName();
	
	public final static String ENVIRONMENT_SANDBOX = "sandbox";
	public final static String ENVIRONMENT_LIVE = "live";
	public final static String SANDBOX_LIVE_ID = "YOUR_PAYPAL_SANDBOX_APP_ID";
	
	private String environment = "";
	private String liveAppId = "";
	private String merchantPaypalId = "";
	private String merchantName = "";
	private String merchantCustomId = "";
	private String ipnUrl = "";
	private String currency = "";
	/**
	 * Both tables stay null until parseJson finds their keys, and the lookups answer a null table
	 * with 0.0.
	 */
	private ShippingElement[] shippingTable = null;
	private TaxElement[] taxTable = null;
	
	public PaypalSettings(){
	}
	
	public void setEnvironment(String environment){
		this.environment = environment;
	}
	public String getEnvironment(){
		return this.environment;
	}
	
	public void setLiveAppId(String liveAppId){
		this.liveAppId = liveAppId;
	}
	public String getLiveAppId(){
		return this.liveAppId;
	}
	
	public void setMerchantPaypalId(String merchantPaypalId){
		this.merchantPaypalId = merchantPaypalId;
	}
	public String getMerchantPaypalId(){
		return this.merchantPaypalId;
	}
	
	public void setMerchantName(String merchantName){
		this.merchantName = merchantName;
	}
	public String getMerchantName(){
		return this.merchantName;
	}
	public void setMerchantCustomId(String merchantCustomId){
		this.merchantCustomId = merchantCustomId;
	}
	public String getMerchantCustomId(){
		return this.merchantCustomId;
	}
	
	public void setIpnUrl(String ipnUrl){
		this.ipnUrl = ipnUrl;
	}
	public String getIpnUrl(){
		return this.ipnUrl;
	}
	
	public void setCurrency(String currency){
		this.currency = currency;
	}
	public String getCurrency(){
		return this.currency;
	}
	
	public void setShippingTable(ShippingElement[] shippingTable){
		this.shippingTable = shippingTable;
	}
	public ShippingElement[] getShippingTable(){
		return this.shippingTable;
	}
	
	public void setTaxTable(TaxElement[] taxTable){
		this.taxTable = taxTable;
	}
	public TaxElement[] getTaxTable(){
		return this.taxTable;
	}
	
	/**
	 * Rows are checked in array order and the first hit wins. A row for the given country whose
	 * inclusive begin..end range holds the amount is preferred. An empty bound counts as 0, so a
	 * row with an empty end only fits amounts up to 0. Example: rows {US, 0 to 50, price 5} and
	 * {empty country, 0 to 100, price 10}. US with amount 30 gives 5, CA with amount 30 gives 10,
	 * and amount 120 gives 0.0.
	 */
	public double getShippingByCountryCode(String countryCode, String amountStr){
		try {
			if(shippingTable == null){
				return 0.0;
			}
			// A non-numeric amountStr, a null countryCode, or a bad range or price in any row
			// reached lands in the catch and yields 0.0.
			double amount = Double.parseDouble(amountStr);
			double begin = 0.0;
			double end = 0.0;
			for(ShippingElement s : shippingTable){
				begin = (s.getBeginPriceRange().length()>0)? Double.parseDouble(s.getBeginPriceRange()):0;
				end = (s.getEndPriceRange().length() > 0)? Double.parseDouble(s.getEndPriceRange()):0;
				if(countryCode.equals(s.getCountryCode()) && amount>=begin && amount<=end){
						return Double.parseDouble(s.getShippingPrice()); 
				}
			}
			// This pass runs only when no country-specific row fits. It treats rows with a null or
			// empty country code as catch-alls for any country, using the same range test.
			for(ShippingElement s : shippingTable){
				begin = (s.getBeginPriceRange().length()>0)? Double.parseDouble( s.getBeginPriceRange()):0;
				end = (s.getEndPriceRange().length()>0)? Double.parseDouble( s.getEndPriceRange()):0;
				String tempCountryCode = s.getCountryCode();
				if((tempCountryCode == null || tempCountryCode.length() == 0) && amount>=begin && amount<=end){
					return Double.parseDouble(s.getShippingPrice()); 
				}
			}
			return 0.0;
				
		} catch (Exception e){
            Log.e(TAG, "On shipping. Country code: " + countryCode + ", amount: " + amountStr, e);
			return 0.0;
		}
	}
	
	/**
	 * Returns the amount times the rate of the first row whose country and state both match
	 * exactly, divided by 100 because taxRate is a percentage; amount 200 with rate 8.5 gives
	 * 17.0. A missing table or no matching row gives 0.0. A null code or an unparsable amount or
	 * rate also gives 0.0, after logging.
	 */
	public double getTaxByCountryCode(String countryCode, String stateCode, String amount ){
        try {
		if(taxTable == null){
			return 0.0;
		}
		for(TaxElement t : taxTable ){
			if(countryCode.equals(t.getCountryCode()) && stateCode.equals(t.getState() )){
				double p = Double.parseDouble(t.getTaxRate());
				return Double.parseDouble(amount)*p/100.0;
			}
		}
        } catch(Exception e){
            Log.e(TAG, "On tax. CC: " + countryCode + ", SC: " + stateCode + ", a: " + amount, e);
        }
		return 0.0;
	}
	
	/**
	 * The seven scalar keys are required: a missing one makes get return null, and the chained
	 * getAsString throws out of this method because nothing here catches it. shippingTable and
	 * taxTable are optional. Each of their elements must be a JSON object that has all its fields,
	 * or building the element throws.
	 */
	public static PaypalSettings parseJson(JsonObject paypalObject){
		PaypalSettings set = new PaypalSettings();
		set.setCurrency(paypalObject.get("currency").getAsString());
		set.setEnvironment(paypalObject.get("environment").getAsString());
		set.setIpnUrl(paypalObject.get("ipnUrl").getAsString());
		set.setLiveAppId(paypalObject.get("liveAppId").getAsString());
		set.setMerchantCustomId(paypalObject.get("merchantCustomId").getAsString());
		set.setMerchantName(paypalObject.get("merchantName").getAsString());
		set.setMerchantPaypalId(paypalObject.get("merchantPaypalId").getAsString());
		
		if(paypalObject.get("shippingTable") != null){
			JsonArray shipArray = paypalObject.get("shippingTable").getAsJsonArray();
			ShippingElement[] sEls = new ShippingElement[shipArray.size()];
			for(int i=0; i<shipArray.size(); i++){
				sEls[i] = ShippingElement.GetFromJson(shipArray.get(i).getAsJsonObject());
			}
			set.setShippingTable(sEls);
		}
		
		if(paypalObject.get("taxTable") != null){
			JsonArray taxArray = paypalObject.get("taxTable").getAsJsonArray();
			TaxElement[] tEls = new TaxElement[taxArray.size()];
			for(int i=0; i<taxArray.size(); i++){
				tEls[i] = TaxElement.GetFromJson(taxArray.get(i).getAsJsonObject());
			}
			set.setTaxTable(tEls);
		}
		
		return set;
	}
	
	public boolean isSandbox(){
		// This is an exact, case-sensitive match on "sandbox", so the default empty environment
		// and "live" both count as not sandbox.
		return this.environment.equals(ENVIRONMENT_SANDBOX);
	}
	
	/**
	 * One shipping rule row. The prices and range bounds stay as the JSON strings and are only
	 * parsed as doubles when getShippingByCountryCode reads them, so a malformed number shows up
	 * there rather than at load time.
	 */
	private static class ShippingElement{
		
		private String countryCode = "";
		private String shippingType = "";
		private String beginPriceRange = "";
		private String endPriceRange = "";
		private String shippingPrice = "";
		
		public ShippingElement(){
		}
		
		public void setCountryCode(String countryCode){
			this.countryCode = countryCode;
		}
		public String getCountryCode(){
			return this.countryCode;
		}
		
		public void setShippingType(String shippingType){
			this.shippingType = shippingType;
		}
		public String getShippingType(){
			return this.shippingType;
		}
		
		public void setBeginPriceRange(String beginPriceRange){
			this.beginPriceRange = beginPriceRange;
		}
		public String getBeginPriceRange(){
			return this.beginPriceRange;
		}
		
		public void setEndPriceRange(String endPriceRange){
			this.endPriceRange = endPriceRange;
		}
		public String getEndPriceRange(){
			return this.endPriceRange;
		}
		
		public void setShippingPrice(String shippingPrice){
			this.shippingPrice = shippingPrice;
		}
		public String getShippingPrice(){
			return this.shippingPrice;
		}
		
		/**
		 * Every field is required, and a missing key throws out of parseJson. countryCode
		 * therefore comes out non-null, though it may be empty, and the fallback shipping pass
		 * treats an empty code as any country.
		 */
		public static ShippingElement GetFromJson(JsonObject object){
			ShippingElement ship = new ShippingElement();
			ship.setBeginPriceRange(object.get("beginPriceRange").getAsString());
			ship.setCountryCode(object.get("countryCode").getAsString());
			ship.setEndPriceRange(object.get("endPriceRange").getAsString());
			ship.setShippingPrice(object.get("shippingPrice").getAsString());
			ship.setShippingType(object.get("shippingType").getAsString());
			return ship;
		}
	}
	
	/**
	 * One tax rule row keyed by country and state. taxRate is a percentage string that is parsed
	 * during getTaxByCountryCode.
	 */
	private static class TaxElement{
		
		private String countryCode = "";
		private String state = "";
		private String taxRate = "";
		
		public TaxElement(){
		}
		
		public void setCountryCode(String countryCode){
			this.countryCode = countryCode;
		}
		public String getCountryCode(){
			return this.countryCode;
		}
		
		public void setState(String state){
			this.state = state;
		}
		public String getState(){
			return this.state;
		}
		
		public void setTaxRate(String taxRate){
			this.taxRate = taxRate;
		}
		public String getTaxRate(){
			return this.taxRate;
		}
		
		/**
		 * All three keys are required; a missing one throws out of parseJson and no settings
		 * object is returned.
		 */
		public static TaxElement GetFromJson(JsonObject object){
			TaxElement tax = new TaxElement();
			tax.setCountryCode(object.get("countryCode").getAsString());
			tax.setState(object.get("state").getAsString());
			tax.setTaxRate(object.get("taxRate").getAsString());
			return tax;
		}
	}
}

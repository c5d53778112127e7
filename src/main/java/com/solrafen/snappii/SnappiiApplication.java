/*
 * Holds the process-wide state that screens share: the static singleton, the loaded Config, lazily
 * built FormManager and NewSnappiiRequestor, the user, the location, the font cache, the cart and
 * the PayPal handle. onCreate must run before the static accessors are useful, because
 * getInstance, getContext and getRequestor all depend on the instance set there. setConfig also
 * points ACRA's crash mail at the configuration's address. The application registers itself as the
 * LocationListener, so location fixes land here and are then persisted and broadcast.
 */
package com.solrafen.snappii;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.util.Log;

import com.paypal.android.MEP.PayPal;
import com.solrafen.snappii.common.DrawableManager;
import com.solrafen.snappii.common.FileManager;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.ShoppingCartItem;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state: the loaded app definition, the user, the location, caches and managers.
 * Crash and bug reports go by e-mail to the definition's errorLogsEmail.
 */
@ReportsCrashes(formKey = "")
public class SnappiiApplication extends android.app.Application implements LocationListener {
	private static final String TAG = SnappiiApplication.class.getSimpleName();

	/**
	 * Set only in onCreate; until then getInstance and getContext return null.
	 */
	private static SnappiiApplication instance;
	/**
	 * Static, so it is one definition per process. It is read by getProcessorUrl and getPayPal, so
	 * changing it changes the processor URL and the PayPal setup that follow.
	 */
	private static Config config;
	private static FormManager formManager;
	private static NewSnappiiRequestor requestor;

	private FileManager fileManager;
	private DrawableManager drawableManager;
	/**
	 * Never null: setUserInfo maps null back to EMPTY_USER, so callers can test against EMPTY_USER
	 * rather than null.
	 */
	private UserLoginInfo userInfo = UserLoginInfo.EMPTY_USER;
	private Application currentApp;
	private Map<String, String> localizationStrings;
	/**
	 * Final and handed out live by getFontsMap, so every caller shares one cache; clearAppData
	 * empties it in place rather than replacing it.
	 */
	private final HashMap<String, Typeface> fontsMap = new HashMap<String, Typeface>();
	private Location location;
	private Address address;
	private String distanceUnits;
	private boolean reloadAfterConfigApply;
	private boolean needAppRestart;
	/**
	 * Boxed on purpose: null means "not set", which is distinct from false.
	 */
	private Boolean submitAfterLogin;
	private Boolean loginSuccess;
	private int adBoundsCount;
	private PurchasesInfo purchasesInfo;
	/**
	 * Final and only ever cleared, so a reference held by a screen stays valid across
	 * clearAppData.
	 */
	private final ShoppingCart shoppingCart = new ShoppingCart();
	private PayPal payPal;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before the managers are built and before any static accessor is used, since
		// those reach the application through instance.
		instance = this;
		// ACRA is started here so crashes during the rest of startup are already reported.
		ACRA.init(this);
		fileManager = new FileManager(this);
		drawableManager = new DrawableManager(this, fileManager);
	}

	public static SnappiiApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance;
	}

	public static Config getConfig() {
		return config;
	}

	public static void setConfig(Config newConfig) {
		config = newConfig;
		// A null or blank address leaves ACRA's mail target as it was; otherwise reports are
		// mailed to it and the default senders are set again so the new target takes effect.
		if (newConfig != null && StringUtils.isNotBlank(newConfig.getErrorLogsEmail())) {
			ACRA.getConfig().setMailTo(newConfig.getErrorLogsEmail());
			ACRA.getErrorReporter().setDefaultReportSenders();
		}
	}

	/**
	 * Built on first use; synchronized so that two threads asking at once cannot create two
	 * instances.
	 */
	public static synchronized FormManager getFormManager() {
		if (formManager == null) {
			formManager = new FormManager();
		}
		return formManager;
	}

	public static synchronized NewSnappiiRequestor getRequestor() {
		if (requestor == null) {
			// Passes instance, so the first call must come after onCreate.
			requestor = new NewSnappiiRequestor(instance);
		}
		return requestor;
	}

	public static String getVersionName() {
		try {
			return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			return "";
		}
	}

	/**
	 * The loaded definition's requestProcessorUrl when it has one, otherwise R.string.processorUrl.
	 */
	public String getProcessorUrl() {
		if (config != null && StringUtils.isNotBlank(config.getRequestProcessorUrl())) {
			return config.getRequestProcessorUrl();
		}
		return getString(R.string.processorUrl);
	}

	public boolean isPreview() {
		// Read from resources on every call, so the flag is fixed by the build rather than by the
		// loaded configuration.
		return getResources().getBoolean(R.bool.isPreview);
	}

	public boolean isSuperUser() {
		return getResources().getBoolean(R.bool.isSuperUser);
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public DrawableManager getDrawableManager() {
		return drawableManager;
	}

	public UserLoginInfo getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(UserLoginInfo userInfo) {
		this.userInfo = userInfo != null ? userInfo : UserLoginInfo.EMPTY_USER;
	}

	public Application getCurrentApp() {
		return currentApp;
	}

	public void setCurrentApp(Application currentApp) {
		this.currentApp = currentApp;
	}

	/**
	 * Forgets what belongs to the app that was open before, ahead of loading one. The localization
	 * strings stay for a restart, which reuses them; a new load replaces them.
	 */
	public void clearAppData() {
		fontsMap.clear();
		shoppingCart.clear();
		purchasesInfo = null;
	}

	public Map<String, String> getLocalizationStrings() {
		return localizationStrings;
	}

	public void setLocalizationStrings(Map<String, String> localizationStrings) {
		this.localizationStrings = localizationStrings;
	}

	public HashMap<String, Typeface> getFontsMap() {
		return fontsMap;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public String getDistanceUnits() {
		return distanceUnits;
	}

	public void setDistanceUnits(String distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	public void setLocationUpdateEnabled(boolean enabled) {
		// The registration is always removed first, so enabling twice does not leave two
		// registrations, and disabling leaves none.
		LocationUtils.removeLocationUpdate(this);
		if (enabled) {
			LocationUtils.requestLocationUpdate(this, false);
		}
	}

	public void requestLocationOnce() {
		LocationUtils.requestLocationUpdate(this, true);
	}

	/**
	 * A better fix becomes the user's location: it is stored with its address and announced by the
	 * location-update broadcast.
	 */
	@Override
	public void onLocationChanged(Location newLocation) {
		// A fix that isBetterLocation rejects is dropped entirely, so location, address, stored
		// preferences and listeners all keep the previous fix.
		if (LocationUtils.isBetterLocation(newLocation, location)) {
			location = newLocation;
			// The address is looked up before anything is stored, so the saved preferences and the
			// broadcast carry a matching location and address.
			address = LocationUtils.getAddressByLocation(newLocation);
			PreferencesDelegate preferences = PreferencesDelegate.getInstance();
			preferences.setCurrentLocation(newLocation);
			preferences.setCurrentAddress(address);
			LocationUtils.sendLocationChangeBroadcastMessage(this, newLocation, address);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	public boolean isReloadAfterConfigApply() {
		return reloadAfterConfigApply;
	}

	public void setReloadAfterConfigApply(boolean reloadAfterConfigApply) {
		this.reloadAfterConfigApply = reloadAfterConfigApply;
	}

	public void setNeedAppRestart(boolean needAppRestart) {
		this.needAppRestart = needAppRestart;
	}

	public Boolean getSubmitAfterLogin() {
		return submitAfterLogin;
	}

	public void setSubmitAfterLogin(Boolean submitAfterLogin) {
		this.submitAfterLogin = submitAfterLogin;
	}

	public Boolean getLoginSuccess() {
		return loginSuccess;
	}

	public void setLoginSuccess(Boolean loginSuccess) {
		this.loginSuccess = loginSuccess;
	}

	public int getAdBoundsCount() {
		return adBoundsCount;
	}

	public void setAdBoundsCount(int adBoundsCount) {
		this.adBoundsCount = adBoundsCount;
	}

	public PurchasesInfo getPurchasesInfo() {
		return purchasesInfo;
	}

	public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
		this.purchasesInfo = purchasesInfo;
	}

	public ShoppingCart getShoppingCart() {
		return shoppingCart;
	}

	/**
	 * The PayPal library set up for the loaded definition's PayPal settings (sandbox or live);
	 * null when the definition has none. reinit sets it up again even if it already is.
	 */
	public PayPal getPayPal(boolean reinit) {
		// With reinit set, the library is set up again even if a handle exists. If the
		// configuration then has no PayPal settings, null is returned and the old handle is left
		// in place.
		if (payPal == null || reinit) {
			PaypalSettings settings = config != null ? config.getPaypalSettings() : null;
			if (settings == null) {
				return null;
			}
			// Only an environment equal to ENVIRONMENT_LIVE uses the live app id. Any other value,
			// including null, falls through to the sandbox with SANDBOX_LIVE_ID.
			if (PaypalSettings.ENVIRONMENT_LIVE.equals(settings.getEnvironment())) {
				payPal = PayPal.initWithAppID(this, settings.getLiveAppId(), PayPal.ENV_LIVE);
			} else {
				payPal = PayPal.initWithAppID(this, PaypalSettings.SANDBOX_LIVE_ID, PayPal.ENV_SANDBOX);
			}
		}
		return payPal;
	}

	public void cleanPayPal() {
		payPal = null;
	}

	/**
	 * Holds the cart contents for the whole process. getItems returns the live list, so adding
	 * goes straight into it.
	 */
	public static class ShoppingCart {
		private final List<ShoppingCartItem> items = new ArrayList<ShoppingCartItem>();

		public List<ShoppingCartItem> getItems() {
			return items;
		}

		public void remove(int position) {
			// Removes by index through List.remove(int); a position outside the list throws
			// IndexOutOfBoundsException.
			items.remove(position);
		}

		public void clear() {
			items.clear();
		}
	}
}

/*
 * Turns the app definition text (JSON, or JSON wrapped in a CDATA element) into one Config holding
 * app settings, theme colours, data sources and a tree of control objects for tabs and screens.
 * parse reads the top-level settings first and fixes the screen scale. It then walks the tabs
 * through jsonToTab, which calls getButtonFromObj recursively for nested controls, forms and
 * lists. Every parsed control is registered by id in controlMap, next to built-in shared controls
 * added before any tab. Once all tabs exist, navigation-button targets are remapped and the parsed
 * JSON is cached to a file named from the app database id and version.
 */
package com.solrafen.snappii.config;

import android.app.Activity;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.util.SparseArray;

import com.google.common.io.Files;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.CustomButton;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.ListButton;
import com.solrafen.snappii.config.controls.ListItemControl;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PayPalButton;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.PoweredByControl;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.ShoppingCartButton;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.paypal.PaypalSettings;
import com.solrafen.snappii.ui.validation.EmptyValidator;
import com.solrafen.snappii.ui.validation.PasswordValidator;
import com.solrafen.snappii.ui.validation.RegexpValidator;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;

public class Config {

    /**
     * Values of a control's "frameType" key. ChartButton and ReminderButton compare against the
     * first two, and parseFormFrameType maps all three to form frame types.
     */
    public static final String VIEW_MODE_FULL_SCREEN = "fullScreenView";
    public static final String VIEW_MODE_FRAME = "framedView";
    public static final String VIEW_MODE_BUTTON = "buttonView";

    public static final String TAG = Config.class.getName();
    public static final String PreviewAppId = "YOUR_PREVIEW_APP_ID";

    /**
     * Values for the back-button behaviour. parse falls back to BACK_BUTTON_CLOSE_APP when the
     * config has no "backButtonFunction" key.
     */
    public static final String BACK_BUTTON_CLOSE_APP = "Close the app";
    public static final String BACK_BUTTON_NONE = "None";

    /**
     * A "tableInputId" equal to DO_NOT_USE is treated by getButtonFromObj as if no table input id
     * were given.
     */
    public static final String DO_NOT_USE = "_dontuse_";
    public static final String NO_DATA = "_nodata_";

    /**
     * Maps integer keys to the names of binary config files. The static block fills it once at
     * class load, and it is only read after that.
     */
    public static final SparseArray<String> configFiles = new SparseArray<String>();
    static {
        configFiles.put(0, "control.bin");
        configFiles.put(3, "control-smartphone.bin");
        configFiles.put(4, "control-tablet.bin");
    }
    /**
     * Fallbacks used by parse when the config has no "amazonBucketName" or "amazonBucketLabel"
     * key. The label starts every path built by getUploadPath.
     */
    private static final String DEFAULT_AMAZON_BUCKET_NAME = "example-production-bucket";
    private static final String DEFAULT_AMAZON_BUCKET_LABEL = "APP_STORAGE";

    /**
     * Fixed ids of the built-in controls that addAdditionalControl registers and that parsed
     * controls attach to as their detail screens. QR_CODE_DETAIL and SCANNER_DETAIL hold the same
     * value, so both names reach the one ScannerDetailControl registered under it.
     */
    public static final String ADDITIONAL_CONTROL_MORE_TAB_BUTTON = "more-tab-button";
    public static final String ADDITIONAL_CONTROL_MORE_TAB_CONTROL = "more-tab-control";
    public static final String ADDITIONAL_CONTROL_QR_CODE_DETAIL = "scanner-detail";
    public static final String ADDITIONAL_CONTROL_HTML_BUTTON = "html-button";
    public static final String ADDITIONAL_CONTROL_WEB_ITEM = "web-item";
    public static final String ADDITIONAL_CONTROL_REVIEW_LIST = "review-list";
    public static final String ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER = "review-list-wrapper";

    /**
     * LIST_ITEM is used as a prefix: getListControl appends the list's own id to it, so each
     * custom list gets a separate item control id.
     */
    public static final String ADDITIONAL_CONTROL_LIST_ITEM = "simple-list-item";
    public static final String ADDITIONAL_CONTROL_NOTIFICATION_ITEM = "notification-item";
    public static final String ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER = "nearby-map-view-wrapper";
    public static final String ADDITIONAL_CONTROL_NEARBY_ITEM = "nearby-item";
    public static final String ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER = "nearby-item-wrapper";
    public static final String ADDITIONAL_CONTROL_NEARBY_MAP_VIEW = "nearby-map-view";
    public static final String ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST = "nearby-bisiness-list";
    public static final String ADDITIONAL_CONTROL_ADVANCED_LIST_DETAIL = "advanced-list-detail";
    public static final String ADDITIONAL_CONTROL_QUESTION_ITEM = "question-item";
    public static final String ADDITIONAL_CONTROL_MAP_TO_LIST = "map-to-list";
    public static final String ADDITIONAL_CONTROL_MAP_TO_LIST_WRAPPER = "map-to-list-wrapper";
    public static final String ADDITIONAL_CONTROL_SCANNER_DETAIL = "scanner-detail";
    public static final String ADDITIONAL_CONTROL_VIEW_REPORT = "view-report";
    public static final String ADDITIONAL_CONTROL_SHARE_AUDIO_PLAYER = "audio-player";
    /**
     * Compared with the "formulaTypeNew" and "formulaEnableType" values. Any other value present
     * there makes the parsed formula inverted.
     */
    public static final String FORMULAS_SHOW = "show";
    public static final String FORMULAS_ENABLE = "enable";

    /**
     * Compared with a control's "camera" value; only FRONT_CAMERA_FACING switches a scanner or
     * code input to the front camera.
     */
    public static final String FRONT_CAMERA_FACING = "front";
    public static final String BACK_CAMERA_FACING = "back";


    /**
     * Pixels subtracted from the visible frame's long side in parse, leaving room for the tab bar
     * when screenHeight is computed.
     */
    public final static int TAB_HOST_HEIGHT = 96;

    /**
     * Popup settings read from "popupMessagesSettings". When that object is absent these defaults
     * stay; useCustomStoreUrl becomes true only when the JSON value is the integer 1.
     */
    public static class PopupMessageSettings {
        public int rateshowCondition = 0;
        public boolean useCustomStoreUrl = false;
        public String customStoreUrl = "";
        public int signupShowCondition = 0;
    }

    /**
     * Values for the type argument of parse and getConfigString; any other value makes
     * getConfigString throw IllegalArgumentException.
     */
    public static final int XML_CONFIG = 0;
    public static final int JSON_CONFIG = 1;
    /**
     * Maps a MIME type to the id of the control that handles imported documents of that type. It
     * stays null when the config has no "documentImport" array.
     */
    private HashMap<String, String> controlsForDocImport;
    private CanvasSettings canvasSettings;
    private Integer appDbId;
    private String appVersion;
    private String defaultLoginFormId;
    private String defaultSignUpFormId;

    /**
     * Null until parse fills it. It then holds the objects returned by jsonToTab, in config order.
     */
    private List<SnappiiButton> tabs = null;
    /**
     * Every custom font name found on tabs and controls is added here, on top of the two families
     * seeded by the constructor. Because it is a set, a font used many times appears once.
     */
    private Set<String> fonts = new HashSet<String>();
    /**
     * Filled by Community tabs. It maps the community control's id to the generated id of the tab
     * that now hosts it, so navigation buttons aimed at the former can be redirected to the
     * latter.
     */
    private Map<String,String> controlIdsToReplaceInNavigationButtons = new HashMap<String,String>();
    /**
     * Every NavigationButton created by getButtonFromObj is collected here, so
     * fixControlsIdsForNavigationButtons can rewrite their targets after all tabs are parsed.
     */
    private List<NavigationButton> navigationButtons = new ArrayList<NavigationButton>();

    private InterstitialAdSettings interstitialAdSettings;

    private String globalFont;
    private String fontsUrl;
    private String adWhirlApplicationKey = "";
    private String appId = "";
    private String facebookAppId = "";
    private String appName = "";
    private String appUrl = "";
    private String appleAppId = "";
    private String companyName = "";
    private String iTunesVersion = "";
    private String language = "en";
    private String requestProcessorUrl = "";
    private String showAds = "";
    private String snappiiVersion = "";
    private String stringsVersion = "";
    /**
     * Theme colours filled by parse from the "theme" object. All of them are required, so after a
     * successful parse none of these is null.
     */
    private AppColor backgroundColor;
    private AppColor listBackgroundColor;
    private AppColor listAltBackgroundColor;
    private AppColor listHeaderColor;
    private AppColor listTextColor;
    private AppColor foregroundColor;
    private AppColor navBarColor;
    private AppColor searchBackgroundColor;
    private ControlTheme buttonTheme;
    /**
     * Factors from designer units to pixels. Both start at 1, and parse sets both to one value
     * before any control is parsed, because frames and font sizes are multiplied by them during
     * parsing.
     */
    private double scaleX = 1;
    private double scaleY = 1;
    private int screenWidth;
    private int screenHeight;
    private PurchaseConfig purchaseConfig;
    private float initTextSize = 13.0f;
    /**
     * Kept as the strings taken from JSON. They keep these defaults when the keys are missing.
     */
    private String appState = "";
    private String forceUpdate = "0";
    private String isDemo = "0";
    private PaypalSettings paypalSettings;
    private String[] membershipPurchaseItems;
    private String[] registrationTypes;
    private String memberType;
    /**
     * Default true. parse sets them from integer flags where only 1 means true;
     * showLoginButtonOnFirstTab takes its value from the "showLogoutButtonOnFirstTab" key.
     */
    private boolean showSettingsButtonOnFirstTab = true;
    private boolean showLoginButtonOnFirstTab = true;
    /**
     * Set to true by jsonToTab when a "Favorites" tab is parsed; otherwise false.
     */
    private boolean hasFavoritesTab;
    /**
     * Null when the config lacks "dataSources". A remote source appears twice with the same id;
     * see the data source loop in parse.
     */
    private DataSource[] dataSources;
    private String backButtonFunction;
    /**
     * Null unless the config carries "userId". getUploadPath puts it in every upload path.
     */
    private String userId;

    private String errorLogsEmail;

    /**
     * Always set after parse, either from the config or from the class defaults.
     */
    private String amazonBucketName;
    private String amazonBucketLabel;
    private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();

    /**
     * Every control reachable by id. A later registration under an existing id replaces the
     * earlier entry.
     */
    private Map<String, SnappiiButton> controlMap;
    /**
     * Set by ShoppingCart tabs and ShoppingCartButton controls. webViewExist is set by any Browser
     * tab or BrowserButton control and is never reset.
     */
    public boolean shoppingCartExist = false;
    private boolean webViewExist =false;

    /**
     * Only parse creates instances. The two font families seeded here are always part of getFonts,
     * alongside any custom fonts found while parsing.
     */
    private Config() {
        super();
        fonts.add("Tahoma");
        fonts.add("Verdana");
    }

    /**
     * Builds a Config from raw text, and the steps must keep their order. Canvas settings and
     * scale come before tabs, because frames and font sizes are scaled while tabs are parsed. Data
     * sources come before tabs, because forms and auto-fill look them up by id. The control map
     * and built-in controls also come before tabs, because parsed controls attach to them. For a
     * missing required key Gson's get returns null and the following getAs call throws, so a
     * malformed config surfaces as an exception from this method.
     */
    public static Config parse(Activity activity, String config, int type) throws Exception {
        Config result = new Config();
        String content = getConfigString(config, type);
        // Drops this method's reference to the raw text and hints a collection, so the text can be
        // reclaimed before the large JSON tree and control objects are built. The same is done for
        // the unwrapped JSON string after parsing.
        config = null;
        System.gc();
        JsonObject jobj = new JsonParser().parse(content).getAsJsonObject();
        content = null;
        System.gc();

        // Without "canvasSettings" a default 320 by 367 canvas at scaling 1 with four tabs is
        // used, so the scale computation below always has a canvas width to divide by.
        JsonObject canvasSettingsJson = jobj.getAsJsonObject("canvasSettings");
        if (canvasSettingsJson != null) {
            result.canvasSettings = CanvasSettings.parse(canvasSettingsJson);
        } else {
            CanvasSettings cs = new CanvasSettings();
            cs.setId(0);
            cs.setHeight(367);
            cs.setWidth(320);
            cs.setScaling(1);
            cs.setName("Universal");
            cs.setTabCount(4);
            result.canvasSettings = cs;
        }
        // A missing key leaves interstitialAdSettings null, so callers must check it.
        JsonObject interstitialAdsJson = jobj.getAsJsonObject("interstitialAds");
        if (interstitialAdsJson != null) {
            result.interstitialAdSettings = InterstitialAdSettings.parse(interstitialAdsJson);
        }
        // When this object is present, all four keys are required. The flag "useCustomStoreUrl"
        // counts as true only for the integer 1.
        JsonObject popupMessageJson = jobj.getAsJsonObject("popupMessagesSettings");
        if (popupMessageJson != null) {
            result.getPopupMessageSettings().rateshowCondition = popupMessageJson.get("rateShowCondition").getAsInt();
            result.getPopupMessageSettings().useCustomStoreUrl = popupMessageJson.get("useCustomStoreUrl").getAsInt() == 1;
            result.getPopupMessageSettings().customStoreUrl = popupMessageJson.get("customStoreUrl").getAsString();
            result.getPopupMessageSettings().signupShowCondition = popupMessageJson.get("signupShowCondition").getAsInt();
        }

        // Both helpers read only the root object, so they can run before the screen is measured.
        parseInAppPurchaseConfig(result, jobj);

        parseDocumentImport(result, jobj);

        // The visible display frame leaves out system bars, and its size feeds the scale. The
        // display metrics only decide the orientation.
        DisplayMetrics metrics = new DisplayMetrics();
        Rect rectangle = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height;
        int width;
        // In landscape the frame's sides are swapped, so width and height are measured as if the
        // device were upright. For example, a 1920 by 1000 landscape frame gives width 1000 and
        // height 1920 - 96 = 1824.
        if (metrics.widthPixels < metrics.heightPixels) {// portrait
            height = rectangle.height() - TAB_HOST_HEIGHT;
            width = rectangle.width();
        } else {// landscape
            height = rectangle.width() - TAB_HOST_HEIGHT;
            width = rectangle.height();
        }
        CanvasSettings config1 = result.getCanvasSettings();
        // One factor is used for both axes: the usable width divided by the canvas width in scaled
        // units. For example, a 1080-pixel width over the default 320-wide canvas at scaling 1
        // gives 1080 / 320, roughly three pixels per designer unit.
        double scale1 = width / (config1.getWidth() / config1.getScaling());

        result.setScaleX(scale1);
        result.setScaleY(scale1);
        result.setScreenWidth(width);
        result.setScreenHeight(height);

        // Optional: without it fontsUrl stays null.
        JsonElement fontsUrlJson = jobj.get("fontsUrl");
        if (fontsUrlJson != null) {
            result.fontsUrl = fontsUrlJson.getAsString();
        }
        // Each of these keys is required; a missing one throws at getAsString and aborts parsing.
        // appDbId and appVersion read here later name the cache file.
        result.adWhirlApplicationKey = jobj.get("adWhirlApplicationKey").getAsString();
        result.appDbId = jobj.get("appDbId").getAsInt();
        result.appId = jobj.get("appId").getAsString();
        result.appleAppId = jobj.get("appleAppId").getAsString();
        result.appUrl = jobj.get("appUrl").getAsString();
        result.appVersion = jobj.get("appVersion").getAsString();
        result.companyName = jobj.get("companyName").getAsString();
        result.iTunesVersion = jobj.get("iTunesVersion").getAsString();
        result.language = jobj.get("language").getAsString();
        result.requestProcessorUrl = jobj.get("requestProcessorUrl").getAsString();
        result.showAds = jobj.get("showAds").getAsString();
        result.snappiiVersion = jobj.get("snappiiVersion").getAsString();
        result.stringsVersion = jobj.get("stringsVersion").getAsString();
        result.appName = jobj.get("appName").getAsString();

        JsonElement backButtonElement = jobj.get("backButtonFunction");
        // A missing key means the back button closes the app.
        result.backButtonFunction = backButtonElement != null ? backButtonElement.getAsString() : BACK_BUTTON_CLOSE_APP;

        JsonObject facebookObject = jobj.getAsJsonObject("Facebook");
        // When the "Facebook" object exists it must carry "facebookClientId". Otherwise the id is
        // the empty string rather than null.
        result.facebookAppId = (facebookObject != null) ? facebookObject.get("facebookClientId").getAsString() : "";
        result.amazonBucketName = jobj.has("amazonBucketName") ? jobj.get("amazonBucketName").getAsString() : DEFAULT_AMAZON_BUCKET_NAME;
        result.amazonBucketLabel = jobj.has("amazonBucketLabel") ? jobj.get("amazonBucketLabel").getAsString() : DEFAULT_AMAZON_BUCKET_LABEL;
        // An explicit JSON null is skipped just like a missing key, leaving errorLogsEmail null.
        JsonElement emailExist = jobj.get("errorLogsEmail");
        if (emailExist != null && !emailExist.isJsonNull()) {
            result.errorLogsEmail = emailExist.getAsString();
        }

        if(jobj.get("userId")!= null) {
            result.userId = jobj.get("userId").getAsString();
        }
        // appState and forceUpdate are optional. When a key is absent, the default set at the
        // field declaration remains.
        JsonElement temp = jobj.get("appState");
        if(temp != null){
            result.setAppState(temp.getAsString());
        }

        temp = jobj.get("forceUpdate");
        if(temp != null){
            result.setForceUpdate(temp.getAsString());
        }

        // Only the integer 1 enables the button; any other number disables it, and an absent key
        // keeps the default of true.
        temp = jobj.get("showSettingsButtonOnFirstTab");
        if(temp != null){
            result.showSettingsButtonOnFirstTab =(temp.getAsInt() == 1);
        }

        // This key controls showLoginButtonOnFirstTab, with the same rule: 1 is on, any other
        // number is off, and absent keeps true.
        temp = jobj.get("showLogoutButtonOnFirstTab");
        if(temp != null){
            result.showLoginButtonOnFirstTab =(temp.getAsInt() == 1);
        }

        // Without "dataSources" the array stays null, and getDataSourceById cannot be used.
        temp = jobj.get("dataSources");
        if(temp != null){
            JsonArray datasources = temp.getAsJsonArray();
            List<DataSource> dss = new ArrayList<DataSource>();
            for(int i=0;i<datasources.size();i++){
                DataSource datasource = DataSource.parceFromJson(datasources.get(i).getAsJsonObject());

                // The data source with id -1 gets two extra fields: a "date" field and a
                // searchable, non-sortable "reportContentTypeEnum" whose values are the titles of
                // the two report types. Its existing "reportContentType" field, if any, is made
                // non-searchable.
                if (datasource.getId() == -1) {
                    DataField dateField = new DataField();
                    dateField.setId("date");
                    dateField.setName("date");
                    dateField.setFieldType("date");
                    datasource.getFields().add(dateField);

                    DataField typeEnumField = new DataField();
                    typeEnumField.setId("reportContentTypeEnum");
                    typeEnumField.setName("Report type");
                    typeEnumField.setFieldType("enum");
                    typeEnumField.setEnumValues(Arrays.asList(SharedReport.Type.PDF.getTitle(), SharedReport.Type.XLS.getTitle()));
                    typeEnumField.setSearchable(true);
                    typeEnumField.setSortable(false);
                    datasource.getFields().add(typeEnumField);

                    for (DataField dataField : datasource.getFields()) {
                        if (dataField.getId().equals("reportContentType")){
                            dataField.setSearchable(false);
                        }
                    }
                }
                dss.add(datasource);
                // A remote source is parsed a second time from the same JSON into a separate
                // object with the same id and appended right after the first. The array therefore
                // holds two entries for it, and getDataSourceById returns the first.
                if(datasource.isRemote()){
                    DataSource datasource2 = DataSource.parceFromJson(datasources.get(i).getAsJsonObject());
                    datasource2.setId(datasource.getId());
                    dss.add(datasource2);
                }
            }
            result.dataSources = dss.toArray(new DataSource[dss.size()]);
        }

        // "tabs" is required. The map must exist before addAdditionalControl, which registers into
        // it, and the built-in controls must exist before any tab, because jsonToTab and
        // getButtonFromObj fetch them by id.
        JsonArray tabs = jobj.get("tabs").getAsJsonArray();
        result.controlMap = new HashMap<String, SnappiiButton>();
        result.tabs = new ArrayList<SnappiiButton>();
        result.addAdditionalControl();
        for(int i=0;i<tabs.size();i++){
            JsonObject tab = tabs.get(i).getAsJsonObject();
            SnappiiButton tab2 = result.jsonToTab(tab);
            result.addControlToControlMap(tab2);
            result.tabs.add(tab2);

            // A tab that is a default sign-up or login form records its id here. Forms nested as
            // buttons record theirs inside getButtonFromObj, and whichever is parsed last wins.
            if (tab2 instanceof SignUpControl && ((SignUpControl)tab2).isDefaultForm()) {
                result.defaultSignUpFormId = tab2.getControlId();
            } else if (tab2 instanceof LoginControl && ((LoginControl)tab2).isDefaultForm()) {
                result.defaultLoginFormId = tab2.getControlId();
            }
        }

        // "theme" must hold a "viewTheme", "tableTheme" with "cellTheme", "searchBarTheme",
        // "navBarTheme" and "buttonTheme", each with the colour objects read below. Any missing
        // piece throws.
        JsonObject themeObj = jobj.get("theme").getAsJsonObject();
        JsonObject viewTheme = themeObj.get("viewTheme").getAsJsonObject();
        // Read before the button theme, so a button theme without its own "font" can fall back to
        // it. Without a global font the name "Default" is used.
        JsonElement globalFontJson = themeObj.get("globalFont");
        if (globalFontJson != null) {
            result.globalFont = globalFontJson.getAsString();
        }
        else {
            result.globalFont = "Default";
        }

        JsonObject backgroundColorObj = viewTheme.get("backgroundColor").getAsJsonObject();
        JsonObject tableTheme = themeObj.get("tableTheme").getAsJsonObject();
        JsonObject cellTheme = tableTheme.get("cellTheme").getAsJsonObject();
        result.backgroundColor = jsonToAppColor(backgroundColorObj);
        result.listBackgroundColor = jsonToAppColor(cellTheme.get("backgroundColor").getAsJsonObject());
        result.listAltBackgroundColor = jsonToAppColor(cellTheme.get("altBackgroundColor").getAsJsonObject());
        result.listHeaderColor = jsonToAppColor(cellTheme.get("textColor").getAsJsonObject());
        result.listTextColor = jsonToAppColor(cellTheme.get("detailTextColor").getAsJsonObject());
        result.foregroundColor = jsonToAppColor(tableTheme.get("sectionTextColor").getAsJsonObject());
        result.searchBackgroundColor = jsonToAppColor(themeObj.get("searchBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject());

        ControlTheme theme = new ControlTheme();
        JsonObject buttonTheme = themeObj.get("buttonTheme").getAsJsonObject();

        theme.setBackgroundColor(jsonToAppColor(buttonTheme.get("backgroundColor").getAsJsonObject()));
        result.setNavBarColor(jsonToAppColor(themeObj.get("navBarTheme").getAsJsonObject().get("tintColor").getAsJsonObject()));
        theme.setTextColor(jsonToAppColor(buttonTheme.get("titleColor").getAsJsonObject().get("Normal").getAsJsonObject()));
        JsonElement ft = buttonTheme.get("font");
        theme.setFont(ft == null ? result.globalFont : ft.getAsString() );
        AppColor pressColor;
        // The press colour is optional and stays null when absent.
        if (buttonTheme.get("pressColor") != null) {
            pressColor = jsonToAppColor(buttonTheme.get("pressColor").getAsJsonObject());
        } else pressColor = null;

        theme.setPressColor(pressColor);

        result.buttonTheme = theme;
        // Optional; without "PayPal" the settings stay null.
        JsonElement paypal = jobj.get("PayPal");
        if(paypal!=null){
            JsonObject paypalObj = paypal.getAsJsonObject();
            PaypalSettings ps = PaypalSettings.parseJson(paypalObj);
            result.paypalSettings = ps;
        }
        // Both lists become string arrays in JSON order. A missing key leaves the array null, and
        // IsItemIdInPurchase then reports false for every id.
        JsonElement membershipPurchaseItems = jobj.get("membershipPurchaseItems");
        if(membershipPurchaseItems!=null){
            JsonArray membersObj = membershipPurchaseItems.getAsJsonArray();
            String[] members = new String[membersObj.size()];
            for(int i =0;i<members.length;i++){
                members[i] = membersObj.get(i).getAsString();
            }
            result.membershipPurchaseItems = members;
        }
        JsonElement registrationTypes = jobj.get("registrationTypes");
        if(registrationTypes!=null){
            JsonArray regObj = registrationTypes.getAsJsonArray();
            String[] reg = new String[regObj.size()];
            for(int i =0;i<reg.length;i++){
                reg[i] = regObj.get(i).getAsString();
            }
            result.registrationTypes = reg;
        }
        JsonElement memberType = jobj.get("memberType");
        if(memberType!=null){
            result.memberType = memberType.getAsString();
        }

        // Runs after every tab is parsed, so all navigation buttons and all Community id remaps
        // are known. The cache file is written last, once appDbId and appVersion, which name it,
        // have been read.
        result.fixControlsIdsForNavigationButtons();
        writeConfigToFile(result, jobj);
        return result;
    }

    /**
     * Stores the parsed JSON tree rather than the raw text, so an XML-wrapped config is cached as
     * plain JSON and getJsonConfigString reads back JSON. An IOException is only logged, and the
     * Config returned by parse is unaffected.
     */
    private static void writeConfigToFile(Config config, JsonObject jobj) {
        final File file = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(config));
        try {
            // Creates the file when missing; the write then replaces any earlier content.
            file.createNewFile();
            Files.write(jobj.toString(), file, Charsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Failed to write config to file");
        }
    }

    /**
     * Each entry maps "mimeType" to "controlId", and both keys are required. A repeated MIME type
     * keeps the last entry. Without the array the map stays null, and getDefaultControlForMimeType
     * returns null.
     */
    private static void parseDocumentImport(Config result, JsonObject jobj){
        if (jobj.has("documentImport")) {
            HashMap<String, String> map = new HashMap<String, String>();
            JsonArray jsonArray = jobj.getAsJsonArray("documentImport");
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonDocImport = jsonArray.get(i).getAsJsonObject();
                String mime = jsonDocImport.get("mimeType").getAsString();
                String controlId =jsonDocImport.get("controlId").getAsString();
                map.put(mime, controlId);
            }
            result.controlsForDocImport = map;
        }
    }

    /**
     * XML configs are unwrapped to their embedded JSON, and JSON configs pass through unchanged.
     * Any other type throws IllegalArgumentException before any parsing is done.
     */
    public static String getConfigString(String content, int type) {
        switch (type) {
            case XML_CONFIG:
                content = getJsonStringConfigFromXml(content);
                break;
            case JSON_CONFIG:
                break;
            default:
                throw new IllegalArgumentException("Unsuported config type!");
        }
        return content;
    }

    /**
     * Builds a PurchaseConfig from "subscriptions" and "adRemovalProductId". It is stored on the
     * result only when at least one of them is present, so getPurchaseConfig returns null
     * otherwise.
     */
    private static void parseInAppPurchaseConfig(Config result, JsonObject jobj) {
        boolean subscriptionParsed = false;
        PurchaseConfig purchaseConfig = new PurchaseConfig();
        JsonElement subscriptionsElement = jobj.get("subscriptions");
        if (subscriptionsElement != null) {
            JsonObject subscriptionsObj = subscriptionsElement.getAsJsonObject();
            Integer maxFreeSubmissions = null;
            // A missing or non-integer "MaxFreeSubmissions" is swallowed and leaves the limit null
            // rather than failing the parse.
            try {
                maxFreeSubmissions = subscriptionsObj.get("MaxFreeSubmissions").getAsInt();
            }
            catch (Exception e) {
            }
            purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);
            // Required once "subscriptions" exists; a missing key throws.
            String freeSubmissionsRate = subscriptionsObj.get("FreeSubmissionsRate").getAsString();
            purchaseConfig.setFreeSubmissionRate(freeSubmissionsRate);

            // Defaults to 0, so registration is enforced only when the key holds the integer 1.
            // Missing or unreadable values are swallowed.
            int enforceRegistration = 0;
            try {
                enforceRegistration = subscriptionsObj.get("enforceRegistration").getAsInt();
            }
            catch (Exception e) {
            }
            purchaseConfig.setEnforceRegistration(enforceRegistration == 1);

            JsonArray products = subscriptionsObj.get("products").getAsJsonArray();
            // Each product needs "productId" and "rate". A rate of "monthly" fills the monthly
            // slot and any other rate fills the yearly slot, so a later product overwrites an
            // earlier one for the same slot.
            for (JsonElement product : products) {
                JsonObject productObj = product.getAsJsonObject();
                String productId = productObj.get("productId").getAsString();
                String rate = productObj.get("rate").getAsString();
                if ("monthly".equals(rate)) {
                    purchaseConfig.setMonthlySubscription(productId);
                } else {
                    purchaseConfig.setYearlySubscription(productId);
                }
            }
            subscriptionParsed = true;
        }

        JsonElement adRemovalProductElement = jobj.get("adRemovalProductId");
        if(adRemovalProductElement != null) {
            String adRemovalProductId = adRemovalProductElement.getAsString();
            purchaseConfig.setAdRemovalProductId(adRemovalProductId);
            subscriptionParsed = true;
        }

        if (subscriptionParsed) {
            // NOTE: result.setPurchaseConfig not invoke if purchaseConfig empty
            result.setPurchaseConfig(purchaseConfig);
        }
    }

    /**
     * Cuts a fixed-length prefix and suffix without checking them, so the input must be exactly
     * the CDATA wrapper around the JSON. For example, "<app><![CDATA[{}]]></app>" yields "{}".
     * Text shorter than the 23 characters of both markers makes substring throw.
     */
    private static String getJsonStringConfigFromXml(String config) {
        String prefix = "<app><![CDATA[";
        String sufix = "]]></app>";
        String str = config.substring(prefix.length(), config.length() - sufix.length());
        return str;
    }

    /**
     * For example, appDbId 42 and appVersion "1.3" give "42-1.3". writeConfigToFile and
     * getJsonConfigString both call this, so they agree on the file as long as both values are
     * unchanged.
     */
    private static String getConfigFileCacheName(Config config) {
        return config.getAppDbId() + "-" + config.getAppVersion();
    }

    /**
     * Reads "alpha" as a double and "red", "blue" and "green" as integers, and passes them to the
     * AppColor constructor in that order. All four keys are required.
     */
    public static AppColor jsonToAppColor(JsonObject obj) {
        AppColor color = new AppColor(obj.get("alpha").getAsDouble(), obj.get("red").getAsInt(), obj.get("blue").getAsInt(), obj.get("green").getAsInt());
        return color;
    }

    /**
     * Turns one control object into a control tree. It starts from a plain SnappiiButton holding
     * the common fields; "controlType" then picks a subclass that either replaces the button or,
     * for screen-style controls, is attached to it as the screen it opens. Each call registers its
     * own result in controlMap, and nested controls are parsed by recursive calls. Any failure
     * other than IllegalArgumentException is rethrown as an IllegalArgumentException naming the
     * control's type, title and name.
     */
    public SnappiiButton getButtonFromObj(JsonObject ctrlObj) {
        try {
            SnappiiButton button = new SnappiiButton();

            button.setAdSettings(AdSettings.parse(ctrlObj));

            // The frame is scaled by getFrameFromObj, so scaleX and scaleY must already be set. A
            // control without "frame" keeps whatever frame the base button has.
            JsonElement frameObj = ctrlObj.get("frame");
            if (frameObj != null) {
                SnappiiFrame frame = getFrameFromObj(frameObj.getAsJsonObject());
                button.setFrame(frame);
            }
            JsonElement imageUrlObj = ctrlObj.get("imageUrl");
            // Image style is chosen when "imageUrl" is present and not blank; absent, empty or
            // whitespace-only values fall back to text style. Some branches below override this
            // style.
            button.setControlType(ControlType.BUTTON_IMAGE);
            if ((imageUrlObj != null) && (StringUtils.isNotBlank(imageUrlObj.getAsString()))) {
                button.setImageUrl(imageUrlObj.getAsString());
            } else {
                button.setControlType(ControlType.BUTTON_TEXT);
            }
            JsonElement controlIdJson = ctrlObj.get("controlId");
            button.setControlIdFromJson(controlIdJson);
            JsonElement tableInputIdJson = ctrlObj.get("tableInputId");
            // A table input id equal to DO_NOT_USE counts as no table input.
            if (tableInputIdJson != null && !DO_NOT_USE.equals(tableInputIdJson.getAsString())) {
                button.setTableInputId(tableInputIdJson.getAsString());
            }


            // "controlType" is required; its exact string selects the branch below, and an unknown
            // type leaves the plain button.
            String type = ctrlObj.get("controlType").getAsString();
            button.setControlTypeConfig(type);
            String frameType="";
            if (ctrlObj.has("frameType")) {
                frameType = ctrlObj.get("frameType").getAsString();
            }

            // Only the string "1" gives round corners; any other value turns them off.
            JsonElement roundCorners = ctrlObj.get("roundCorners");
            if (roundCorners != null) {
                button.setRoundCorners("1".equals(roundCorners.getAsString()));
            }

            if (ctrlObj.has("linkedLabelId")) {
                button.setLinkedControlId(ctrlObj.get("linkedLabelId").getAsString());
            }

            JsonElement emailAddressJson = ctrlObj.get("emailAddress");
            JsonElement emailFieldJson = ctrlObj.get("emailFieldId");
            JsonElement textFieldIdJson = ctrlObj.get("textFieldId");
            JsonElement textJson = ctrlObj.get("text");

            JsonElement urlFieldIdJson = ctrlObj.get("urlFieldId");
            JsonElement mediaJson = ctrlObj.get("mediaFieldId");
            JsonElement thumbnailFieldIdJson = ctrlObj.get("thumbnailFieldId");
            JsonElement dataSourceId = ctrlObj.get("dataSourceId");
            JsonElement urlJson = ctrlObj.get("url");
            JsonElement mediaUrlJson = ctrlObj.get("mediaUrl");
            JsonElement thumbnailUrlJson = ctrlObj.get("thumbnailUrl");
            JsonElement imageFieldIdJson = ctrlObj.get("imageFieldId");
            JsonElement isSharingEnabledJson = ctrlObj.get("isSharingEnabled");
            JsonElement modeJson = ctrlObj.get("mode");
            JsonElement operationNameJson = ctrlObj.get("operationName");
            JsonElement consumerIdJson = ctrlObj.get("consumerId");
            JsonElement typeJson = ctrlObj.get("type");
            JsonElement initNavigationBarTitleJson = ctrlObj.get("initNavigationBarTitle");
            JsonElement locationFieldIdJson = ctrlObj.get("locationFieldId");
            JsonElement tabIdJson = ctrlObj.get("tabId");
            JsonElement tabTypeJson = ctrlObj.get("tabType");
            JsonElement requiredObj = ctrlObj.get("required");
            JsonElement scrollableObj = ctrlObj.get("scrollable");
            JsonElement parameterNameObj = ctrlObj.get("parameterName");
            JsonElement nameObj = ctrlObj.get("name");
            JsonElement fieldIdObj = ctrlObj.get("fieldId");
            JsonElement placeHolder = ctrlObj.get("placeHolder");
            JsonElement isAutoMoveIfHidden = ctrlObj.get("autoMoveOtherControlToFillSpace");

            // Both formulas are null unless their "use" flag is "1". Full-screen branches below
            // clear them on the inner screen so they stay only on the launching button.
            Formula enablingFormula = parseEnableDisableFormula(ctrlObj);
            Formula showingFormula = parseShowHideFormula(ctrlObj);
            button.setEnablingFormula(enablingFormula);
            button.setViewingFormula(showingFormula);

            if (nameObj != null) {
                button.setName(nameObj.getAsString());
            }

            JsonElement formView = ctrlObj.get("formView");

            ctrlObj.get("showButtons");
            ctrlObj.get("reload");
            JsonElement showMessages = ctrlObj.get("showMessages");
            JsonElement subjectJson = ctrlObj.get("subject");
            JsonElement phoneNumberJson = ctrlObj.get("phoneNumber");
            JsonElement phoneFieldIdJson = ctrlObj.get("phoneFieldId");
            JsonElement addressFieldIdJson = ctrlObj.get("addressFieldId");
            JsonElement codeImageFieldIdJson = ctrlObj.get("codeImageFieldId");
            JsonElement codeDataFieldIdJson = ctrlObj.get("codeDataFieldId");
            JsonElement codeImageParameterName = ctrlObj.get("imageParameterName");
            JsonElement cameraFacingJson = ctrlObj.get("camera");


            // "title" becomes the label. The navigation title prefers "initNavigationBarTitle" and
            // falls back to "title".
            JsonElement titleJson = ctrlObj.get("title");
            if (titleJson != null) {
                button.setLabel(titleJson.getAsString());
            }
            if (initNavigationBarTitleJson != null) {
                button.setTitle(initNavigationBarTitleJson.getAsString());
            } else if (titleJson != null) {
                button.setTitle(titleJson.getAsString());
            }

            // The font is also recorded in the shared set, so getFonts lists every font the app
            // uses.
            JsonElement customFont = ctrlObj.get("customFont");
            if (customFont != null) {
                String fontName = customFont.getAsString();
                button.setCustomFontName(fontName);
                fonts.add(fontName);
            }

            if (type.equals("EmailButton") || type.equals("SendEmailButton")) {
                // Field ids arrive wrapped in angle brackets and are stored bare; for example,
                // "<email>" becomes "email". The fixed address and the field id may both be set.
                EmailButton emailBtn = new EmailButton(button);

                if (emailAddressJson != null) {
                    emailBtn.setEmailAddress(emailAddressJson.getAsString());
                }

                if (emailFieldJson != null) {
                    emailBtn.setEmailFieldId(emailFieldJson.getAsString().replace("<", "").replace(">", ""));
                }

                if (textFieldIdJson != null) {
                    emailBtn.setEmailTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    emailBtn.setEmailText(textJson.getAsString());
                }

                button = emailBtn;

            } else if (type.equals("VideoButton") || type.equals("Video")) {
                // This is the full-screen pattern that many branches below reuse. The new screen
                // control takes the configured control id, the launching button gets a fresh guid,
                // the screen is registered, and the button keeps a reference to it. A lookup by
                // the configured id therefore finds the screen, not the button.
                VideoButton videoBtn = new VideoButton(button.getControlId());
                button.setControlId(Utils.guid());
                videoBtn.setControlType(ControlType.FULL_SCREEN);
                // Both the fixed "YouTubeUrl" and a url field are optional. The url field is
                // parsed as a FieldId, keeping its own format.
                JsonElement youtubeUrlJson = ctrlObj.get("YouTubeUrl");
                if (youtubeUrlJson != null) {
                    videoBtn.setVideoUrl(youtubeUrlJson.getAsString());
                }
                if (urlFieldIdJson != null) {
                    videoBtn.setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }

                addControlToControlMap(videoBtn);
                button.setControl(videoBtn);
            } else if (type.equals("Label")) {
                // Text labels need "color" and "fontSize"; the other visual keys are optional.
                Label label = new Label(button);
                JsonElement f = ctrlObj.get("adjustsFontSizeToWidth");
                if (f != null) {
                    label.setAdjustsFontSizeToWidth(f.getAsInt());
                }
                f = ctrlObj.get("autoHeight");
                if (f != null) {
                    label.setAutoHeight(f.getAsString());
                }

                label.setColor(jsonToAppColor(ctrlObj.get("color").getAsJsonObject()));
                // Font sizes scale by scaleY. For example, a fontSize of 12 with scaleY 3 becomes
                // 36, and "minFontSize" is scaled the same way.
                double fontSize = ctrlObj.get("fontSize").getAsDouble();
                fontSize = fontSize * scaleY;
                label.setFontSize(fontSize);
                f = ctrlObj.get("minFontSize");
                if (f != null) {
                    label.setMinFontSize(f.getAsDouble() * scaleY);
                }
                f = ctrlObj.get("numberOfLines");
                if (f != null) {
                    label.setNumberOfLines(f.getAsInt());
                }
                String txt;
                // First pass: text holding both "<" and ">" anywhere binds the label to a data
                // field, and other text is set as literal text.
                if (textJson != null) {
                    txt = textJson.getAsString();
                    if (txt.contains("<") && txt.contains(">")) {
                        label.setTextFieldId(FieldId.parseFromJson(textJson));
                    } else {
                        label.setText(txt);
                    }
                }
                f = ctrlObj.get("textAlignment");
                if (f != null) {
                    label.setTextAlignment(f.getAsString());
                }
                f = ctrlObj.get("verticalAlign");
                if (f != null) {
                    label.setVerticalAlign(f.getAsString());
                }
                // Second pass over the same text. An explicit "textFieldId" binds that field and
                // keeps the raw text. Otherwise text that is one whole placeholder, such as
                // "<price>", is bound to that field unless "useDataSource" is "0", in which case
                // it is set as text. "Total: <price>" fails the full-string match and is set as
                // text here.
                txt = "";
                if (textJson != null) {
                    txt = textJson.getAsString();
                }
                if (textFieldIdJson != null) {
                    label.setTextFieldId(FieldId.parseFromJson(textFieldIdJson));
                    label.setText(txt);
                } else {
                    Pattern pattern = Pattern.compile("<([^<>]*)>");
                    if (pattern.matcher(txt).matches()) {
                        boolean useDataSource = true;
                        JsonElement element = ctrlObj.get("useDataSource");
                        if (element != null) {
                            String valueOfUseDataSource = element.getAsString();
                            useDataSource = (!"0".equals(valueOfUseDataSource));
                        }
                        if (useDataSource) {
                             label.setTextFieldId(FieldId.parseFromJson(textJson));
                        } else {
                            label.setText(txt);
                        }
                    } else {
                        label.setText(txt);
                    }
                }
                // A data source id that is not numeric is logged and skipped, and parsing of the
                // label goes on.
                if (dataSourceId != null) {
                    try {
                        label.setDataSourceId(dataSourceId.getAsInt());
                    } catch (NumberFormatException nfe) {
                        Log.e(nfe.getMessage(), nfe.getMessage(), nfe);
                    }
                }
                // Only the integer 1 marks the label as belonging to a button. The link to
                // "linkedButtonId" is made only in that case and only when that key exists.
                if (ctrlObj.has("forButton")) {
                    label.setForButton(1 == ctrlObj.get("forButton").getAsInt());
                }

                if (ctrlObj.has("forButton")
                        && (1 == ctrlObj.get("forButton").getAsInt())
                        && (ctrlObj.has("linkedButtonId"))) {
                    label.setLinkedControlId(ctrlObj.get("linkedButtonId").getAsString());
                }
                button = label;
            } else if (type.equals("Image")) {

                Image image = new Image(button);
                // A url holding both angle brackets names an image field instead of a fixed
                // address. An "imageFieldId" key, read next, replaces any field set here.
                if (urlJson != null) {
                    String url = urlJson.getAsString();
                    if (url.contains("<") && url.contains(">")) {
                        image.setImageFieldId(FieldId.fromString(url));
                    } else {
                        image.setImageUrl(url);
                    }
                }
                if (imageFieldIdJson != null) {
                    image.setImageFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (ctrlObj.has("keepImageRatio")) {
                    image.setKeepOriginalRatio(1 == ctrlObj.get("keepImageRatio").getAsInt());
                }

                button = image;
            } else if ("AudioPlayer".equals(type)) {

                // The player receives the whole JSON as well. Its media field id is stored without
                // angle brackets, and a fixed media url may be set alongside it.
                AudioPlayer audioPlayer = new AudioPlayer(button, ctrlObj);

                if (mediaJson != null) {
                    audioPlayer.setMediaFieldId(mediaJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrlJson != null) {
                    audioPlayer.setMediaUrl(mediaUrlJson.getAsString());
                }

                button = audioPlayer;
            } else if ("VideoPlayer".equals(type)) {

                // Media and thumbnail may each come from a field id, stored without brackets, or
                // from a fixed url.
                VideoPlayer videoPlayer = new VideoPlayer(button);

                if (mediaJson != null) {
                    videoPlayer.setMediaFieldId(mediaJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (mediaUrlJson != null) {
                    videoPlayer.setMediaUrl(mediaUrlJson.getAsString());
                }

                if (thumbnailFieldIdJson != null) {
                    videoPlayer.setThumbnailFieldId(thumbnailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (thumbnailUrlJson != null) {
                    videoPlayer.setThumbnailUrl(thumbnailUrlJson.getAsString());
                }

                button = videoPlayer;
            }

            else if (type.equals("LoginButton")) {
                LoginButton login = new LoginButton(button);
                if (modeJson != null) {
                    // Only the exact mode "General" turns general mode on; any other mode turns it
                    // off, and an absent mode leaves the default.
                    String m = modeJson.getAsString();
                    login.setGeneralMode(m.equals("General"));
                }
                if (operationNameJson != null) {
                    login.setOperationName(operationNameJson.getAsString());
                }
                if (consumerIdJson != null) {
                    login.setConsumerId(consumerIdJson.getAsInt());
                }
                button = login;
            }

            else if(type.equals("SignupButton")){
                SignupButton sb = new SignupButton(button);
                button = sb;
            }

            else if (type.equals("BrowserButton")) {
                // A "type" of "view" embeds the browser in the layout in place of the button. Any
                // other type, or none, uses the full-screen pattern described in the VideoButton
                // branch. The settings below apply to the browser in both cases.
                BrowserButton browser;
                if ((typeJson != null) && ("view".equals(typeJson.getAsString()))) {
                    browser = new BrowserButton(button);
                    browser.setControlType(ControlType.FRAME);
                    button = browser;
                } else {
                    browser = new BrowserButton(button.getControlId());
                    button.setControlId(Utils.guid());
                    browser.setControlType(ControlType.FULL_SCREEN);
                    addControlToControlMap(browser);
                    button.setControl(browser);
                }
                if (ctrlObj.has("enableFileDownload")) {
                    // File download is enabled only for the integer 1.
                    browser.setFileDownload(1 == ctrlObj.get("enableFileDownload").getAsInt());
                }

                if(urlJson != null){
                    browser.setUrl(urlJson.getAsString());
                }
                JsonElement htmlObj = ctrlObj.get("html");
                if(htmlObj != null){
                    browser.setHtml(htmlObj.getAsString());
                }
                if (urlFieldIdJson != null) {
                    browser.setUrlFieldId(urlFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement htmlFieldIdJson = ctrlObj.get("htmlFieldId");
                if (htmlFieldIdJson != null) {
                    browser.setHtmlFieldId(htmlFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement codeSourceObj = ctrlObj.get("codeSource");
                if(codeSourceObj != null){
                    browser.setCodeSource(codeSourceObj.getAsString());
                }
                JsonElement zipFileUrlObj = ctrlObj.get("zipFileUrl");
                if(zipFileUrlObj != null){
                    browser.setZipFileUrl(zipFileUrlObj.getAsString());
                }
                JsonElement indexPathJson = ctrlObj.get("indexPath");
                if(indexPathJson != null){
                    browser.setIndexPath(indexPathJson.getAsString());
                }
                JsonElement isNewTabs = ctrlObj.get("newWebTab");
                if(isNewTabs != null){
                    browser.setNewWebTab(isNewTabs.getAsBoolean());
                }
                if (typeJson != null) {
                    browser.setType(typeJson.getAsString());
                }
                // Records that the app has at least one web view; the flag is never cleared.
                if(!webViewExist) {
                    webViewExist = true;
                }


            } else if (type.equals("CallButton")) {
                // The phone number may be fixed or come from a field whose id is stored without
                // brackets.
                CallButton call = new CallButton(button);
                if (phoneNumberJson != null) {
                    call.setPhoneNumber(phoneNumberJson.getAsString());
                }
                if (phoneFieldIdJson != null) {
                    call.setPhoneFieldId(phoneFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                button = call;
            } else if (type.equals("SendTextButton")) {
                // Phone and message may each be fixed or taken from a field. Both field ids are
                // passed exactly as given.
                SendSMSButton sendSmsButton = new SendSMSButton(button);
                if (phoneNumberJson != null) {
                    sendSmsButton.setPhoneNumber(phoneNumberJson.getAsString());
                }
                if (phoneFieldIdJson != null) {
                    sendSmsButton.setPhoneFieldId(phoneFieldIdJson.getAsString());
                }
                if (textJson != null) {
                    sendSmsButton.setMessageText(textJson.getAsString());
                }
                if (textFieldIdJson != null) {
                    sendSmsButton.setMessageTextFieldId(textFieldIdJson.getAsString());
                }
                button = sendSmsButton;
            } else if (type.equals("AddToContactsButton")) {
                // Each contact detail comes from its own optional field id, stored without angle
                // brackets.
                AddToContactsButton addToContactsButton = new AddToContactsButton(button);
                JsonElement nameFieldIdJson = ctrlObj.get("nameFieldId");
                if (nameFieldIdJson != null) {
                    addToContactsButton.setNameFieldId(nameFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (addressFieldIdJson != null) {
                    addToContactsButton.setAddressFieldId(addressFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (phoneFieldIdJson != null) {
                    addToContactsButton.setPhoneFieldId(phoneFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (emailFieldJson != null) {
                    addToContactsButton.setEmailFieldId(emailFieldJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement companyFileJson = ctrlObj.get("companyFieldId");
                if (companyFileJson != null) {
                    addToContactsButton.setCompanyFieldId(companyFileJson.getAsString().replace("<", "").replace(">", ""));
                }
                JsonElement homePageFileJson = ctrlObj.get("homePageFieldId");
                if (homePageFileJson != null) {
                    addToContactsButton.setHomePageFieldId(homePageFileJson.getAsString().replace("<", "").replace(">", ""));
                }
                button = addToContactsButton;
            } else if (type.equals("PostFacebookButton")) {
                PostFacebookButton postFacebookButton = new PostFacebookButton(button);

                if (textFieldIdJson != null) {
                    postFacebookButton.setTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    postFacebookButton.setPostText(textJson.getAsString());
                }

                button = postFacebookButton;
            } else if (type.equals("PostTwitterButton")) {
                PostTwitterButton postTwitterButton = new PostTwitterButton(button);

                // "imageUrl" is required for this type; when it is missing, getAsString on null
                // throws and the control is reported as invalid.
                postTwitterButton.setImageUrl(imageUrlObj.getAsString());

                if (textFieldIdJson != null) {
                    postTwitterButton.setTextFieldId(textFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                if (textJson != null) {
                    postTwitterButton.setPostText(textJson.getAsString());
                }

                button = postTwitterButton;
            } else if (type.equals("MapButton")) {
                JsonElement locations = ctrlObj.get("locations");

                MapNearbyControl map;
                // With neither a location field nor fixed locations, the button opens the
                // nearby-places map, sharing the built-in nearby item as its detail screen.
                // Otherwise a MapButton shows the given field or point.
                if ((locationFieldIdJson == null) && (locations == null)) {
                    map = new MapNearbyControl(button.getControlId());
                    map.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));

                } else {
                    map = new MapButton(button.getControlId());
                    if (locationFieldIdJson != null) {
                        ((MapButton) map).setLocationFieldId(locationFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                    }

                    JsonElement pinFieldIdJson = ctrlObj.get("pinFieldId");
                    if(pinFieldIdJson != null){
                        ((MapButton)map).setPinFieldId(pinFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                    }


                    if (locations != null) {
                        JsonObject obj = locations.getAsJsonObject();
                        // A fixed point is used only when both "latitude" and "longitude" are
                        // present, and "textAddress" then becomes its description.
                        if ((obj.get("latitude") != null) && (obj.get("longitude") != null)) {
                            SLocationValue sLocationValue = new SLocationValue();
                            sLocationValue.setLatitude(obj.get("latitude").getAsDouble());
                            sLocationValue.setLongitude(obj.get("longitude").getAsDouble());
                            if (obj.get("textAddress") != null) {
                                sLocationValue.setDescription(obj.get("textAddress").getAsString());
                            }
                            ((MapButton) map).setLocation(sLocationValue);
                        }
                    }
                }

                // This follows the full-screen pattern, except that the map takes "controlId" when
                // present and copies the navigation title to the launching button.
                button.setControlId(Utils.guid());
                map.setControlType(ControlType.FULL_SCREEN);

                if (controlIdJson != null) {
                    map.setControlId(controlIdJson.getAsString());
                }
                if (initNavigationBarTitleJson != null) {
                    map.setTitle(initNavigationBarTitleJson.getAsString());
                    button.setTitle(initNavigationBarTitleJson.getAsString());
                }
                addControlToControlMap(map);
                button.setControl(map);
            } else if (type.equals("RSSReaderButton")) {
                // Full-screen pattern. "initNavigationBarTitle" is required here, and feed items
                // open in the shared web item control.
                RSSReaderButton rss = new RSSReaderButton(button.getControlId());
                button.setControlId(Utils.guid());
                rss.setControlType(ControlType.FULL_SCREEN);
                rss.setTitle(initNavigationBarTitleJson.getAsString());
                button.setTitle(initNavigationBarTitleJson.getAsString());
                if (tabIdJson != null) {
                    rss.setTabId(tabIdJson.getAsString());
                }

                if (tabTypeJson != null) {
                    rss.setTabType(tabTypeJson.getAsString());
                }

                if (urlFieldIdJson != null) {
                    rss.setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }

                if (urlJson != null) {
                    rss.setUrl(urlJson.getAsString());
                }

                rss.setControl(controlMap.get(ADDITIONAL_CONTROL_WEB_ITEM));
                addControlToControlMap(rss);
                button.setControl(rss);
            } else if (type.equals("TextInput")) {
                // Text inputs need both "required" and "scrollable"; only "1" turns each on. The
                // constructor also receives the whole JSON.
                TextInput input = new TextInput(button, ctrlObj);
                input.setRequired("1".equals(requiredObj.getAsString()));
                input.setScrollable("1".equals(scrollableObj.getAsString()));


                if (parameterNameObj != null) {
                    input.setParameterName(parameterNameObj.getAsString());
                }
                if (nameObj != null) {
                    input.setName(nameObj.getAsString());
                }
                if (fieldIdObj != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldIdObj));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }

                button = input;
            }

            else if (type.equals("AudioInput")) {
                // Audio inputs need "required", "maxDuration" and "quality". The recording field
                // comes from "mediaFieldId".
                AudioInput input = new AudioInput(button);
                input.setRequired("1".equals(requiredObj.getAsString()));
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));

                if (mediaJson != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaJson));
                }
                button = input;
            }


            else if (type.equals("VideoInput")) {
                // Video inputs need the same keys as audio inputs, and may also name a thumbnail
                // field, stored without brackets.
                VideoInput input = new VideoInput(button);
                input.setRequired("1".equals(requiredObj.getAsString()));
                input.setMaxDuration(ctrlObj.get("maxDuration").getAsInt());
                input.setRecordQuality(RecordQuality.fromString(ctrlObj.get("quality").getAsString()));

                if (mediaJson != null) {
                    input.setFieldId(FieldId.parseFromJson(mediaJson));
                }
                if(thumbnailFieldIdJson != null) {
                    input.setThumbnailFieldId(thumbnailFieldIdJson.getAsString().replace("<", "").replace(">", ""));
                }
                button = input;
            }

            else if(type.equals("NumberCalculatedField") || type.equals("DatetimeCalculatedField") || type.equals("TextCalculatedField")) {
                // Calculated fields get the JSON and this Config. The three type names share one
                // class.
                CalculatedField input = new CalculatedField(button, ctrlObj, this);
                button = input;
            }
            else if(type.equals("DSCalculatedField")) {
                DSCalculatedField input = new DSCalculatedField(button, ctrlObj, this);
                button = input;
            }
            else if (type.equals("DatetimeInput")) {
                DatetimeInput input = new DatetimeInput(button, ctrlObj);
                // Unlike most inputs, "required" is optional for date inputs; when absent it keeps
                // the class default.
                if (requiredObj != null) {
                    input.setRequired("1".equals(requiredObj.getAsString()));
                }
                if (parameterNameObj != null) {
                    input.setParameterName(parameterNameObj.getAsString());
                }
                if (nameObj != null) {
                    input.setName(nameObj.getAsString());
                }
                if (fieldIdObj != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldIdObj));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }
                button = input;
            } else if (type.equals("DocumentUploadInput")) {
                DocumentUploadInput documentUploadInput = new DocumentUploadInput(button);
                if(urlFieldIdJson != null) {
                    documentUploadInput.setUrlFieldId(FieldId.parseFromJson(urlFieldIdJson));
                }
                if(imageFieldIdJson != null ) {
                    documentUploadInput.setImageFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if(ctrlObj.has("cloudStorage")){
                    documentUploadInput.setCloudStorage(ctrlObj.get("cloudStorage").getAsString());
                }
                if(ctrlObj.has("useForImport")){
                    boolean isUse = ctrlObj.get("useForImport").getAsBoolean();
                    documentUploadInput.setUseForImport(isUse);
                }
                // Only "PDF" is a recognised document type. Anything else, including a missing
                // key, becomes INVALID.
                String documentTypeStr = "";
                if(ctrlObj.get("documentType") != null)
                    documentTypeStr = ctrlObj.get("documentType").getAsString();

                if(documentTypeStr.equals("PDF"))
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.PDF);
                else
                    documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.INVALID);

                // "required" must be numeric here because it is read as an int, and 1 means
                // required. The action flag is true only for 1.
                documentUploadInput.setRequired(requiredObj.getAsInt() == 1);
                documentUploadInput.setShowActionForAddedElements(ctrlObj.has("showActionForAddedElements") ? ctrlObj.get("showActionForAddedElements").getAsInt() == 1: false);
                // A help mode also needs "helpMessageUrl".
                if(ctrlObj.has("helpMode")) {
                    documentUploadInput.setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
                    documentUploadInput.setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
                }
                JsonElement paramNameObj = ctrlObj.get("docUrlWebParamName");
                if (paramNameObj != null){
                    documentUploadInput.setParameterName(paramNameObj.getAsString());
                }

                button = documentUploadInput;
            } else if (type.equals("EmailPhotoButton")) {
                EmailPhotoButton photoButton = new EmailPhotoButton(button);
                // "emailAddress" and "subject" are both required for this type.
                photoButton.setEmailAddress(emailAddressJson.getAsString());
                photoButton.setSubject(subjectJson.getAsString());
                button = photoButton;
            } else if (type.equals("PhotoInput")) {
                PhotoInput photoInput = new PhotoInput(button);
                // Photo inputs need "required", "parameterName" and "allowMemos"; memos are
                // allowed only for the integer 1.
                photoInput.setRequired("1".equals(requiredObj.getAsString()));
                photoInput.setParameterName(parameterNameObj.getAsString());
                if (imageFieldIdJson != null) {
                    photoInput.setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                if (nameObj != null) {
                    photoInput.setName(nameObj.getAsString());
                }
                photoInput.setAllowMemos(1 == ctrlObj.get("allowMemos").getAsInt());
                button = photoInput;
            } else if (type.equals("LocationInput")) {
                LocationInput loc = new LocationInput(button);
                if (parameterNameObj != null) {
                    loc.setParameterName(parameterNameObj.getAsString());
                }

                // Location inputs need the address, latitude and longitude parameter names and
                // "includeMapImage", which is on only for "1".
                loc.setAddressParameterName(ctrlObj.get("addressParameterName").getAsString());
                loc.setIncludeMapImage("1".equals(ctrlObj.get("includeMapImage").getAsString()));
                loc.setLatitudeParameterName(ctrlObj.get("latitudeParameterName").getAsString());
                loc.setLongitudeParameterName(ctrlObj.get("longitudeParameterName").getAsString());
                JsonElement  mipImageParameterNameJson = ctrlObj.get("mapImageParameterName");

                if (nameObj != null) {
                    loc.setName(nameObj.getAsString());
                }
                if (mipImageParameterNameJson != null) {
                    loc.setMapImageParameterName(mipImageParameterNameJson.getAsString());
                }

                loc.setRequired("1".equals(requiredObj.getAsString()));

                if (locationFieldIdJson != null) {
                    loc.setLocationFieldId(FieldId.parseFromJson(locationFieldIdJson));
                }
                if (addressFieldIdJson != null) {
                    loc.setAddressFieldId(FieldId.parseFromJson(addressFieldIdJson));
                }
                JsonElement mapImageId = ctrlObj.get("mapImageFieldId");
                if (mapImageId != null) {
                    loc.setMapImageFieldId(FieldId.parseFromJson(mapImageId));
                }

                // The input defaults to the user's position only when "default" is exactly
                // "<user.location>"; any other value turns that off.
                if (ctrlObj.get("default") != null) {
                    loc.setDefaultValue("<user.location>".equals(ctrlObj.get("default").getAsString()));
                }

                button = loc;
            } else if (type.equals("BarCodeInput") || type.equals("QRCodeInput")) {
                // Bar codes and QR codes share CodeInput, and only "QRCodeInput" sets the QR flag.
                // Both need "parameterName" and "imageParameterName".
                CodeInput codeInput = new CodeInput(button);
                if (type.equals("QRCodeInput")) {
                    codeInput.setQRCode(true);
                }
                if (requiredObj != null) {
                    codeInput.setRequired("1".equals(requiredObj.getAsString()));
                }
                codeInput.setParameterName(parameterNameObj.getAsString());
                codeInput.setParameterImageName(codeImageParameterName.getAsString());
                if (codeDataFieldIdJson != null) {
                    codeInput.setCodeDataFieldId(FieldId.parseFromJson(codeDataFieldIdJson));
                }
                if (codeImageFieldIdJson != null) {
                    codeInput.setCodeImageFieldId(FieldId.parseFromJson(codeImageFieldIdJson));
                }
                if (nameObj != null) {
                    codeInput.setName(nameObj.getAsString());
                }

                if (cameraFacingJson != null) {
                    codeInput.setUseFrontCamera(FRONT_CAMERA_FACING.equals(cameraFacingJson.getAsString()));
                }
                button = codeInput;
            } else if (type.equals("CustomButton")) {
                // "initNavigationBarTitle" is required. Children are parsed in order by recursive
                // calls, each registering itself, and a failing child aborts this control too.
                CustomButton custom = new CustomButton(button);
                custom.setTitle(initNavigationBarTitleJson.getAsString());
                JsonArray controls = ctrlObj.get("controls").getAsJsonArray();
                List<SnappiiButton> list = new ArrayList<SnappiiButton>();
                for (int j = 0; j < controls.size(); j++) {
                    JsonObject obj = controls.get(j).getAsJsonObject();
                    list.add(getButtonFromObj(obj));
                }
                custom.setControls(list);
                button = custom;
            } else if (type.equals("MultipleChoiceList")) {
                MultipleChoiceList input = new MultipleChoiceList(button, ctrlObj, this);
                input.setRequired("1".equals(requiredObj.getAsString()));

                if (parameterNameObj != null) {
                    input.setParameterName(parameterNameObj.getAsString());
                }
                if (nameObj != null) {
                    input.setName(nameObj.getAsString());
                }
                if (fieldIdObj != null) {
                    input.setFieldId(FieldId.parseFromJson(fieldIdObj));
                }
                if (placeHolder != null) {
                    input.setPlaceHolder(placeHolder.getAsString());
                }

                button = input;
            } else if (type.equals("NearbyNoCategoriesButton")) {
                // Full-screen pattern. "dataSource" and "initNavigationBarTitle" are required, a
                // missing image falls back to a fixed placeholder address, and results open the
                // shared nearby item screen.
                NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(button.getControlId());
                button.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                JsonElement searchTextJson = ctrlObj.get("searchText");
                if (searchTextJson != null) {
                    nearby.setSearchText(searchTextJson.getAsString());
                }
                nearby.setTitle(initNavigationBarTitleJson.getAsString());
                button.setTitle(initNavigationBarTitleJson.getAsString());
                if (imageUrlObj != null) {
                    nearby.setImageUrl(imageUrlObj.getAsString());
                } else {
                    nearby.setImageUrl("http://storage.cdn.example/temp/app.png");
                }
                if (titleJson != null) {
                    nearby.setLabel(titleJson.getAsString());
                }
                nearby.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));
                addControlToControlMap(nearby);
                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    // In this branch "forceResultMatch" fills the exclusion setting, while the
                    // SearchButton branch passes the same key to its force-match setting.
                    nearby.setExcludeFromSearch(forceResultMatch.getAsString());
                }



                button.setControl(nearby);
            } else if (type.equals("NearbyButton")) {
                // Full-screen pattern with the same required keys. Results open the shared
                // business list, which addAdditionalControl links to the shared nearby item.
                NearbyButton nearby = new NearbyButton(button.getControlId());
                button.setControlId(Utils.guid());
                nearby.setControlType(ControlType.FULL_SCREEN);
                nearby.setDataSource(ctrlObj.get("dataSource").getAsString());
                nearby.setTitle(initNavigationBarTitleJson.getAsString());
                button.setTitle(initNavigationBarTitleJson.getAsString());
                if (tabTypeJson != null) {
                    nearby.setTabType(tabTypeJson.getAsString());
                }

                if (tabIdJson != null) {
                    nearby.setTabId(tabIdJson.getAsString());
                }

                if (imageUrlObj != null) {
                    nearby.setImageUrl(imageUrlObj.getAsString());
                } else {
                    nearby.setImageUrl("http://storage.cdn.example/temp/app.png");
                }
                if (titleJson != null) {
                    nearby.setLabel(titleJson.getAsString());
                }
                nearby.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST));
                addControlToControlMap(nearby);
                button.setControl(nearby);
            } else if (type.equals("SearchButton")) {
                // Full-screen pattern. "searchType" is required: "business" searches open the
                // shared nearby item, and any other type opens the shared web item.
                SearchButton search = new SearchButton(button.getControlId());
                button.setControlId(Utils.guid());
                search.setControlType(ControlType.FULL_SCREEN);

                JsonElement findDestination = ctrlObj.get("findDestinationText");
                if (findDestination != null) {
                    search.setFindDestinationText(findDestination.getAsString());
                }
                JsonElement forceResultMatch = ctrlObj.get("forceResultMatch");
                if (forceResultMatch != null) {
                    search.setForceResultMatch(forceResultMatch.getAsString());
                }

                JsonElement searchRestriction = ctrlObj.get("searchRestrictionText");
                if (searchRestriction != null) {
                    search.setSearchRestrictionText(searchRestriction.getAsString());
                }

                search.setSearchType(ctrlObj.get("searchType").getAsString());

                JsonElement showOnlineSwitch = ctrlObj.get("showOnlineSwitch");
                if (showOnlineSwitch != null) {
                    search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
                }

                JsonElement showSearchBar = ctrlObj.get("showSearchBar");
                if (showSearchBar != null) {
                    search.setShowSearchBar(showSearchBar.getAsString());
                }

                JsonElement websiteUrl = ctrlObj.get("websiteUrl");
                if (websiteUrl != null) {
                    search.setWebsiteUrl(websiteUrl.getAsString());
                }

                if ("business".equals(search.getSearchType())) {
                    search.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));
                } else {
                    search.setControl(controlMap.get(ADDITIONAL_CONTROL_WEB_ITEM));
                }
                addControlToControlMap(search);
                button.setControl(search);
            } else if (type.equals("ListButton")) {
                // Full-screen pattern. The item control is built from "control" and registered
                // under the prefix plus the list id; for example, list id "menu" gives
                // "simple-list-itemmenu".
                ListButton list = new ListButton(button.getControlId());
                button.setControlId(Utils.guid());
                list.setControlType(ControlType.FULL_SCREEN);
                list.setTitle(initNavigationBarTitleJson.getAsString());
                button.setTitle(initNavigationBarTitleJson.getAsString());
                if (tabTypeJson != null) {
                    list.setTabType(tabTypeJson.getAsString());
                }

                if (tabIdJson != null) {
                    list.setTabId(tabIdJson.getAsString());
                }
                ListItemControl control = getListControl(ctrlObj.get("control").getAsJsonObject(), list.getControlId());
                addControlToControlMap(control);
                list.setControl(control);
                addControlToControlMap(list);
                button.setControl(list);
            } else if (type.equals("AdvancedListButton")) {
                JsonObject commonControl = ctrlObj.get("control").getAsJsonObject();
                // The control's constructor decides its type from the JSON. FULL_SCREEN uses the
                // full-screen pattern and clears the screen's own formulas, so enable and
                // visibility rules stay on the launching button. FRAME puts the control in place
                // of the button. Any other type matches neither case, and the plain button is
                // returned with only its title changed.
                AdvancedListControl advancedListButton = new AdvancedListControl(button, commonControl, this);
                switch (advancedListButton.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.guid());
                        addControlToControlMap(advancedListButton);
                        button.setControl(advancedListButton);
                        advancedListButton.setEnablingFormula(null);
                        advancedListButton.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedListButton;
                        break;
                }
                button.setTitle(advancedListButton.getTitle());
            } else if (type.equals("AdvancedGalleryButton")) {
                // Same two modes as the advanced list branch, decided by the gallery's
                // constructor.
                AdvancedGalleryControl advancedGallery = new AdvancedGalleryControl(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (advancedGallery.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.guid());
                        addControlToControlMap(advancedGallery);
                        button.setControl(advancedGallery);
                        advancedGallery.setEnablingFormula(null);
                        advancedGallery.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedGallery;
                        break;
                }
                button.setTitle(advancedGallery.getTitle());
            }

            else if (type.equals("AdvancedMapButton")) {
                // Same two modes as the advanced list branch, decided by the map control's
                // constructor.
                AdvancedMapControl advancedMapControl = new AdvancedMapControl(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (advancedMapControl.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.guid());
                        addControlToControlMap(advancedMapControl);
                        button.setControl(advancedMapControl);
                        advancedMapControl.setEnablingFormula(null);
                        advancedMapControl.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = advancedMapControl;
                        break;

                }
                button.setTitle(advancedMapControl.getTitle());
            }
            else if (type.equals("FormReportListButton")) {
                // Same two modes as the advanced list branch. The button's title is not copied
                // from the report list here.
                FormReportList formReportList = new FormReportList(button, ctrlObj.get("control").getAsJsonObject(), this);
                switch (formReportList.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.guid());
                        addControlToControlMap(formReportList);
                        button.setControl(formReportList);
                        formReportList.setEnablingFormula(null);
                        formReportList.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = formReportList;
                        break;
                }
            } else if (type.equals("TableSelectionInput")) {
                JsonObject commonControl = ctrlObj.get("control").getAsJsonObject();
                TableSelectionControl tableSelectionControl = new TableSelectionControl(button, commonControl, this);
                // "listTitle" becomes the label and "initNavigationBarTitle" the title, each the
                // empty string when absent. In full-screen mode the launching button copies both.
                String label = commonControl.get("listTitle") != null ? commonControl.get("listTitle").getAsString() : "";
                String title = commonControl.get("initNavigationBarTitle") != null ? commonControl.get("initNavigationBarTitle").getAsString() : "";
                tableSelectionControl.setTitle(title);
                tableSelectionControl.setLabel(label);


                switch (tableSelectionControl.getControlType()) {
                    case FULL_SCREEN:
                        button.setControlId(Utils.guid());
                        addControlToControlMap(tableSelectionControl);
                        button.setControl(tableSelectionControl);
                        button.setLabel(label);
                        button.setTitle(title);
                        tableSelectionControl.setEnablingFormula(null);
                        tableSelectionControl.setViewingFormula(null);
                        break;
                    case FRAME:
                        button = tableSelectionControl;
                        break;
                }

            }
            else if (type.equals("PayPal")) {
                // Always framed. Every key read here is required, and the three flags are on only
                // for "1".
                PayPalButton paypal = new PayPalButton(button);
                paypal.setControlType(ControlType.FRAME);
                paypal.setDescription(ctrlObj.get("description").getAsString());
                paypal.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                paypal.setEnableTax("1".equals(ctrlObj.get("enableTax").getAsString()));
                paypal.setItemDescription(ctrlObj.get("itemDescription").getAsString());
                paypal.setItemId(ctrlObj.get("itemId").getAsString());
                paypal.setItemName(ctrlObj.get("itemName").getAsString());
                paypal.setItemPrice(ctrlObj.get("itemPrice").getAsString());
                paypal.setPaypalButtonSize(ctrlObj.get("paypalButtonSize").getAsString());
                paypal.setEditAmount("1".equals(ctrlObj.get("editAmount").getAsString()));
                button = paypal;
            } else if(type.equals("ShoppingCartButton")) {
                // Full-screen pattern. "description" and "enableShipping" are required, and the
                // app-wide cart flag is raised.
                ShoppingCartButton cart = new ShoppingCartButton(button.getControlId());
                button.setControlId(Utils.guid());
                cart.setControlType(ControlType.FULL_SCREEN);
                cart.setDescription(ctrlObj.get("description").getAsString());
                cart.setEnableShipping("1".equals(ctrlObj.get("enableShipping").getAsString()));
                setShoppingCartExist(true);
                addControlToControlMap(cart);
                button.setControl(cart);
            }

            else if (type.equals("QRScannerButton")) {
                // Full-screen pattern. The three flags are required and on only for "1", and scan
                // results open the shared scanner detail control.
                QRScannerButton qrcode = new QRScannerButton(button.getControlId());
                button.setControlId(Utils.guid());
                qrcode.setControlType(ControlType.FULL_SCREEN);
                qrcode.setLoadQRCodeList("1".equals(ctrlObj.get("loadQRCodeList").getAsString()));
                qrcode.setShowScanButton("1".equals(ctrlObj.get("showScanButton").getAsString()));
                qrcode.setNotShowActions("1".equals(ctrlObj.get("notShowActions").getAsString()));
                qrcode.setControl(controlMap.get(ADDITIONAL_CONTROL_QR_CODE_DETAIL));
                if (cameraFacingJson != null) {
                    qrcode.setUseFrontCamera(FRONT_CAMERA_FACING.equals(cameraFacingJson.getAsString()));
                }
                addControlToControlMap(qrcode);
                button.setControl(qrcode);
            }

            else if (type.equals("QRCodeButton")) {
                QRCodeButton qrCode = new QRCodeButton(button);
                // Content and image url are required. The shared scanner detail control is
                // attached for showing the code.
                qrCode.setQrCodeContent(ctrlObj.get("qrCodeContent").getAsString());
                qrCode.setQrCodeImageUrl(ctrlObj.get("qrCodeImageUrl").getAsString());
                qrCode.setControl(controlMap.get(ADDITIONAL_CONTROL_QR_CODE_DETAIL));
                button = qrCode;
            }

            else if (type.equals("DrawingButton")) {
                // Full-screen pattern with no extra settings.
                DrawingButton draw = new DrawingButton(button.getControlId());
                button.setControlId(Utils.guid());
                draw.setControlType(ControlType.FULL_SCREEN);
                addControlToControlMap(draw);
                button.setControl(draw);
            }

            else if (type.equals("DrawingInput")) {
                DrawingInput drawing = new DrawingInput(button);
                // Drawing inputs need "parameterName", "required" and "name".
                drawing.setParameterName(parameterNameObj.getAsString());
                drawing.setRequired("1".equals(requiredObj.getAsString()));
                drawing.setName(nameObj.getAsString());
                if (imageFieldIdJson != null) {
                    drawing.setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                }
                button = drawing;
            } else if (type.equals("CalculatorButton")) {
                // "formView" with "controls" is required. The controls form a single page, and the
                // calculator has no submit actions.
                UniversalFormControl calc = new UniversalFormControl(button);
                calc.setCalculator(true);
                JsonObject viewObj = formView.getAsJsonObject();
                if (viewObj.has("initNavigationBarTitle")) {
                    calc.setTitle(viewObj.get("initNavigationBarTitle").getAsString());
                }
                JsonArray controls = viewObj.get("controls").getAsJsonArray();
                List<SnappiiButton> list = new ArrayList<SnappiiButton>();
                for (int j = 0; j < controls.size(); j++) {
                    list.add(getButtonFromObj(controls.get(j).getAsJsonObject()));
                }
                List<List<SnappiiButton>> pages = new ArrayList<List<SnappiiButton>>();
                pages.add(list);
                calc.setPages(pages);
                calc.setActions(new ArrayList<FormAction>());
                button = calc;
            } else if (type.equals("TableInput")) {
                // Always framed. "required", "name", "parameterName" and a "tableInputView" with
                // "controls", "title" and "initNavigationBarTitle" are required.
                TableInput table = new TableInput(button);
                table.setControlType(ControlType.FRAME);

                table.setRequired("1".equals(requiredObj.getAsString()));
                table.setName(nameObj.getAsString());
                table.setParameterName(parameterNameObj.getAsString());

                JsonObject tableInputView = ctrlObj.get("tableInputView").getAsJsonObject();
                JsonArray controls = tableInputView.get("controls").getAsJsonArray();
                List<SnappiiButton> list = new ArrayList<SnappiiButton>();
                for (int j = 0; j < controls.size(); j++) {
                    list.add(getButtonFromObj(controls.get(j).getAsJsonObject()));
                }

                table.setLabel(tableInputView.get("title").getAsString());
                table.setTitle(tableInputView.get("initNavigationBarTitle").getAsString());
                table.setControls(list);
                JsonElement titleDataSourceId = tableInputView.get("dataSourceId");
                if (titleDataSourceId != null) {
                    table.setDataSourceId(titleDataSourceId.getAsInt());
                }
                // An optional cell layout; when present it needs "cellHeight" and "cellControls",
                // and each cell control is parsed recursively.
                JsonElement tableCellViewJsonArelem = ctrlObj.get("tableCellView");
                if (tableCellViewJsonArelem != null) {
                    JsonObject tableCellView = tableCellViewJsonArelem.getAsJsonObject();
                    int cellHeight = tableCellView.get("cellHeight").getAsInt();
                    JsonArray cellControlsArray = tableCellView.get("cellControls").getAsJsonArray();
                    List<SnappiiButton> cellControlsList = new ArrayList<SnappiiButton>(cellControlsArray.size());
                    for(int j = 0 ; j < cellControlsArray.size(); j++) {
                        JsonObject cellControlJsonObj = cellControlsArray.get(j).getAsJsonObject();
                        SnappiiButton cellControl = getButtonFromObj(cellControlJsonObj);
                        cellControlsList.add(cellControl);
                    }
                    table.setCellHeight(cellHeight);
                    table.setCellControls(cellControlsList);
                }

                if(tableInputView.has("showClearButton")) {
                    table.setShowClearButton(tableInputView.get("showClearButton").getAsInt() == 1);
                }

                if(tableInputView.has("showResetButton")) {
                    table.setShowResetButton(tableInputView.get("showResetButton").getAsInt() == 1);
                }

                button = table;
            } else if (type.equals("ClearButton")) {
                // The type "ClearButton" builds a ResetButton, while "Clear" builds a ClearButton.
                ResetButton resetBtn = new ResetButton(button);
                button = resetBtn;
            }

            else if (type.equals("Clear")) {
                ClearButton clearBtn = new ClearButton(button);
                button = clearBtn;
            }

            else if (type.equals("TrackingButton")) {
                TrackingButton trackingButton = new TrackingButton(button);
                if(dataSourceId != null){
                    trackingButton.setDatasourceId(dataSourceId.getAsInt());
                }

                // Start and stop labels and images, "roadType", "collectionTime", "synchTime" and
                // "fieldsMapping" are required. The flags are on only for the integer 1.
                trackingButton.setStartLabel(ctrlObj.get("startLabel").getAsString());
                trackingButton.setStopLabel(ctrlObj.get("stopLabel").getAsString());
                trackingButton.setStartImage(ctrlObj.get("startImage").getAsString());
                trackingButton.setStopImage(ctrlObj.get("stopImage").getAsString());
                JsonElement enableAutorunObj = ctrlObj.get("enableAutorun");
                if (enableAutorunObj != null) {
                    trackingButton.setEnableAutorun(enableAutorunObj.getAsInt() == 1);
                }
                trackingButton.setRoadType(ctrlObj.get("roadType").getAsString());
                trackingButton.setCollectionTime(ctrlObj.get("collectionTime").getAsLong());
                trackingButton.setSynchTime(ctrlObj.get("synchTime").getAsLong());

                JsonArray dataMappingArray = ctrlObj.get("fieldsMapping").getAsJsonArray();
                List<TrackingDataMapping> dataMappingList = new ArrayList<TrackingDataMapping>();
                // Each mapping needs "formula" and "dataSourceField". The field id is stored
                // without angle brackets and order is kept.
                for (JsonElement jsonElement : dataMappingArray) {
                    TrackingDataMapping dataMapping = new TrackingDataMapping();
                    dataMapping.setFormula(jsonElement.getAsJsonObject().get("formula").getAsString());
                    dataMapping.setFieldId(jsonElement.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    dataMappingList.add(dataMapping);
                }
                trackingButton.setDataMapping(dataMappingList);

                JsonElement showNotificationObj = ctrlObj.get("showNotification");
                if (showNotificationObj != null) {
                    trackingButton.setShowNotification(showNotificationObj.getAsInt() == 1);
                }

                // Image style is used only when both start and stop images are non-blank, and it
                // overrides the style chosen from "imageUrl" earlier.
                if ((trackingButton.getStartImage() != null) && (StringUtils.isNotBlank(trackingButton.getStartImage())) &&
                        (trackingButton.getStopImage() != null) && (StringUtils.isNotBlank(trackingButton.getStopImage()))) {
                    trackingButton.setControlType(ControlType.BUTTON_IMAGE);
                } else {
                    trackingButton.setControlType(ControlType.BUTTON_TEXT);
                }
                button = trackingButton;
            }

            else if (type.equals("ForgotPasswordButton")) {
                ForgotPasswordButton forgotPasswordButton = new ForgotPasswordButton(button);
                button = forgotPasswordButton;
            }
            else if (type.equals("BooleanInput")) {
                BooleanInput booleanInput = new BooleanInput(button, ctrlObj);

                if (fieldIdObj != null) {
                    booleanInput.setFieldId(FieldId.parseFromJson(fieldIdObj));
                }
                if (parameterNameObj != null) {
                    booleanInput.setParameterName(parameterNameObj.getAsString());
                }
                if (nameObj != null) {
                    booleanInput.setName(nameObj.getAsString());
                }

                button = booleanInput;
            }

            else if (type.equals("LogoutButton")) {
                // Same mode, operation and consumer handling as LoginButton.
                LogoutButton logoutBtn = new LogoutButton(button);
                if (modeJson != null) {
                    String m = modeJson.getAsString();
                    logoutBtn.setGeneralMode(m.equals("General"));
                }
                if (operationNameJson != null) {
                    logoutBtn.setOperationName(operationNameJson.getAsString());
                }
                if (consumerIdJson != null) {
                    logoutBtn.setConsumerId(consumerIdJson.getAsInt());
                }
                button = logoutBtn;
            }
            else if(type.equals("RemoveAccountButton")) {
                button = new RemoveAccountButton(button);
            }
            else if (type.equals("SubmitButton")) {
                // Validation skipping and messages are on only for the integer 1. "command" sets a
                // custom command.
                SubmitButton submitBtn = new SubmitButton(button);
                if (modeJson != null) {
                    String m = modeJson.getAsString();
                    submitBtn.setGeneralMode(m.equals("General"));
                }

                JsonElement ignoreValidation = ctrlObj.get("ignoreValidation");
                if (ignoreValidation != null) {
                    submitBtn.setIgnoreValidation(ignoreValidation.getAsInt() == 1);
                }
                if (showMessages != null) {
                    submitBtn.setShowMessages(1 == showMessages.getAsInt());
                }
                JsonElement commandJson = ctrlObj.get("command");
                if (commandJson != null) {
                    submitBtn.setCustomCommand(commandJson.getAsString());
                }
                button = submitBtn;
            } else if (type.equals("PDFViewer")) {
                // A "type" of "view" embeds a framed viewer. Any other type builds a button that
                // may carry a second icon from "icon2".
                if ((typeJson != null) && ("view".equals(typeJson.getAsString()))) {
                    PDFViewerControl pdfViewerControl = new PDFViewerControl(button);
                    pdfViewerControl.setControlType(ControlType.FRAME);
                    if (urlJson != null) {
                        pdfViewerControl.setUrl(urlJson.getAsString());
                    }
                    if (fieldIdObj != null) {
                        pdfViewerControl.setFieldId(FieldId.parseFromJson(fieldIdObj));
                    }
                    JsonElement icon2Obj = ctrlObj.get("icon2");
                    if (icon2Obj != null) {
                        pdfViewerControl.setIcon2(icon2Obj.getAsString());
                    }

                    button = pdfViewerControl;
                } else {
                    PDFButton pdfButton = new PDFButton(button);
                    JsonElement icon2 = ctrlObj.get("icon2");
                    if(icon2 != null){
                        pdfButton.setImageUrl2(icon2.getAsString());
                    }
                    if (urlJson != null) {
                        pdfButton.setUrl(urlJson.getAsString());
                    }
                    if (fieldIdObj != null) {
                        pdfButton.setFieldId(FieldId.parseFromJson(fieldIdObj));
                    }

                    button = pdfButton;
                }
            }
            else if (type.equals("UniversalFormButton") ||
                    (type.equals("FormButton")) ||
                    (type.equals("AdvancedFormButton"))||
                    ("SignupFormButton".equals(type)) ||
                    ("LoginFormButton".equals(type)) ||
                    ("PDFormButton".equals(type))) {
                // The type picks the form class; all six types share the parsing below.
                UniversalFormControl form;
                if (type.equals("LoginFormButton")) {
                    form = new LoginControl(button);
                } else if (type.equals("SignupFormButton")) {
                    form = new SignUpControl(button);
                } else if ("PDFormButton".equals(type)) {
                    form = new PdfFormControl(button, ctrlObj);
                } else {
                    form = new UniversalFormControl(button);
                }

                // "formView" is required for every form type, and its "initNavigationBarTitle"
                // names both the button and the form.
                JsonObject viewObj = formView.getAsJsonObject();

                parseCommonFormParameters(form, ctrlObj, viewObj);

               parseFormControls(form, viewObj);

               JsonElement titleObject = viewObj.get("initNavigationBarTitle");
               button.setTitle(titleObject.getAsString());
               form.setTitle(titleObject.getAsString());

                // Actions come from the view's "actions" in order. Advanced forms append a
                // data-source add action, and sign-up and login forms insert their own submit
                // action first; for example, configured [a, b] becomes [submitLogin, a, b].
                List<FormAction> actions = parseSubmitActions(viewObj);
                if (type.equals("AdvancedFormButton")){
                    actions.add(parseAdvancedFormDsAction(ctrlObj));
                }
                if("SignupFormButton".equals(type)){
                    actions.add(0, new FormAction("submitSignUp"));

                } else if ("LoginFormButton".equals(type)) {
                    actions.add(0, new FormAction("submitLogin"));
                }
                form.setActions(actions);
                // Matching types relies on the data sources that parse reads before any tab.
                if (form instanceof PdfFormControl) {
                    ((PdfFormControl) form).matchDataSourceTypes(this);
                }
                // Only LoginControl instances read "isDefaultForm", and only the integer 1 makes a
                // form the default.
                if(form instanceof LoginControl){
                    ((LoginControl)form).setDefaultForm(ctrlObj.get("isDefaultForm") != null && ctrlObj.get("isDefaultForm").getAsInt() == 1);
                }
                if (form instanceof SignUpControl && ((SignUpControl)form).isDefaultForm()) {
                    defaultSignUpFormId = form.getControlId();
                } else if (form instanceof LoginControl && ((LoginControl)form).isDefaultForm()) {
                    defaultLoginFormId = form.getControlId();
                }
                // Invisible form mode is on only for the integer 1.
                final JsonElement jsonElement = ctrlObj.get("useInvisibleFormMode");
                form.setUseInvisibleFormMode(jsonElement != null && jsonElement.getAsInt() == 1);
                // Frame type, report sharing and auto-fill settings are parsed only for universal
                // and PDF forms. The other form types keep their defaults.
                if (type.equals("UniversalFormButton") || type.equals("PDFormButton")) {

                    parseFormFrameType(form, ctrlObj);

                    parseShareReportSettings(form, ctrlObj);

                    parseAutoFillSettings(form, ctrlObj);
                }

                // Sort and filter options are read only when the form has a data-source action.
                FormAction dsAction = form.getDataSourceAction();
                if (dsAction != null) {
                    parseDatasourceSubmitSortAndFilter(form, ctrlObj, dsAction);
                }
                // PDF forms always end up full screen with the frame (0, 0, -1, -1). In button
                // view they use the full-screen pattern with formulas cleared; otherwise they
                // replace the button directly. All other forms replace the button.
                if (form instanceof PdfFormControl) {
                    if (form.getFrameType() == UniversalFormControl.FrameType.BUTTON_VIEW) {
                        button.setControl(form);
                        button.setControlId(Utils.guid());
                        addControlToControlMap(form);
                        form.setFrameType(UniversalFormControl.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new SnappiiFrame(0,0,-1,-1));
                        form.setEnablingFormula(null);
                        form.setViewingFormula(null);
                    } else {
                        form.setFrameType(UniversalFormControl.FrameType.FULLSCREEN_VIEW);
                        form.setControlType(ControlType.FULL_SCREEN);
                        form.setFrame(new SnappiiFrame(0,0,-1,-1));
                        button = form;
                    }
                } else {
                    button = form;
                }
            }  else if (type.equals("ShareButton")) {
                // "emailAddress", "subject", "message" and "shareOptions" are required. A
                // non-array "shareOptions" is ignored and empty option strings are skipped.
                ShareButton shareButton = new ShareButton(button);
                shareButton.setEmailAddress(emailAddressJson.getAsString());
                shareButton.setSubject(subjectJson.getAsString());
                shareButton.setMessage(ctrlObj.get("message").getAsString());
                JsonElement shareOptionsElement = ctrlObj.get("shareOptions");
                if (shareOptionsElement.isJsonArray()) {
                    JsonArray shareOptionsArray = shareOptionsElement.getAsJsonArray();
                    for(int j=0; j<shareOptionsArray.size(); ++j) {
                        String option = shareOptionsArray.get(j).getAsString();
                        if (option.length() > 0) {
                            shareButton.getShareOptions().add(option);
                        }
                    }
                }
                JsonElement isAttachScreenshotJson =  ctrlObj.get("isAttachScreenshot");
                // Screenshot attaching and sharing only predefined content are each on only for
                // the integer 1.
                shareButton.setAttachScreenshot(isAttachScreenshotJson != null && isAttachScreenshotJson.getAsInt() == 1);

                JsonElement sharePredefinedOnlyElem = ctrlObj.get("sharePredefinedOnly");
                shareButton.setSharePredefinedOnly(sharePredefinedOnlyElem != null && sharePredefinedOnlyElem.getAsInt() == 1);
                button = shareButton;
            }
            else if (type.equals("SelectContactButton")) {
                SelectContactButton contactButton = new SelectContactButton(button);
                // Optional; the contact fields are read from the "formulaFields" array.
                if ( ctrlObj.get("formulaFields") != null) {
                    JsonArray json = ctrlObj.get("formulaFields").getAsJsonArray();
                    contactButton.setFieldsFromJsonArray(json);
                }
                button = contactButton;
            } else if (type.equals("SubscriptionButton")) {
                SubscriptionButton subscriptionButton = new SubscriptionButton(button);
                // The product id is read from "googlePlayProductId"; when it is absent no product
                // id is set.
                JsonElement iTunesProductId = ctrlObj.get("googlePlayProductId");
                if (iTunesProductId != null) {
                    subscriptionButton.setProductId(iTunesProductId.getAsString());
                }
                button = subscriptionButton;
            } else if (type.equals("CalculateButton")) {
                CalculateButton calculateButton = new CalculateButton(button);
                // Each entry of "calculateFields" is a control id, appended in order.
                if (ctrlObj.has("calculateFields")) {
                    JsonArray json = ctrlObj.get("calculateFields").getAsJsonArray();

                    for (int i = 0; i < json.size(); ++i) {
                        String id = json.get(i).getAsString();
                        calculateButton.getCalculatedFieldsId().add(id);
                    }
                }
                button = calculateButton;
            } else if (type.equals("GetDirectionsButton")) {
                GetDirectionsButton getDirectionsButton = new GetDirectionsButton(button);
                if (locationFieldIdJson != null) {
                    getDirectionsButton.setLocationFieldId(FieldId.parseFromJson(locationFieldIdJson));
                }
                button = getDirectionsButton;
            } else if (type.equals("NavigationButton")) {
                // The target id comes from "navigationPath"."controlId". The button is collected
                // so fixControlsIdsForNavigationButtons can later redirect targets that are
                // Community controls.
                NavigationButton navigationButton = new NavigationButton(button);
                JsonObject navigationPathJsonObject = ctrlObj.getAsJsonObject("navigationPath");
                if (navigationPathJsonObject != null) {
                    navigationButton.setReferControlId(navigationPathJsonObject.get("controlId").getAsString());
                }
                button = navigationButton;
                navigationButtons.add(navigationButton);
            } else if (type.equals("AddToFavoritesButton")) {
                AddToFavoritesButton addToFavoritesButton = new AddToFavoritesButton(button, ctrlObj, this);
                button = addToFavoritesButton;
            } else if (type.equals("SelectButton")) {
                SelectButton selectButton = new SelectButton(button, ctrlObj);
                button = selectButton;
            } else if (type.equals("DataUploadButton")) {
                FileUploadInput fileUploadInput = new FileUploadInput(button, ctrlObj, this);
                button = fileUploadInput;
            } else if ("ChartButton".equals(type)) {
                ChartControl chartControl = new ChartControl(button, ctrlObj, this);
                // "fullScreenView" shows the chart full screen in place of the button.
                // "framedView" embeds it and may bind an image field and parameter name. Any other
                // value, including none, uses the full-screen pattern with formulas cleared.
                if (VIEW_MODE_FULL_SCREEN.equals(frameType)) {
                    chartControl.setControlType(ControlType.FULL_SCREEN);
                    button = chartControl;
                } else if (VIEW_MODE_FRAME.equals(frameType)) {
                    chartControl.setControlType(ControlType.FRAME);
                    if (imageFieldIdJson != null) {
                        chartControl.setFieldId(FieldId.parseFromJson(imageFieldIdJson));
                    }
                    if (parameterNameObj != null) {
                        chartControl.setParameterName(parameterNameObj.getAsString());
                    }
                    button = chartControl;
                } else {
                    chartControl.setControlType(ControlType.FULL_SCREEN);
                    chartControl.setEnablingFormula(null);
                    chartControl.setViewingFormula(null);
                    addControlToControlMap(chartControl);
                    button.setControlId(Utils.guid());
                    button.setControl(chartControl);
                }
            } else if ("ReminderButton".equals(type)) {
                ReminderButton reminderButton = new ReminderButton(button);
                // Always full screen. "fullScreenView" puts the reminder in place of the button;
                // any other value uses the full-screen pattern.
                reminderButton.setControlType(ControlType.FULL_SCREEN);
                if (VIEW_MODE_FULL_SCREEN.equals(frameType)) {
                    button = reminderButton;
                } else {
                    reminderButton.setEnablingFormula(null);
                    reminderButton.setViewingFormula(null);
                    addControlToControlMap(reminderButton);
                    button.setControlId(Utils.guid());
                    button.setControl(reminderButton);
                }
            } else if ("RadioInput".equals(type)) {
                // Radio inputs and groups receive the JSON and this Config. A group may also name
                // its field, required flag and name.
                RadioInput radioInput = new RadioInput(button, ctrlObj, this);
                if (nameObj != null) {
                    radioInput.setName(nameObj.getAsString());
                }
                button = radioInput;
            } else if ("RadioGroup".equals(type)) {
                RadioGroup radioGroup = new RadioGroup(button, ctrlObj, this);
                if (fieldIdObj != null) {
                    radioGroup.setFieldId(FieldId.parseFromJson(fieldIdObj));
                }
                if (requiredObj != null) {
                    radioGroup.setRequired("1".equals(requiredObj.getAsString()));
                }
                if (nameObj != null) {
                    radioGroup.setName(nameObj.getAsString());
                }
                button = radioGroup;
            }



            // Every call registers its final result: the replacement control, or the launching
            // button under its fresh guid when a screen was attached.
            addControlToControlMap(button);

            // A required input gets an empty check. Text inputs of email type also get a pattern
            // check based on Android's email address pattern, and password inputs get a password
            // check only when they are sign-up fields.
            if(button instanceof FormInput){
                FormInput input = (FormInput)button;
                if (input.isRequired()) {
                    input.getValidators().add(new EmptyValidator());
                }
                if (input instanceof TextInput) {
                    TextInput textInput = (TextInput)input;
                    DataType dataType = textInput.getDataType();
                    if (DataType.EMAIL == dataType) {
                        input.getValidators().add(new RegexpValidator(Patterns.EMAIL_ADDRESS));
                    } else if (DataType.PASSWORD == dataType && textInput.isSugnupField()) {
                        input.getValidators().add(new PasswordValidator());
                    }
                }
                // Any value except "0" enables auto-fill. An absent key leaves the input's
                // default.
                final JsonElement enableAutoFill = ctrlObj.get("enableAutoFill");
                if (enableAutoFill != null) {
                    input.setEnableAutoFill(!"0".equals(enableAutoFill.getAsString()));
                }
                // Input history is set only when "dataType" is present and is not "password", so
                // password inputs are never marked for history here.
                final JsonElement saveInputHistory = ctrlObj.get("saveInputHistory");
                if (saveInputHistory != null && ctrlObj.get("dataType") != null) {
                    if (!ctrlObj.get("dataType").getAsString().equals("password")) {
                        input.setSaveInputHistory(saveInputHistory.getAsInt() == 1);
                    }
                }
            }

            // Applied last, so they land on the returned object: the control itself, or the
            // launching button in the full-screen pattern. Only the integer 1 enables each.
            button.setSharingEnabled((isSharingEnabledJson != null) && (isSharingEnabledJson.getAsInt() == 1));
            button.setAutoMoveIfHidden((isAutoMoveIfHidden != null) && (isAutoMoveIfHidden.getAsInt() == 1));
            return button;
        } catch(IllegalArgumentException iae) {
            throw iae;
        }
        catch (Exception e) {
            // The message names the type, title and name when present, e.g. "Invalid config.
            // Cannot parse controls. Error at TextInput  Email  email". The raw object is logged
            // and the original exception is kept as the cause.
            String message = "Invalid config. Cannot parse controls. ";
            String controlWithError ="";
            if( (ctrlObj != null) && ctrlObj.has("controlType")){
                controlWithError = controlWithError + ctrlObj.get("controlType").getAsString();
            }
            if( (ctrlObj != null) && ctrlObj.has("title")){
                controlWithError = controlWithError + "  " + ctrlObj.get("title").getAsString();
            }
            if( (ctrlObj != null) && ctrlObj.has("name")){
                controlWithError = controlWithError + "  " + ctrlObj.get("name").getAsString();
            }
            if(StringUtils.isNotEmpty(controlWithError)){
                message = message + "Error at " + controlWithError;
            }

            Log.e(TAG, ctrlObj.toString());

            IllegalArgumentException iae = new IllegalArgumentException(message);
            iae.initCause(e);
            throw iae;
        }

    }

    /**
     * Format choice and sharing are on only for "1". When sharing is on, "formReportSharingMode"
     * is required. User-choice mode then needs "reportDialogText", input-choice mode needs
     * "booleanInputForChoice", and other modes read nothing more.
     */
    private static void parseShareReportSettings(UniversalFormControl form, JsonObject json) {
        if (json.has("allowUserChooseFormat")) {
            form.setAllowUserChooseFormat("1".equals(json.get("allowUserChooseFormat").getAsString()));
        }
        if (json.has("enableFormReportSharing")) {
            boolean enableFormReportSharing = "1".equals(json.get("enableFormReportSharing").getAsString());
            form.setEnableFormReportSharing(enableFormReportSharing);
            if (enableFormReportSharing) {
                UniversalFormControl.FormReportSharingMode formReportSharingMode =
                        UniversalFormControl.FormReportSharingMode.fromValue(json.get("formReportSharingMode").getAsString());
                form.setFormReportSharingMode(formReportSharingMode);

                if (formReportSharingMode == UniversalFormControl.FormReportSharingMode.BY_USER_CHOICE) {
                    form.setReportDialogText(json.get("reportDialogText").getAsString());
                } else if (formReportSharingMode == UniversalFormControl.FormReportSharingMode.BY_INPUT_CHOICE) {
                    form.setBooleanInputForChoiceId(json.get("booleanInputForChoice").getAsString());
                }
            }
        }
    }

    /**
     * Always gives the form an AutoFillSettings. Without "autoFillOptions" field mapping is off.
     * With it, "useFieldsMapping" is required, and when it is 1 the data source id, aggregate
     * function and "fieldsMapping" are required too. Sort and search options are optional, and
     * search conditions are resolved against the data source found by id.
     */
    private void parseAutoFillSettings(UniversalFormControl form, JsonObject json) {
        AutoFillSettings result = new AutoFillSettings();
        if (json.has("autoFillOptions")) {
            JsonObject autoFillOptionsJson = json.getAsJsonObject("autoFillOptions");
            result.setUseFieldsMapping(autoFillOptionsJson.get("useFieldsMapping").getAsInt() == 1);
            if (result.isUseFieldsMapping()) {
                result.setDataSourceId(autoFillOptionsJson.get("autoFillDataSourceId").getAsInt());
                result.setAggregateFunction(AggregateFunction.fromString(autoFillOptionsJson.get("autoFillAggregateFunction").getAsString()));
                if (autoFillOptionsJson.has("autoFilllistSortOptions")) {
                    result.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptionsJson.get("autoFilllistSortOptions")));
                }
                if (autoFillOptionsJson.has("autoFilllistSearchOptions")) {
                    final DataSource dataSource = getDataSourceById(result.getDataSourceId());
                    final ParsingUtils.ServerSearchConditions autoFillFilter = ParsingUtils.parseServerConditions(autoFillOptionsJson.get("autoFilllistSearchOptions"), dataSource);
                    result.setFilterOptions(autoFillFilter);
                }
                JsonArray dataMappingArray = autoFillOptionsJson.get("fieldsMapping").getAsJsonArray();
                // Each mapping pairs an input field id with a data source field id, the latter
                // stored without angle brackets.
                for (JsonElement jsonElement : dataMappingArray) {
                    DataMapping dataMapping = new DataMapping();
                    dataMapping.setInputFieldId(jsonElement.getAsJsonObject().get("inputField").getAsString());
                    dataMapping.setFieldId(jsonElement.getAsJsonObject().get("dataSourceField").getAsString().replace("<", "").replace(">", ""));
                    result.getFieldsMapping().add(dataMapping);
                }
            }
        } else {
            result.setUseFieldsMapping(false);
        }
        form.setAutoFillSettings(result);
    }

    /**
     * Cell controls come from "listCellView" and page controls from "listDetailView"; both are
     * required and keep their order.
     */
    private ListItemControl getListControl(JsonObject obj, String controlId) {
        ListItemControl control = new ListItemControl(ADDITIONAL_CONTROL_LIST_ITEM + controlId);
        control.setControlType(ControlType.FULL_SCREEN);
        JsonArray cellObjArray = obj.get("listCellView").getAsJsonObject().get("cellControls").getAsJsonArray();
        List<ListFieldControl> cellControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < cellObjArray.size(); i++) {
            cellControls.add(getFieldControlFromObj(cellObjArray.get(i).getAsJsonObject()));
        }
        control.setCellControls(cellControls);
        JsonArray pageObjArray = obj.get("listDetailView").getAsJsonObject().get("pageControls").getAsJsonArray();
        List<ListFieldControl> pageControls = new ArrayList<ListFieldControl>();
        for (int i = 0; i < pageObjArray.size(); i++) {
            pageControls.add(getFieldControlFromObj(pageObjArray.get(i).getAsJsonObject()));
        }
        control.setPageControls(pageControls);
        return control;
    }

    /**
     * "controlType" and "frame" are required. Labels also need "fontSize", "text" and "color"; the
     * font size is scaled by scaleX and stored as a string, so "12" with scaleX 2 becomes "24.0".
     * "Image" reads "url", and every other type reads "imageUrl".
     */
    private ListFieldControl getFieldControlFromObj(JsonObject obj) {
        ListFieldControl control = new ListFieldControl();
        control.setControlType(obj.get("controlType").getAsString());

        control.setFrame(getFrameFromObj(obj.get("frame").getAsJsonObject()));
        String controlType = control.getControlType();
        if ("Label".equals(controlType)) {
            double fontSize = Double.parseDouble(obj.get("fontSize").getAsString());
            control.setFontSize(Double.toString(scaleX * fontSize));
            control.setText(obj.get("text").getAsString());
            control.setColor(jsonToAppColor(obj.get("color").getAsJsonObject()));
        } else if ("Image".equals(controlType)) {
            control.setUrl(obj.get("url").getAsString());
        } else {
            control.setUrl(obj.get("imageUrl").getAsString());
        }
        return control;
    }

    /**
     * All four keys are required. Vertical values scale by scaleY and horizontal ones by scaleX;
     * for example, left 10, width 100, top 20 and height 40 at scale 3 give 30, 300, 60 and 120.
     */
    private SnappiiFrame getFrameFromObj(JsonObject frameObject) {
        SnappiiFrame frame = new SnappiiFrame();
        double height = frameObject.get("height").getAsDouble();
        double width = frameObject.get("width").getAsDouble();
        double top = frameObject.get("top").getAsDouble();
        double left = frameObject.get("left").getAsDouble();
        frame.setHeight(scaleY * height);
        frame.setWidth(scaleX * width);
        frame.setTop(scaleY * top);
        frame.setLeft(scaleX * left);
        return frame;
    }

    /**
     * Sort options come from "listSortOptions" and filters from "listSearchOptions", resolved
     * against the data source of the form's data-source action. Either key may be absent, in which
     * case null is handed to ParsingUtils.
     */
    private void parseDatasourceSubmitSortAndFilter(UniversalFormControl form, JsonObject ctrlObj, FormAction dsAction) {
        final JsonElement listSortOptions = ctrlObj.get("listSortOptions");
        final ParsingUtils.ServerSortConditions serverSortConditions = ParsingUtils.parseServerSortConditions(listSortOptions);
        form.setServerSortOptions(serverSortConditions);
        final DataSource dataSource = getDataSourceById(dsAction.getDataSourceId());
        final JsonElement listSearchOptions = ctrlObj.get("listSearchOptions");
        final ParsingUtils.ServerSearchConditions serverSearchConditions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        form.setServerSearchCondition(serverSearchConditions);
    }

    /**
     * Returns null unless "useFormulaForEnable" is "1". The formula is inverted when
     * "formulaEnableType" is present and is not "enable", so "disable" inverts while a missing
     * type does not. The formula text itself is optional.
     */
    private static Formula parseEnableDisableFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForEnable");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());
            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();
                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaEnableType");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = (! FORMULAS_ENABLE.equals(formulaForEnableDisableTypeJsonElement.getAsString()));
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("enableFormula");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Same rules as the enable formula, using "useFormulaForViewingNew", a "formulaTypeNew"
     * compared with "show", and "viewingFormulaNew".
     */
    private static Formula parseShowHideFormula(JsonObject ctrlObj) {
        Formula enablingFormula = null;
        JsonElement useFormulaForEnableDisableJsonElement = ctrlObj.get("useFormulaForViewingNew");
        if (useFormulaForEnableDisableJsonElement != null) {
            boolean isEnableDisableFormulaActive = "1".equals(useFormulaForEnableDisableJsonElement.getAsString());
            if (isEnableDisableFormulaActive) {
                enablingFormula = new Formula();
                JsonElement formulaForEnableDisableTypeJsonElement = ctrlObj.get("formulaTypeNew");
                boolean isEnableDisableFormulaInverse = false;
                if (formulaForEnableDisableTypeJsonElement != null) {
                    isEnableDisableFormulaInverse = (! FORMULAS_SHOW.equals(formulaForEnableDisableTypeJsonElement.getAsString()));
                }
                enablingFormula.setInverted(isEnableDisableFormulaInverse);

                JsonElement enableDisableFormulaJsonElement = ctrlObj.get("viewingFormulaNew");
                if (enableDisableFormulaJsonElement != null) {
                    String enableDisableFormula = enableDisableFormulaJsonElement.getAsString();
                    enablingFormula.setFormula(enableDisableFormula);
                }
            }
        }
        return enablingFormula;
    }

    /**
     * Always builds an add action of type "submitByDatasource". "dataSourceId" is required, and
     * the two flags are on only for the integer 1.
     */
    private FormAction parseAdvancedFormDsAction(JsonObject json) {
        FormAction dbAction = new FormAction();
        dbAction.setActionType("submitByDatasource");
        dbAction.setSubmissionType(DataSourceEnums.SubmissionType.ADD);
        final JsonElement dataSourceIdElement = json.get("dataSourceId");
        dbAction.setDataSourceId(dataSourceIdElement.getAsInt());
        if (json.get("multipleAdding") != null) {
            final int flag = json.get("multipleAdding").getAsInt();
            dbAction.setMultipleAdding(flag == 1);
        }
        if (json.get("autoFillData") != null) {
            dbAction.setAutoFillData(json.get("autoFillData").getAsInt() == 1);
        }
        return dbAction;
    }

    /**
     * Each entry becomes a FormAction in JSON order. A missing "actions" key gives an empty list.
     */
    private List<FormAction> parseSubmitActions(JsonObject json) {
        final List<FormAction> actions;
        if (!json.has("actions")) {
            // callers add default actions to this list, so it must stay mutable
            actions = new ArrayList<FormAction>();
        } else {
            // Built as a fresh list, for the same reason as the empty case.
            JsonArray actionsArray = json.get("actions").getAsJsonArray();
            actions = new ArrayList<FormAction>();
            for(int j = 0; j < actionsArray.size(); j++) {
                FormAction action = FormAction.GetFromJsonObject(actionsArray.get(j).getAsJsonObject());
                actions.add(action);
            }
        }
        return actions;
    }

    /**
     * "formId" is required on the view object. Reload, messages and the submit, clear and reset
     * buttons are off unless their key is the integer 1. The view's progress and per-page submit
     * flags change only when present, and the message and label texts are optional. Tabs pass the
     * same object twice because their view keys sit inline.
     */
    private void parseCommonFormParameters(UniversalFormControl form, JsonObject ctrlObj, JsonObject viewObj) {
        JsonElement showMessages = ctrlObj.get("showMessages");
        form.setFormId(viewObj.get("formId").getAsString());
        JsonElement reload = ctrlObj.get("reload");
        form.setReload((reload != null) && (reload.getAsInt() == 1));
        form.setShowMessages((showMessages != null) && (showMessages.getAsInt() == 1));

        final JsonElement actionAfterSubmit = ctrlObj.get("actionAfterSubmit");
        if (actionAfterSubmit != null) {
            final UniversalFormControl.ActionAfterSubmit asVal = UniversalFormControl.ActionAfterSubmit.fromValue(actionAfterSubmit.getAsString());
            form.setActionAfterSubmit(asVal);
        }
        JsonElement showSubmitButton = ctrlObj.get("showSubmitButton");
        form.setShowSubmitButton(showSubmitButton != null ? showSubmitButton.getAsInt() == 1 : false);

        JsonElement showClearButton = ctrlObj.get("showClearButton");
        form.setShowClearButton(showClearButton != null ? showClearButton.getAsInt() == 1 : false);

        JsonElement showResetButton = ctrlObj.get("showResetButton");
        form.setShowResetButton(showResetButton != null ? showResetButton.getAsInt() == 1 : false);


        if (viewObj.get("showPercentComplete") != null) {
            form.setPercent((viewObj.get("showPercentComplete").getAsInt() == 1));
        }

        if (viewObj.get("showSubmitButtonOnEachPage") != null) {
            form.setSubmitButtonOnEachPage((viewObj.get("showSubmitButtonOnEachPage").getAsInt() == 1));
        }
        if (ctrlObj.has("successfulSubmitMessage")) {
            form.setSuccessfulSubmitMessage(ctrlObj.get("successfulSubmitMessage").getAsString());
        }
        if (ctrlObj.has("submitStartedMessage")) {
            form.setSubmitStartedMessage(ctrlObj.get("submitStartedMessage").getAsString());
        }
        if (ctrlObj.has("submitButtonLabel")) {
            form.setSubmitButtonLabel(ctrlObj.get("submitButtonLabel").getAsString());
        }
    }

    /**
     * No "frameType" key leaves the form's frame type unchanged. "framedView", "buttonView" and
     * "Full Screen View" map to their own types, and any other string falls back to BUTTON_VIEW.
     */
    private void parseFormFrameType(UniversalFormControl form, JsonObject json) {
        if (json.has("frameType")) {
            String frameType = json.get("frameType").getAsString();
            if (VIEW_MODE_FRAME.equals(frameType)) {
                form.setFrameType(UniversalFormControl.FrameType.FRAMED_VIEW);
            }
            else if (VIEW_MODE_BUTTON.equals(frameType)) {
                form.setFrameType(UniversalFormControl.FrameType.BUTTON_VIEW);
            }
            else if ("Full Screen View".equals(frameType)) {
                form.setFrameType(UniversalFormControl.FrameType.FULLSCREEN_VIEW);
            }
            else {
                form.setFrameType(UniversalFormControl.FrameType.BUTTON_VIEW);
            }
        }
    }

    /**
     * With "pagination" equal to 1, each entry of "controlPages" gives one page and one title from
     * "formTitle". Otherwise "controls" forms a single page and page titles are not set. Every
     * control is parsed by a recursive call and registers itself.
     */
    private void parseFormControls(UniversalFormControl form, JsonObject json)
    {
        final List<List<SnappiiButton>> controlPages = new ArrayList<List<SnappiiButton>>();
        final List<String> pageTitles = new ArrayList<String>();
        if ((json.get("pagination") != null) && (json.get("pagination").getAsInt() == 1)) {
            JsonArray pages = json.get("controlPages").getAsJsonArray();
            for(JsonElement page : pages){
                String formTitle = page.getAsJsonObject().get("formTitle").getAsString();
                pageTitles.add(formTitle);
                JsonArray controls = page.getAsJsonObject().get("controls").getAsJsonArray();
                List<SnappiiButton> list = new ArrayList<SnappiiButton>();
                for (int j = 0; j < controls.size(); j++) {
                    list.add(getButtonFromObj(controls.get(j).getAsJsonObject()));
                }
                controlPages.add(list);
            }
            form.setPages(controlPages);
            form.setPageTitles(pageTitles);
        }
        else {
            JsonArray controls = json.get("controls").getAsJsonArray();
            List<SnappiiButton> list = new ArrayList<SnappiiButton>();
            for (int j = 0; j < controls.size(); j++) {
                list.add(getButtonFromObj(controls.get(j).getAsJsonObject()));
            }
            controlPages.add(list);
            form.setPages(controlPages);
        }
    }

    public String getAdWhirlApplicationKey() {
        return adWhirlApplicationKey;
    }

    public void setAdWhirlApplicationKey(String adWhirlApplicationKey) {
        this.adWhirlApplicationKey = adWhirlApplicationKey;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public String getAppleAppId() {
        return appleAppId;
    }

    public void setAppleAppId(String appleAppId) {
        this.appleAppId = appleAppId;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getiTunesVersion() {
        return iTunesVersion;
    }

    public void setiTunesVersion(String iTunesVersion) {
        this.iTunesVersion = iTunesVersion;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getRequestProcessorUrl() {
        return requestProcessorUrl;
    }

    public void setRequestProcessorUrl(String requestProcessorUrl) {
        this.requestProcessorUrl = requestProcessorUrl;
    }

    public String getShowAds() {
        return showAds;
    }

    public void setShowAds(String showAds) {
        this.showAds = showAds;
    }

    public String getSnappiiVersion() {
        return snappiiVersion;
    }

    public void setSnappiiVersion(String snappiiVersion) {
        this.snappiiVersion = snappiiVersion;
    }

    public String getStringsVersion() {
        return stringsVersion;
    }

    public void setStringsVersion(String stringsVersion) {
        this.stringsVersion = stringsVersion;
    }

    public AppColor getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(AppColor backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public ControlTheme getButtonTheme() {
        return buttonTheme;
    }

    public void setButtonTheme(ControlTheme buttonTheme) {
        this.buttonTheme = buttonTheme;
    }

    public double getScaleX() {
        return scaleX;
    }

    public void setScaleX(double scaleX) {
        this.scaleX = scaleX;
    }

    public double getScaleY() {
        return scaleY;
    }

    public void setScaleY(double scaleY) {
        this.scaleY = scaleY;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public AppColor getNavBarColor() {
        return navBarColor;
    }

    public void setNavBarColor(AppColor navBarColor) {
        this.navBarColor = navBarColor;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public AppColor getListBackgroundColor() {
        return listBackgroundColor;
    }

    public void setListBackgroundColor(AppColor listBackgroundColor) {
        this.listBackgroundColor = listBackgroundColor;
    }

    public AppColor getListAltBackgroundColor() {
        return listAltBackgroundColor;
    }

    public void setListAltBackgroundColor(AppColor listAltBackgroundColor) {
        this.listAltBackgroundColor = listAltBackgroundColor;
    }

    public AppColor getListHeaderColor() {
        return listHeaderColor;
    }

    public void setListHeaderColor(AppColor listHeaderColor) {
        this.listHeaderColor = listHeaderColor;
    }

    public AppColor getListTextColor() {
        return listTextColor;
    }

    public void setListTextColor(AppColor listTextColor) {
        this.listTextColor = listTextColor;
    }

    public AppColor getForegroundColor() {
        return foregroundColor;
    }

    public void setForegroundColor(AppColor foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public float getInitTextSize() {
        return initTextSize;
    }

    public void setInitTextSize(float initTextSize) {
        this.initTextSize = initTextSize;
    }

    public AppColor getSearchBackgroundColor() {
        return searchBackgroundColor;
    }

    public void setSearchBackgroundColor(AppColor searchBackgroundColor) {
        this.searchBackgroundColor = searchBackgroundColor;
    }

    public String getAppState() {
        return appState;
    }

    public void setAppState(String appState) {
        this.appState = appState;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(String forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public PaypalSettings getPaypalSettings() {
        return paypalSettings;
    }

    public void setPaypalSettings(PaypalSettings paypalSettings) {
        this.paypalSettings = paypalSettings;
    }

    public String[] getMembershipPurchaseItems() {
        return membershipPurchaseItems;
    }

    public void setMembershipPurchaseItems(String[] membershipPurchaseItems) {
        this.membershipPurchaseItems = membershipPurchaseItems;
    }

    public String[] getRegistrationTypes() {
        return registrationTypes;
    }

    public void setRegistrationTypes(String[] registrationTypes) {
        this.registrationTypes = registrationTypes;
    }

    public String getMemberType() {
        return memberType;
    }

    public void setMemberType(String memberType) {
        this.memberType = memberType;
    }
    /**
     * A linear scan of the purchase items. It returns false when no list was configured or when no
     * entry equals the id.
     */
    public boolean IsItemIdInPurchase(String itemId){
        boolean result = false;
        if(membershipPurchaseItems != null){
            for(String id: membershipPurchaseItems){
                if(id.equals(itemId)){
                    return true;
                }
            }

        }
        return result;
    }

    public boolean isHasFavoritesTab() {
        return hasFavoritesTab;
    }


    public DataSource[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(DataSource[] dataSources) {
        this.dataSources = dataSources;
    }

    /**
     * Returns the first source with the id, so for a remote source it is the first of its two
     * entries. It returns null and logs when none matches, and it needs the data source array to
     * exist.
     */
    public DataSource getDataSourceById(int dataSourceId) {
        DataSource result = null;
        DataSource[] dataSources = getDataSources();
        for (DataSource dataSource : dataSources) {
            if (dataSource.getId() == dataSourceId) {
                result = dataSource;
                break;
            }
        }
        if (null == result) {
            Log.e(TAG, "Can't find DataSource with id = " + dataSourceId);
        }
        return result;
    }

    public boolean isShowSettingsButtonOnFirstTab() {
        return showSettingsButtonOnFirstTab;
    }

    public boolean isShowLoginButtonOnFirstTab() {
        return showLoginButtonOnFirstTab;
    }


    public String getBackButtonFunction() {
        return backButtonFunction;
    }

    public void setBackButtonFunction(String backButtonFunction) {
        this.backButtonFunction = backButtonFunction;
    }

    /**
     * The cast is unchecked, so asking for the wrong type fails with ClassCastException where the
     * caller assigns the result. An unknown id gives null.
     */
    public <T extends SnappiiButton> T getControlById(String id) {
        return (T)controlMap.get(id);
    }

    /**
     * A duplicate id is logged and the new control replaces the old one. Built-in ids, full-screen
     * screens and launching buttons all share this one map.
     */
    public void addControlToControlMap(SnappiiButton control) {
        if (controlMap.containsKey(control.getControlId())) {
            Log.e(TAG, "Control ID copy" + control);
        }
        controlMap.put(control.getControlId(), control);
    }

    public Map<String, SnappiiButton> getControlMap() {
        return controlMap;
    }

    public String getUserId() {
        return userId;
    }

    public String getFontsUrl() {
        return fontsUrl;
    }

    public void setFontsUrl(String fontsUrl) {
        this.fontsUrl = fontsUrl;
    }

    public String getGlobalFont() {
        return globalFont;
    }

    public void setGlobalFont(String globalFont) {
        this.globalFont = globalFont;
    }

    public String getErrorLogsEmail() {
        return errorLogsEmail;
    }

    /**
     * Reads the file that writeConfigToFile stored during parse. It throws IOException if that
     * write failed or the file is gone, and it needs appDbId and appVersion unchanged since then.
     */
    public String getJsonConfigString() throws IOException {
        final File file = SnappiiApplication.getInstance().getFileManager().getFile(getConfigFileCacheName(this));
        return Files.toString(file, Charsets.UTF_8);
    }

    public Integer getAppDbId() {
        return appDbId;
    }

    public void setAppDbId(Integer appDbId) {
        this.appDbId = appDbId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public CanvasSettings getCanvasSettings() {
        return canvasSettings;
    }

    public void setCanvasSettings(CanvasSettings canvasSettings) {
        this.canvasSettings = canvasSettings;
    }

    /**
     * Null when the config had no document import list or when no entry matches the type.
     */
    public String getDefaultControlForMimeType(String mimeType) {
        return ((controlsForDocImport != null) && (controlsForDocImport.containsKey(mimeType)))?controlsForDocImport.get(mimeType) : null;
    }

    public String getDefaultLoginFormId() {
        return defaultLoginFormId;
    }

    public String getDefaultSignUpFormId() {
        return defaultSignUpFormId;
    }

    public List<SnappiiButton> getTabs() {
        return tabs;
    }

    public Set<String> getFonts() {
        return fonts;
    }

    public InterstitialAdSettings getInterstitialAdSettings() {
        return interstitialAdSettings;
    }

    public String getFacebookAppId() {
        return facebookAppId;
    }

    public void setFacebookAppId(String facebookAppId) {
        this.facebookAppId = facebookAppId;
    }

    public PurchaseConfig getPurchaseConfig() {
        return purchaseConfig;
    }

    public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
        this.purchaseConfig = purchaseConfig;
    }

    public PopupMessageSettings getPopupMessageSettings() {
        return popupMessageSettings;
    }

    public void setPopupMessageSettings(PopupMessageSettings popupMessageSettings) {
        this.popupMessageSettings = popupMessageSettings;
    }

    public String getBucketName(){
        return amazonBucketName;
    }

    public String getBucketLabel(){
        return amazonBucketLabel;
    }

    /**
     * Builds label/user/app/ followed by a folder per content type, ending with a slash. Images
     * share one folder, while reports, audio and video get a folder per control; for example,
     * label L, user u1, app a1 and a PDF report for control c7 give "L/u1/a1/PdfReports/c7/". Any
     * other content type throws IllegalArgumentException.
     */
    public String getUploadPath(String controlId, ContentType uploadContentType){
        StringBuilder pathBuilder = new StringBuilder();
        pathBuilder.append(getBucketLabel()).append("/").append(getUserId()).append("/").append(getAppId()).append("/");
        switch (uploadContentType){
            case IMAGE:
                pathBuilder.append("UserImages");
                break;
            case PDF_REPORT:
                pathBuilder.append("PdfReports").append("/").append(controlId);
                break;
            case AUDIO:
                pathBuilder.append("Audio").append("/").append(controlId);
                break;
            case VIDEO:
                pathBuilder.append("Video").append("/").append(controlId);
                break;
            default:
                throw new IllegalArgumentException("cannot upload content with type " + uploadContentType);

        }
        pathBuilder.append("/");
        return pathBuilder.toString();
    }

    public boolean isShoppingCartExist() {
        return shoppingCartExist;
    }

    public void setShoppingCartExist(boolean shoppingCartExist) {
        this.shoppingCartExist = shoppingCartExist;
    }

    public boolean isWebViewExist() {
        return webViewExist;
    }

    /**
     * Only buttons whose target appears in the replacement map are changed; each is pointed at the
     * generated tab id recorded by its Community tab.
     */
    private void fixControlsIdsForNavigationButtons() {
        for (NavigationButton navigationButton : navigationButtons) {
            String referControlId = navigationButton.getReferControlId();
            final String replacementId = controlIdsToReplaceInNavigationButtons.get(referControlId);
            if (replacementId != null) {
                navigationButton.setReferControlId(replacementId);
            }
        }
    }

    /**
     * Registers the shared screens that parsed controls reuse by fixed id. Each must exist before
     * it is linked: the nearby item comes before the business list and wrapper that point to it,
     * and the browser before its html wrapper. Wrapper buttons are plain SnappiiButtons whose only
     * role is to open their linked screen.
     */
    private void addAdditionalControl() {
        SnappiiButton nearbyBisnessList = new NearbyBusinessListControl("nearby-bisiness-list");
        nearbyBisnessList.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyBisnessList);

        SnappiiButton nearbyItem = new NearbyItemControl("nearby-item");
        nearbyItem.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(nearbyItem);
        nearbyBisnessList.setControl(nearbyItem);

        SnappiiButton nearByItemWrapper = new SnappiiButton();
        nearByItemWrapper.setControlId(Config.ADDITIONAL_CONTROL_NEARBY_ITEM_WRAPPER);
        nearByItemWrapper.setControl(nearbyItem);
        addControlToControlMap(nearByItemWrapper);

        MapNearbyControl mapNearbyControl = new MapNearbyControl(ADDITIONAL_CONTROL_NEARBY_MAP_VIEW);
        mapNearbyControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(mapNearbyControl);

        SnappiiButton mapNearbyWrapper = new SnappiiButton();
        mapNearbyWrapper.setControlId(ADDITIONAL_CONTROL_NEARBY_MAP_VIEW_WRAPPER);
        mapNearbyWrapper.setControl(mapNearbyControl);
        addControlToControlMap(mapNearbyWrapper);

        MoreTabControl moreTabControl = new MoreTabControl(ADDITIONAL_CONTROL_MORE_TAB_CONTROL);
        moreTabControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(moreTabControl);

        SnappiiButton moreButton = new SnappiiButton();
        // The "More" button takes a localized title and an image from a local drawable reference,
        // and opens the more-tab control.
        moreButton.setName(Utils.getLocalString("moreTitle"));
        String tabImageUrl = "drawable://2130837682";
        moreButton.setImageUrl(tabImageUrl);
        moreButton.setControlId(ADDITIONAL_CONTROL_MORE_TAB_BUTTON);
        moreButton.setControl(moreTabControl);
        addControlToControlMap(moreButton);

        moreButton.setControl(moreTabControl);

        // Registered under the id shared by both scanner-detail constants, so QR scanners and QR
        // code buttons use this one instance.
        ScannerDetailControl detailControl = new ScannerDetailControl(Config.ADDITIONAL_CONTROL_SCANNER_DETAIL);
        detailControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(detailControl);


        BrowserButton browserButton = new BrowserButton(Config.ADDITIONAL_CONTROL_WEB_ITEM);
        browserButton.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(browserButton);
        SnappiiButton htmlButton = new SnappiiButton();
        htmlButton.setControlId(Config.ADDITIONAL_CONTROL_HTML_BUTTON);
        htmlButton.setControl(browserButton);
        addControlToControlMap(htmlButton);

        ReviewListControl reviewListControl = new ReviewListControl();
        reviewListControl.setControlId(Config.ADDITIONAL_CONTROL_REVIEW_LIST);
        reviewListControl.setControlType(ControlType.FULL_SCREEN);
        addControlToControlMap(reviewListControl);
        SnappiiButton wrapper = new SnappiiButton();
        wrapper.setControl(reviewListControl);
        wrapper.setControlId(Config.ADDITIONAL_CONTROL_REVIEW_LIST_WRAPPER);
        addControlToControlMap(wrapper);

        // A shared audio player with its seek bar shown, registered under the audio-player id.
        AudioPlayer audioPlayer = new AudioPlayer();
        audioPlayer.setControlId(Config.ADDITIONAL_CONTROL_SHARE_AUDIO_PLAYER);
        audioPlayer.setShowSeekBar(true);
        addControlToControlMap(audioPlayer);
    }

    /**
     * Builds one top-level tab. A plain tab carries the shared fields; "tabType" then either
     * replaces it with a control or attaches a full-screen screen to it using the same pattern as
     * getButtonFromObj. Unlike getButtonFromObj, this method does not wrap exceptions, so a
     * missing key here reaches parse's caller as is. An unknown tab type leaves the plain tab.
     */
    private SnappiiButton jsonToTab(JsonObject tabObj) {
        SnappiiButton tab = new SnappiiButton();

        tab.setAdSettings(AdSettings.parse(tabObj));


        // Tabs start in image style; tab type, title, tab id, tab name and one of the two title
        // keys are required.
        tab.setControlType(ControlType.BUTTON_IMAGE);
        String tabType = tabObj.get("tabType").getAsString();

        JsonElement titleElement = tabObj.get("initNavigationBarTitle");
        if (titleElement == null) {
            titleElement = tabObj.get("title");
        }
        // The title prefers "initNavigationBarTitle" and falls back to "title"; with neither,
        // getAsString on null throws.
        tab.setTitle(titleElement.getAsString());

        JsonElement customFont = tabObj.get("customFont");
        if (customFont != null) {
            String fontName = customFont.getAsString();
            tab.setCustomFontName(fontName);
            fonts.add(fontName);
        }

        // The id starts as "tabId" and is replaced by "controlId" when that key exists.
        tab.setControlId(tabObj.get("tabId").getAsString());
        if (tabObj.get("controlId") != null) {
            tab.setControlId(tabObj.get("controlId").getAsString());
        }
        JsonElement tabImageUrl = tabObj.get("tabImageUrl");
        if (tabImageUrl != null) {
            tab.setImageUrl(tabImageUrl.getAsString());
        } else {
            // A missing tab image falls back to a fixed placeholder address.
            tab.setImageUrl("http://storage.cdn.example/temp/app.png");
        }
        tab.setName(tabObj.get("tabName").getAsString());
        tab.setControlTypeConfig(tabType);


        JsonElement url = tabObj.get("url");

        JsonElement allowedUserTypes = tabObj.get("allowedUserTypes");
        if (allowedUserTypes != null) {
            // Optional user-type limits, parsed from the "allowedUserTypes" array.
            tab.setAllowedUserTypes(UserTypeSettings.GetSettingsFromJson(allowedUserTypes.getAsJsonArray()));
        }

        JsonElement permissionOptionJsonElement = tabObj.get("permissionOption");
        if (permissionOptionJsonElement != null) {
            String permissionOption = permissionOptionJsonElement.getAsString();

            // With "formula" permission, "formulaType" and "viewingFormula" are required. A type
            // of "show" keeps the formula as is, and any other type inverts it.
            if ("formula".equals(permissionOption)) {
                Formula formula = new Formula();
                if ("show".equals(tabObj.get("formulaType").getAsString())) {
                    formula.setInverted(false);
                } else {
                    formula.setInverted(true);
                }
                formula.setFormula(tabObj.get("viewingFormula").getAsString());
                tab.setViewingFormula(formula);
            }
        }

        JsonElement dataSource = tabObj.get("dataSource");
        tabObj.get("showButtons");
        tabObj.get("reload");

        JsonElement cameraFacingJson = tabObj.get("camera");

        if (tabType.equals("Custom")) {
            CustomButton custom = new CustomButton(tab);
            JsonArray controls = tabObj.get("controls").getAsJsonArray();
            List<SnappiiButton> list = new ArrayList<SnappiiButton>();
            for (int j = 0; j < controls.size(); j++) {
                JsonObject ctrlObj = controls.get(j).getAsJsonObject();
                list.add(getButtonFromObj(ctrlObj));
            }
            // When the only child has exactly one nested control and that control is a
            // VideoButton, the nested list replaces the child list, so the tab holds the video
            // directly.
            if ((list.size() == 1) && (list.get(0).getControls() != null) && (list.get(0).getControls().size() == 1)
                    && (list.get(0).getControls().get(0) instanceof VideoButton)) {
                list = list.get(0).getControls();
            }
            custom.setControls(list);
            custom.setTitle(tab.getTitle());
            tab = custom;
        } else if (tabType.equals("Browser")) {
            // Full-screen pattern for a browser tab. The url, html, code source, zip url and index
            // path are all optional, and the web view flag is raised.
            BrowserButton browser = new BrowserButton(tab.getControlId());
            browser.setTitle(tab.getTitle());
            tab.setControlId(Utils.guid());
            browser.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                browser.setUrl(url.getAsString());
            }
            JsonElement html = tabObj.get("html");
            if (html != null) {
                browser.setHtml(html.getAsString());
            }
            JsonElement codeSourceObj = tabObj.get("codeSource");
            if(codeSourceObj != null){
                browser.setCodeSource(codeSourceObj.getAsString());
            }
            JsonElement zipFileUrlObj = tabObj.get("zipFileUrl");
            if(zipFileUrlObj != null){
                browser.setZipFileUrl(zipFileUrlObj.getAsString());
            }
            JsonElement indexPathJson = tabObj.get("indexPath");
            if(indexPathJson != null){
                browser.setIndexPath(indexPathJson.getAsString());
            }
            addControlToControlMap(browser);
            tab.setControl(browser);
            if(!webViewExist) {
                webViewExist = true;
            }
        } else if (tabType.equals("RssReader")) {
            // Full-screen pattern. "url" is required here, and feed items open in the shared web
            // item.
            RSSReaderButton rss = new RSSReaderButton(tab.getControlId());
            rss.setTitle(tab.getTitle());
            tab.setControlId(Utils.guid());
            rss.setControlType(ControlType.FULL_SCREEN);
            rss.setUrl(url.getAsString());
            rss.setControl(controlMap.get(ADDITIONAL_CONTROL_WEB_ITEM));
            addControlToControlMap(rss);
            tab.setControl(rss);
        } else if (tabType.equals("Deals")) {
            // Full-screen pattern. Each Deals tab registers a new item control under the same
            // fixed id, so with several such tabs the map keeps the last one.
            NotificationsControl nots = new NotificationsControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            nots.setControlType(ControlType.FULL_SCREEN);
            SnappiiButton notificationItemControl = new NotificationItemControl(Config.ADDITIONAL_CONTROL_NOTIFICATION_ITEM);
            notificationItemControl.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(notificationItemControl);
            nots.setControl(notificationItemControl);
            addControlToControlMap(nots);
            tab.setControl(nots);
        } else if (tabType.equals("NearbyNoCategories")) {
            // Full-screen pattern. "dataSource" is required, and results open the shared nearby
            // item screen.
            NearbyNoCategoriesButton nearby = new NearbyNoCategoriesButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            nearby.setDataSource(dataSource.getAsString());
            JsonElement searchTextJson = tabObj.get("searchText");
            if (searchTextJson != null) {
                nearby.setSearchText(searchTextJson.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                nearby.setExcludeFromSearch(forceResultMatch.getAsString());
            }

            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("Nearby")) {
            // Full-screen pattern. "dataSource" is required, and results open the shared business
            // list.
            NearbyButton nearby = new NearbyButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            nearby.setDataSource(dataSource.getAsString());
            nearby.setControlType(ControlType.FULL_SCREEN);
            nearby.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_BISINESS_LIST));
            addControlToControlMap(nearby);
            tab.setControl(nearby);
        } else if (tabType.equals("CustomList")) {
            // Full-screen pattern. The item control is built from "control" and registered under
            // the list-item prefix plus the list id.
            ListButton list = new ListButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            ListItemControl control = getListControl(tabObj.get("control").getAsJsonObject(), list.getControlId());
            list.setControl(control);
            addControlToControlMap(control);
            list.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(list);
            tab.setControl(list);
        } else if (tabType.equals("Favorites")) {
            // Full-screen pattern; it also marks the config as having a favorites tab, and entries
            // open the shared nearby item screen.
            FavoritesControl fav = new FavoritesControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            this.hasFavoritesTab = true;
            fav.setControlType(ControlType.FULL_SCREEN);
            fav.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));
            addControlToControlMap(fav);
            tab.setControl(fav);
        } else if (tabType.equals("Search")) {
            // Same settings as the SearchButton branch: "searchType" is required, and "business"
            // searches open the shared nearby item while other types open the web item.
            SearchButton search = new SearchButton(tab.getControlId());
            tab.setControlId(Utils.guid());

            JsonElement findDestination = tabObj.get("findDestinationText");
            if (findDestination != null) {
                search.setFindDestinationText(findDestination.getAsString());
            }
            JsonElement forceResultMatch = tabObj.get("forceResultMatch");
            if (forceResultMatch != null) {
                search.setForceResultMatch(forceResultMatch.getAsString());
            }

            JsonElement searchRestriction = tabObj.get("searchRestrictionText");
            if (searchRestriction != null) {
                search.setSearchRestrictionText(searchRestriction.getAsString());
            }

            search.setSearchType(tabObj.get("searchType").getAsString());

            JsonElement showOnlineSwitch = tabObj.get("showOnlineSwitch");
            if (showOnlineSwitch != null) {
                search.setShowOnlineSwitch(showOnlineSwitch.getAsString());
            }

            JsonElement showSearchBar = tabObj.get("showSearchBar");
            if (showSearchBar != null) {
                search.setShowSearchBar(showSearchBar.getAsString());
            }

            JsonElement websiteUrl = tabObj.get("websiteUrl");
            if (websiteUrl != null) {
                search.setWebsiteUrl(websiteUrl.getAsString());
            }
            search.setControlType(ControlType.FULL_SCREEN);
            if ("business".equals(search.getSearchType())) {
                search.setControl(controlMap.get(ADDITIONAL_CONTROL_NEARBY_ITEM));
            } else {
                search.setControl(controlMap.get(ADDITIONAL_CONTROL_WEB_ITEM));
            }
            addControlToControlMap(search);
            tab.setControl(search);
        } else if (tabType.equals("UniversalFormTab") ||
                (tabType.equals("Form")) ||
                (tabType.equals("AdvancedForm")) ||
                (tabType.equals("LoginFormTab")) ||
                (tabType.equals("SignupFormTab")) ||
                (tabType.equals("PDFormTab"))) {
            UniversalFormControl form;
            if (tabType.equals("LoginFormTab")) {
                form = new LoginControl(tab);
            } else if (tabType.equals("SignupFormTab")) {
                form = new SignUpControl(tab);
            } else if (tabType.equals("PDFormTab")) {
                form = new PdfFormControl(tab, tabObj);
            } else {
                form = new UniversalFormControl(tab);
            }
            // PDF form tabs need "pdfFormTemplate". A help mode also needs "helpMessageUrl".
            if (form instanceof PdfFormControl) {
                ((PdfFormControl) form).setPdfFormTemplate(tabObj.get("pdfFormTemplate").getAsString());
                if (tabObj.has("helpMode")) {
                    ((PdfFormControl) form).setHelpMessageMode(HelpMessageMode.fromInt(tabObj.get("helpMode").getAsInt()));
                    ((PdfFormControl) form).setHelpMessageUrl(tabObj.get("helpMessageUrl").getAsString());
                }
            }
            if(form instanceof LoginControl){
                ((LoginControl)form).setDefaultForm(tabObj.get("isDefaultForm") != null && tabObj.get("isDefaultForm").getAsInt() == 1);
            }
            // The tab object serves as both control and view, since form tabs keep view keys
            // inline. The tab's already chosen title is reused for the form.
            parseCommonFormParameters(form, tabObj, tabObj);

            parseFormControls(form, tabObj);

            form.setTitle(tab.getTitle());

            // Same action order as form buttons: the advanced data-source action is appended, and
            // the sign-up or login submit action goes first.
            List<FormAction> actions = parseSubmitActions(tabObj);
            if (tabType.equals("AdvancedForm")){
                actions.add(parseAdvancedFormDsAction(tabObj));
            }
            if (tabType.equals("SignupFormTab")){
                actions.add(0, new FormAction("submitSignUp"));
            } else if (tabType.equals("LoginFormTab")) {
                actions.add(0, new FormAction("submitLogin"));
            }
            form.setActions(actions);
            // Report sharing and auto-fill apply only to universal and PDF form tabs. Frame type
            // is not read for tabs.
            if (tabType.equals("UniversalFormTab") || tabType.equals("PDFormTab")) {
                parseShareReportSettings(form, tabObj);
                parseAutoFillSettings(form, tabObj);
            }
            FormAction dsAction = form.getDataSourceAction();
            if (dsAction != null) {
                parseDatasourceSubmitSortAndFilter(form, tabObj, dsAction);
            }
            // PDF form tabs use the full-screen pattern. Other forms replace the tab and become
            // the tab's content directly.
            if (form instanceof PdfFormControl) {
                tab.setControlId(Utils.guid());
                tab.setControl(form);
                addControlToControlMap(form);
                form.setControlType(ControlType.FULL_SCREEN);
            } else {
                tab = form;
            }
        } else if (tabType.equals("Community")) {
            // Full-screen pattern. The explanation message and title are required, and adding
            // discussions is disabled only for the integer 1. The recorded id pair lets navigation
            // buttons aimed at the community control reach the tab instead.
            CommunityControl comm = new CommunityControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            comm.setExplainCommunityMessage(tabObj.get("explainCommunityMessage").getAsString());
            comm.setExplainCommunityTitle(tabObj.get("explainCommunityTitle").getAsString());
            JsonElement disableAddDiscussions = tabObj.get("disableAddDiscussions");
            comm.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);
            comm.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(comm);
            SnappiiButton control = new CommunityQuestionControl(ADDITIONAL_CONTROL_QUESTION_ITEM);
            control.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(control);
            comm.setControl(control);
            tab.setControl(comm);
            controlIdsToReplaceInNavigationButtons.put(comm.getControlId(), tab.getControlId());
        } else if (tabType.equals("Map")) {
            // Full-screen pattern. "controlId" is required and becomes the map's id, replacing the
            // one taken from the tab.
            MapButton map = new MapButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            map.setControlId(tabObj.get("controlId").getAsString());
            map.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(map);
            tab.setControl(map);
        } else if (tabType.equals("PoweredBy")) {
            // Registered before the tab's id changes, so the control keeps the configured id while
            // the tab gets a guid.
            PoweredByControl power = new PoweredByControl(tab.getControlId());
            power.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(power);
            tab.setControlId(Utils.guid());
            tab.setControl(power);
        } else if (tabType.equals("Drawing")) {
            DrawingButton draw = new DrawingButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            draw.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(draw);
            tab.setControl(draw);
        } else if(tabType.equals("ShoppingCart")) {
            // Full-screen pattern. "description" and "enableShipping" are required, and the
            // app-wide cart flag is raised.
            ShoppingCartButton cart = new ShoppingCartButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            cart.setControlType(ControlType.FULL_SCREEN);
            cart.setDescription(tabObj.get("description").getAsString());
            cart.setEnableShipping("1".equals(tabObj.get("enableShipping").getAsString()));
            setShoppingCartExist(true);
            addControlToControlMap(cart);
            tab.setControl(cart);
        }
        else if (tabType.equals("QRScanner")) {
            // Full-screen pattern. The three flags are required and on only for "1", and results
            // open the shared scanner detail.
            QRScannerButton scaner = new QRScannerButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            scaner.setControlType(ControlType.FULL_SCREEN);
            scaner.setLoadQRCodeList("1".equals(tabObj.get("loadQRCodeList").getAsString()));
            scaner.setShowScanButton("1".equals(tabObj.get("showScanButton").getAsString()));
            scaner.setNotShowActions("1".equals(tabObj.get("notShowActions").getAsString()));
            addControlToControlMap(scaner);
            scaner.setControl(controlMap.get(ADDITIONAL_CONTROL_QR_CODE_DETAIL));
            if (cameraFacingJson != null) {
                scaner.setUseFrontCamera(FRONT_CAMERA_FACING.equals(cameraFacingJson.getAsString()));
            }
            tab.setControl(scaner);
        } else if (tabType.equals("QRCode")) {
            // A copy of the tab launches a new detail control that takes the configured id.
            // Content and image url are required, and the front camera is used whenever
            // "useFrontCamera" exists, whatever its value.
            SnappiiButton newTab = new SnappiiButton(tab);
            ScannerDetailControl scannerDetailControl = new ScannerDetailControl(tab.getControlId());
            scannerDetailControl.setControlType(ControlType.FULL_SCREEN);
            newTab.setControlId(Utils.guid());
            newTab.setControl(scannerDetailControl);
            scannerDetailControl.setQrCodeContent(tabObj.get("qrCodeContent").getAsString());
            scannerDetailControl.setQrCodeImageUrl(tabObj.get("qrCodeImageUrl").getAsString());
            scannerDetailControl.setUseFrontCamera(tabObj.get("useFrontCamera") != null);
            addControlToControlMap(scannerDetailControl);
            tab = newTab;
        } else if (tabType.equals("Calculator")) {
            // The tab's controls form a single calculator page with no submit actions, and the tab
            // itself is replaced.
            UniversalFormControl calculator = new UniversalFormControl(tab);
            calculator.setTitle(tab.getTitle());
            calculator.setCalculator(true);
            JsonArray controls = tabObj.get(ControlProperty.CONTROLS).getAsJsonArray();
            List<SnappiiButton> list = new ArrayList<SnappiiButton>();
            for (int j = 0; j < controls.size(); j++) {
                JsonObject ctrlObj = controls.get(j).getAsJsonObject();
                list.add(getButtonFromObj(ctrlObj));
            }
            List<List<SnappiiButton>> pages = new ArrayList<List<SnappiiButton>>();
            pages.add(list);
            calculator.setPages(pages);
            calculator.setActions(new ArrayList<FormAction>());
            tab = calculator;
        } else if (tabType.equals("AdvancedListTab")) {
            // Advanced list, gallery and map tabs are always full screen, whatever type the
            // control's constructor chose, and the tab takes the control's title.
            AdvancedListControl advList = new AdvancedListControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advList.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advList);
            tab.setControlId(Utils.guid());
            tab.setControl(advList);
            tab.setTitle(advList.getTitle());
        } else if (tabType.equals("AdvancedGalleryTab")) {
            AdvancedGalleryControl advGallery = new AdvancedGalleryControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advGallery.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advGallery);
            tab.setControlId(Utils.guid());
            tab.setControl(advGallery);
            tab.setTitle(advGallery.getTitle());
        } else if (tabType.equals("AdvancedMapTab")) {
            AdvancedMapControl advancedMapControl = new AdvancedMapControl(tab, tabObj.get("control").getAsJsonObject(), this);
            advancedMapControl.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(advancedMapControl);
            tab.setControlId(Utils.guid());
            tab.setControl(advancedMapControl);
            tab.setTitle(advancedMapControl.getTitle());
        }
        else if (tabType.equals("FormReportListTab")) {
            // Always full screen; unlike the other advanced tabs, the tab keeps its own title.
            FormReportList formReportList = new FormReportList(tab, tabObj.get("control").getAsJsonObject(), this);
            formReportList.setControlType(ControlType.FULL_SCREEN);
            addControlToControlMap(formReportList);
            tab.setControlId(Utils.guid());
            tab.setControl(formReportList);
        }
        else if (tabType.equals("Logout")) {
            // Full-screen pattern. The consumer id is read only when it is not blank, and general
            // mode is on only for "General".
            LogoutButton logoutTab = new LogoutButton(tab.getControlId());
            tab.setControlId(Utils.guid());
            logoutTab.setTitle(tab.getTitle());
            if (tabObj.get("mode") != null) {
                String m = tabObj.get("mode").getAsString();
                logoutTab.setGeneralMode(m.equals("General"));
            }
            JsonElement operationNameJson = tabObj.get("operationName");
            if (operationNameJson != null) {
                logoutTab.setOperationName(operationNameJson.getAsString());
            }
            JsonElement consumerId = tabObj.get("consumerId");
            if (consumerId != null && StringUtils.isNotBlank(consumerId.getAsString())) {
                logoutTab.setConsumerId(consumerId.getAsInt());
            }
            addControlToControlMap(logoutTab);
            tab.setControl(logoutTab);
        }
        else if (tabType.equals("PDFViewerTab")) {
            // Full-screen pattern with an optional url.
            PDFViewerControl pdfViewerTab = new PDFViewerControl(tab.getControlId());
            tab.setControlId(Utils.guid());
            pdfViewerTab.setControlType(ControlType.FULL_SCREEN);
            if (url != null) {
                pdfViewerTab.setUrl(url.getAsString());
            }
            addControlToControlMap(pdfViewerTab);
            tab.setControl(pdfViewerTab);
        }
        // Marks whatever object is returned, a replacement control or the launching tab, as a tab
        // view.
        tab.setControlView(SnappiiButton.ControlView.TAB);
        return tab;
    }
}

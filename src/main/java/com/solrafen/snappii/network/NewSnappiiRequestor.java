/*
 * Sends every request from the app to its backend request processor and to a few outside web
 * services, then turns the replies into app objects. Most public methods build a RequestParams set
 * and hand it to the private four-argument doSnappiiRequest, which adds shared fields, encrypts
 * the query and posts it. When a handler is given the call returns at once and the reply reaches
 * the handler after decoding and parsing. When the handler is null the calling thread blocks until
 * the reply arrives and gets the result back. User, location and configuration data are read fresh
 * from SnappiiApplication on each call, so they must be set up before any request is made.
 */
package com.solrafen.snappii.network;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.AppVersionResult;
import com.solrafen.snappii.config.Application;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.network.exceptions.AuthenticationTokenExpiredException;
import com.solrafen.snappii.network.exceptions.SHttpException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Decompressor;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.GoogleLocalSearch;
import com.solrafen.snappii.utils.IOUtils;
import com.solrafen.snappii.utils.PreferencesDelegate;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListItem;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewSnappiiRequestor {
    static final String TAG = NewSnappiiRequestor.class.getSimpleName();

    /**
     * Sent as "codeVersion" with preview configuration requests and with form submissions; it is
     * the only place this value is set.
     */
    private static int CODE_VERSION = 30;

    /**
     * Uses double-checked locking: the first null test skips the lock once the instance exists,
     * and the second test inside the lock stops two threads from both building one. The field is
     * volatile, so a thread never sees a partly built instance. The shared instance is built with
     * the application context.
     */
    public static NewSnappiiRequestor getSharedInstance() {
        if (commonInstance == null) {
            synchronized (NewSnappiiRequestor.class) {
                if (commonInstance == null) {
                    commonInstance = new NewSnappiiRequestor(SnappiiApplication.getContext());
                }
            }
        }
        return commonInstance;
    }

    private static volatile NewSnappiiRequestor commonInstance = null;

    /**
     * Passed to Config.parse (cast to Activity) and to AwsWrapper for uploads.
     */
    private Context context;
    /**
     * One client is reused by every request this object sends, so the timeout set in the
     * constructor applies to all of them.
     */
    private final OkHttpClient httpClient;

    public NewSnappiiRequestor(Context context) {
        this.context = context;
        this.httpClient = HttpClientFactory.createHttpClient();
        // Gives the server 90 seconds (90000 ms) to send data before a read fails, which suits
        // long operations such as report and upload calls.
        this.httpClient.setReadTimeout(90000, TimeUnit.MILLISECONDS);
    }

    /**
     * Asks for one page of the given user's apps as XML, excluding demo apps. The reply string is
     * parsed into Application objects inside the wrapper, so parse failures reach handler.onError
     * and not the caller.
     */
    public void getUserApps(final Integer page, final Integer userId, final AsyncHandler<List<Application>> handler) throws IOException {
        Log.d(TAG, "getUserApps");
        // The "start" value is the page passed in by the caller.
        final RequestParams paramsBuilder = new RequestParams()
                .command("getAppList")
                .add("start", page)
                .add("userId", userId)
                .add("format", "xml")
                .add("getDemoApps", false);
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                    handler.onSuccess(applicationsFromXml);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }

    /**
     * Asks for a page of demo apps. Unlike getUserApps, it sends no userId and no "format" key.
     * The reply is still parsed as XML.
     */
    public void getDemoApps(final Integer page, final AsyncHandler<List<Application>> handler) throws IOException {
        Log.d(TAG, "getDemoApps");
        final RequestParams paramsBuilder = new RequestParams()
                .command("getAppList")
                .add("start", page)
                .add("getDemoApps", true);
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                    handler.onSuccess(applicationsFromXml);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }

    /**
     * Asks for a page of finished apps in XML. It sends no user id. Parsing works the same way as
     * in the other app-list calls.
     */
    public void getFinishedApps(final Integer page, final AsyncHandler<List<Application>> handler) throws IOException {
        Log.d(TAG, "getFinishedApps");
        final RequestParams paramsBuilder = new RequestParams()
                .command("getAppList")
                .add("start", page)
                .add("format", "xml")
                .add("getFinishedApps", true);
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Application> applicationsFromXml = Application.getApplicationsFromXml(result);
                    handler.onSuccess(applicationsFromXml);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }


    /**
     * Logs in with email and password for one app and sends this device's id. With a handler, the
     * reply is parsed into UserLoginInfo and null is returned. Without one, the raw SyncCallResult
     * is returned for the caller to parse.
     */
    public SyncCallResult getUserLogin(final String userName, final String password, final String appId, final AsyncHandler<UserLoginInfo> handler) throws IOException {
        Log.d(TAG, "getUserLogin");
        final RequestParams params = new RequestParams()
                .command("login")
                .add("format", "json")
                .add("email", userName)
                .add("password", password)
                .add("appId", appId)
                .add("deviceId", Utils.getDeviceId());
        return handler != null ?
                doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // No try block wraps this parse, so anything it throws leaves onSuccess
                        // and does not reach handler.onError.
                        UserLoginInfo loginInfo = UserLoginInfo.parseFromString(result);
                        handler.onSuccess(loginInfo);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                }) : doSnappiiRequest(params, null);
    }

    /**
     * Asks the server to resend the confirmation email for the current app. The raw reply string
     * goes to the handler unchanged.
     */
    public void resendEmailConfirmation(String email, AsyncHandler<String> handler) throws IOException {
        Log.d(TAG, "resendConfirmation");
        final RequestParams params = new RequestParams()
                .command("resendConfirmation")
                .add("deviceId", Utils.getDeviceId())
                .add("format", "json")
                .add("email", email)
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId());
        doSnappiiRequest(params, handler);
    }

    /**
     * Fetches the app configuration. Preview requests send preview flags and CODE_VERSION; other
     * requests send the installed app and store versions. Without a handler the raw sync result is
     * returned. With a handler the XML is parsed into a Config and this method returns null.
     */
    public SyncCallResult getAppConfigExt(final Integer appId, final String appVersion, final String iTunesVersion,
                                          final boolean isPreview, final boolean isFinished, final AsyncHandler<Config> handler) throws IOException {
        SyncCallResult syncResult = null;
        Log.d(TAG, "getAppConfigExt");
        RequestParams params = new RequestParams()
                .command("getAppConfigExt")
                .add("appDbId", appId);
        if (isPreview) {
            // forSnappii is always true in this branch, because the branch only runs when
            // isPreview is true.
            params.add("forSnappii", Boolean.valueOf(isPreview))
                    .add("forFinishedApps", Boolean.toString(isFinished))
                    .add("codeVersion", CODE_VERSION);
        } else {
            params.add("appVersion", appVersion)
                    .add("iTunesVersion", iTunesVersion);
        }
        params.add("deviceType", Integer.toString(Utils.getDeviceType()));

        if (handler == null) {
            syncResult = doSnappiiRequest(params, null);
        } else {
            doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String xmlConfig) {
                    try {
                        // The cast needs this requestor to have been built with an Activity
                        // context. Any failure in the cast or the parse goes to handler.onError.
                        Config config = Config.parse((Activity) context, xmlConfig, 0);
                        handler.onSuccess(config);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, false);
        }
        return syncResult;
    }

    /**
     * Fetches version information for an app. With no handler it blocks and returns the parsed
     * result, or null when the JSON cannot be parsed (the error is only logged). With a handler it
     * returns null and passes the result or error to the handler.
     */
    public AppVersionResult getAppVersion(int appDbId, final AsyncHandler<AppVersionResult> handler) throws IOException {
        AppVersionResult appVersionResult = null;
        Log.d(TAG, "getAppVersion");
        RequestParams params = new RequestParams()
                .command("getAppVersion")
                .add("appDbId", appDbId)
                .add("format", "json");
        params.add("deviceType", Integer.toString(Utils.getDeviceType()));

        if (handler == null) {
            String versionResponse = (String) SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            try {
                appVersionResult = JsonResponseParser.parseAppVersionResponse(versionResponse);
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        } else {
            doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String versionResponse) {
                    try {
                        AppVersionResult result = JsonResponseParser.parseAppVersionResponse(versionResponse);
                        handler.onSuccess(result);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            }, true, false);
        }
        return appVersionResult;
    }

    /**
     * Runs a select or aggregate query on one data source. The query's paging, where clause,
     * server request params, sort order and field, group and aggregation lists are copied into a
     * "listOperation" request. Sync calls return the parsed result. Async calls return null and
     * give the result to the handler. In both paths every returned item is linked to the query's
     * parent item.
     */
    public DataSourceSelectResult dataSourceSelect(SelectDataQuery query, AsyncHandler<DataSourceSelectResult> handler)
            throws IOException, IllegalArgumentException
    {
        Log.d(TAG, "dataSourceSelect");
        DataSourceSelectResult r = null;
        String s;
        final SnappiiApplication globalVar = SnappiiApplication.getInstance();
        final Config config = SnappiiApplication.getConfig();
        RequestParams params = new RequestParams();
        params.command("listOperation");

        // A query with no aggregate function is sent as a plain select. Any other function
        // switches the operation to "aggregate" and sends the function's string form.
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            params.add("operation", "select");
        } else {
            params.add("operation", "aggregate");
            params.add("function", query.getAggregateFunction().toString());
        }
        params.add("userId", globalVar.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", Utils.getDeviceId());
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        params.add("start", query.getStart());
        params.add("pageSize", query.getPageSize());
        // The JSON object from getUserInfo describes the user and the device at the moment of the
        // request.
        params.add("info", getUserInfo());
        addOwnerId(params);
        final DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();
        // A bad where clause stops the request at once with IllegalArgumentException. The failures
        // further down are only logged, and the request is sent without those parts.
        try {
            addWhereParam(params, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }
        try {
            // Server request params are flattened into one JSON object keyed by param name. A
            // duplicate name keeps only the last value. The key is sent only when the list is
            // non-empty.
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                JSONObject requestParamsJson = new JSONObject();

                for (ServerRequestParam param : query.getRequestParams()) {
                    requestParamsJson.put(param.getName(), param.getValue());
                }
                params.add("requestParams", requestParamsJson.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        List<SortOption> sortOptions = query.getSortOptions();
        if (sortOptions != null && !sortOptions.isEmpty()) {
            // The sort clause is wrapped as {"orderBy": ...} and the whole object is sent as a
            // string under "orderBy".
            JSONObject orderByClauseJson = null;
            try {
                orderByClauseJson = new JSONObject();
                orderByClauseJson.put("orderBy", DataQueryFormatter.formatSortClause(query));
                params.add("orderBy", orderByClauseJson.toString());
            } catch (JSONException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        try {
            JSONObject queryJson = query.toJson();
            // Only these three keys are copied from the query's own JSON, and each one only when
            // present. Every other part of the query JSON is ignored here.
            for (String key : new String[] {"fields", "groupBy", "aggregations"}) {
                if (queryJson.has(key)) {
                    params.add(key, queryJson.get(key).toString());
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        if (handler != null) {
            BaseAsyncHandler<String> baseAsyncHandler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The data source is looked up when the reply arrives, so the parser gets
                        // the field definitions of the current config.
                        DataSource dataSourceById = config.getDataSourceById(query.getDataSourceId());
                        DataSourceSelectResult dataSourceSelectResult = JsonResponseParser.parseDsResponse(dataSourceById, result, query.getAggregates());
                        for (DatasourceItem item: dataSourceSelectResult.getItems()) {
                            item.setParentItem(parentDataSourceItem);
                        }
                        // A reply that parses but reports failure is turned into a generic
                        // "Unknown error" instead of being passed on as a result.
                        if (dataSourceSelectResult.isSuccess()) {
                            handler.onSuccess(dataSourceSelectResult);
                        } else {
                            handler.onError(new Exception("Unknown error"));
                        }
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage() != null ? e.getMessage() :e.toString());
                    handler.onError(e);
                }
            };
            doSnappiiRequest(params, baseAsyncHandler);
        } else {
            SyncCallResult syncCallResult = doSnappiiRequest(params, null);
            // In the sync path, a JSON parse failure becomes an IOException, while the async path
            // sends parse failures to handler.onError.
            s = (String) SyncCallResult.getStringResult(syncCallResult);
            DataSource dataSourceById = config.getDataSourceById(query.getDataSourceId());
            try {
                r = JsonResponseParser.parseDsResponse(dataSourceById, s, query.getAggregates());
            } catch (JSONException e) {
                throw new IOException(e);
            }

            for (DatasourceItem item: r.getItems()) {
                item.setParentItem(parentDataSourceItem);
            }
        }

        return r;
    }


    /**
     * Adds "ownerId" from the current user's company id. A null or empty id leaves the key out, so
     * requests from users without a company are not scoped by owner.
     */
    private void addOwnerId(RequestParams params) {
        String ownerId = SnappiiApplication.getInstance().getUserInfo().getCompanyId();
        if (StringUtils.isNotEmpty(ownerId)) {
            params.add("ownerId", ownerId);
        }
    }

    /**
     * Builds {"infoParams":[...]}, where each entry is a one-key object, e.g.
     * {"user.userName":"Ann"} followed by {"user.emailAddress":...}. The location entries are
     * added only when the app has a location. A JSON error is logged and the object built so far
     * is returned, which may have no "infoParams" key.
     */
    private JSONObject getUserInfo() {
        JSONObject result = new JSONObject();
        JSONArray info = new JSONArray();
        JSONObject nameObject = null;
        try {
            UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
            nameObject = new JSONObject();
            nameObject.put("user.userName", userLoginInfo.getName());
            info.put(nameObject);

            JSONObject emailObject = new JSONObject();
            emailObject.put("user.emailAddress", userLoginInfo.getEmail());
            info.put(emailObject);

            JSONObject memberIdObject = new JSONObject();
            memberIdObject.put("user.memberId", userLoginInfo.getMemberId());
            info.put(memberIdObject);

            JSONObject userTypeObject = new JSONObject();
            userTypeObject.put("user.userType", userLoginInfo.getUserType());
            info.put(userTypeObject);


            Location currentLoc = SnappiiApplication.getInstance().getLocation();
            if (currentLoc != null) {
                JSONObject locationObject = new JSONObject();
                // The combined entry is "latitude,longitude", e.g. 51.5 and -0.12 give
                // "51.5,-0.12". Separate longitude and latitude entries follow it.
                locationObject.put("user.location", currentLoc.getLatitude() + "," + currentLoc.getLongitude());
                info.put(locationObject);

                JSONObject longitudeObject = new JSONObject();
                longitudeObject.put("user.location.longitude", currentLoc.getLongitude());
                info.put(longitudeObject);

                JSONObject latitudeObject = new JSONObject();
                latitudeObject.put("user.location.latitude", currentLoc.getLatitude());
                info.put(latitudeObject);
            }

            JSONObject versionObject = new JSONObject();
            versionObject.put("device.version", Build.VERSION.RELEASE);
            info.put(versionObject);

            JSONObject modelObject = new JSONObject();
            modelObject.put("device.model", Build.MODEL);
            info.put(modelObject);

            JSONObject languageObject = new JSONObject();
            languageObject.put("device.language", Locale.getDefault().getLanguage());
            info.put(languageObject);

            result.put("infoParams", info);
        } catch (JSONException e) {
            Log.e(TAG, "on comiple user info", e);
        }
        return result;
    }

    /**
     * The public entry point always encrypts and never asks for compression.
     */
    public SyncCallResult doSnappiiRequest(RequestParams params, AsyncHandler<String> handler) throws IOException {
        return doSnappiiRequest(params, handler, true, false);
    }

    /**
     * Fetches the nearby-business categories set up for one control and parses the XML reply into
     * Category objects inside the wrapper.
     */
    public void getNearbyCategories(final String controlId, final Integer appDbId, final AsyncHandler<List<Category>> handler) throws IOException {
        Log.d(TAG, "getNearbyCategories");
        final RequestParams paramsBuilder = new RequestParams()
                .command("getNearbyCategories")
                .add("controlId", controlId)
                .add("appDbId", appDbId);
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Category> categories = Category.getCategoriesFromXml(result);
                    handler.onSuccess(categories);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }

    /**
     * Searches for businesses near the current location. If there is no location, or building the
     * URL throws for any other reason, the raw query text itself is used as the URL.
     */
    public void getBusinessesListFromGoogle(String query, final AsyncHandler<List<Business>> handler) {
        Location location = SnappiiApplication.getInstance().getLocation();
        String url;
        try {
            url = GoogleLocalSearch.getNearByUrl(location.getLatitude(), location.getLongitude(), query);
        } catch (Exception e) {
            url = query;
        }
        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) throws UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(searchResult);
            }
        });
    }

    /**
     * Runs a web search for the query text, URL-encoded as UTF-8. If encoding or URL building
     * fails, the error is logged and the search is sent to an empty URL.
     */
    public void getSiteFromGoogle(String query, final AsyncHandler<List<Business>> handler) {
        String url = "";
        try {
            url = GoogleLocalSearch.getWebSearchUrl(URLEncoder.encode(query, Charsets.UTF_8.name()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String searchResult) {
                return GoogleLocalSearch.getResultsByGoogleSearch(searchResult);
            }
        });
    }

    /**
     * Errors thrown while starting the request are logged and passed to the handler.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, final String url, final GoogleLocalSearch.SearchResultParser resultParser) {
        // Wraps the caller's handler so that the supplied parser turns the raw search text into
        // Business objects, and any parse failure becomes handler.onError.
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> businesses = resultParser.parse(result);
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        try {
            // No params are sent. The search terms are already in the URL.
            doGetRequest(url, null, requestHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            handler.onError(e);
        }
    }

    /**
     * Blocking variant that fetches up to four result pages. Their "start" values are 0, 4, 8 and
     * 12 (i * 4). Results are appended in page order. The first failing page stops the loop, and
     * the pages already fetched are still returned. Null is returned only when the query cannot be
     * URL-encoded.
     */
    public List<Business> getSiteFromGoogle(String query) {
        String url;
        List<Business> businesses = null;
        try {
            url = URLEncoder.encode(query, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            return businesses;
        }

        String searchUrl = "http://ajax.googleapis.com/ajax/services/search/web?v=1.0&num=40&q=";
        String fullUrl = searchUrl + url;

        businesses = new ArrayList<Business>();
        for (int i = 0; i < 4; i++) {
            try {
                String newUrl = fullUrl + "&start=" + i * 4;
                // With a null handler, doGetRequest blocks until the page arrives and returns its
                // body.
                String result = doGetRequest(newUrl, null, null);
                businesses.addAll(GoogleLocalSearch.getResultsByGoogleSearch(result));
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
                break;
            }
        }

        return businesses;
    }

    /**
     * Lists every business set up for a control. It uses start 0 and a page size of
     * Integer.MAX_VALUE to ask for all of them in one reply. Latitude and longitude are sent only
     * when a location is known.
     */
    public void getNearbyList(String controlId, final AsyncHandler<List<Business>> handler) throws IOException {
        Location location = SnappiiApplication.getInstance().getLocation();
        RequestParams paramsBuilder = new RequestParams()
                .command("getBusinesses")
                .add("controlId", controlId)
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", 0)
                .add("pageSize", Integer.MAX_VALUE);
        if (location != null) {
            paramsBuilder.add("latitude", location.getLatitude())
                    .add("longitude", location.getLongitude());
        }
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> businesses = Business.getBusinessesFromXml(result).getBisnesses();
                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }

    /**
     * Fetches place details for a business by its Google reference.
     * GoogleLocalSearch.addInfoToBusiness merges them, and the result is passed to the handler.
     */
    public void getBusinessDetailsFromGoogle(final Business business, final AsyncHandler<Business> handler) {
        String url = GoogleLocalSearch.getPlaceDetailsUrl(business.getGoogleReference());
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    handler.onSuccess(GoogleLocalSearch.addInfoToBusiness(business, result));
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };
        // Failures while starting the request are logged and sent to the handler, the same way
        // doGoogleSearch handles them.
        try {
            doGetRequest(url, null, requestHandler);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            handler.onError(e);
        }
    }

    /**
     * Asks the server to start password recovery for an email within the current app. The reply
     * string goes to the handler unchanged. If the handler itself throws in onSuccess, that
     * exception is sent back to its onError.
     */
    public void getForgotPassword(String email, final AsyncHandler<String> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams()
                .command("forgotPassword")
                .add("email", email)
                .add("appId", SnappiiApplication.getConfig().getAppId());
        AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                try {
                    handler.onSuccess(result);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }
        };
        doSnappiiRequest(paramsBuilder, requestHandler);
    }

    /**
     * Registers a new user for the current app. The optional profile fields are sent only when
     * non-null. With a handler, the reply is parsed into UserLoginInfo and null is returned;
     * otherwise the raw sync result is returned.
     */
    public SyncCallResult signupUser(String email, String name, String pass, String companyId,
                                     String company, String companySize, String phoneNumber,
                                     String jobTitle, String memberId, String custom,
                                     final AsyncHandler<UserLoginInfo> handler) throws IOException {
        // These defaults lie outside the valid ranges (latitude -90..90, longitude -180..180), so
        // they are sent when the app has no location.
        String latitude = "-91";
        String longitude = "-181";
        Location location = SnappiiApplication.getInstance().getLocation();
        if (location != null) {
            latitude = Double.toString(location.getLatitude());
            longitude = Double.toString(location.getLongitude());
        }

        String appId = SnappiiApplication.getConfig().getAppId();
        String deviceId = Utils.getDeviceId();
        RequestParams paramsBuilder = new RequestParams()
                .command("addUser")
                .add("format", "json")
                .add("email", email)
                .add("password", pass)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("appId", appId)
                .add("deviceId", deviceId);

        if (companyId != null) {
            paramsBuilder.add("companyId", companyId);
        }
        if (company != null) {
            paramsBuilder.add("company", company);
        }
        if (name != null) {
            paramsBuilder.add("name", name);
        }
        if (companySize != null) {
            paramsBuilder.add("companySize", companySize);
        }
        if (phoneNumber != null) {
            paramsBuilder.add("phoneNumber", phoneNumber);
        }
        if (jobTitle != null) {
            paramsBuilder.add("jobTitle", jobTitle);
        }
        if (memberId != null) {
            paramsBuilder.add("memberId", memberId);
        }
        if (custom != null) {
            paramsBuilder.add("custom", custom);
        }
        return handler != null ? doSnappiiRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                UserLoginInfo loginInfo = UserLoginInfo.parseFromString(result);
                handler.onSuccess(loginInfo);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        }) : doSnappiiRequest(paramsBuilder, null);
    }


    /**
     * Deletes the current user on the server. When nobody is logged in (the EMPTY_USER instance,
     * compared by identity) no request is sent and "" is returned. Async calls also return "" and
     * give the reply to the handler. Only the sync call returns the server's reply.
     */
    public String removeUser(AsyncHandler<String> handler) throws IOException {
        String responseString;
        final UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        if (currentUserInfo == UserLoginInfo.EMPTY_USER) {
            responseString = "";
        } else {
            RequestParams paramsBuilder = new RequestParams()
                    .command("removeUser")
                    .add("userId", currentUserInfo.getId())
                    .add("format", "json");
            if (handler != null) {
                doSnappiiRequest(paramsBuilder, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                });
                responseString = "";
            } else {
                responseString = SyncCallResult.getStringResult(doSnappiiRequest(paramsBuilder, null));
            }

        }
        return responseString;
    }

    /**
     * Sends new and old account values for the given user id. Each value is sent as passed. The
     * reply is parsed into UserLoginInfo for the handler.
     */
    public void getUpdateUser(Integer userId, String newEmail, String newName, String newPassword,
                              String oldPassword, final AsyncHandler<UserLoginInfo> handler) throws IOException {
        RequestParams paramsBuilder = new RequestParams()
                .command("updateUser")
                .add("userId", userId)
                .add("newEmail", newEmail)
                .add("newName", newName)
                .add("newPassword", newPassword)
                .add("oldPassword", oldPassword)
                .add("format", "json");
        doSnappiiRequest(paramsBuilder, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                UserLoginInfo loginInfo = UserLoginInfo.parseFromString(result);
                handler.onSuccess(loginInfo);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches one page of a list's items. The parser reports the total item count through a
     * one-element array, and the list is passed to the handler together with that count as a Pair.
     */
    public void getListItems(String listId, int page, final AsyncHandler<Pair<List<SListItem>, Integer>> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("getListData")
                .add("listId", listId)
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("start", page);
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                int[] total = new int[1];
                List<SListItem> list = SListItem.getListItemsFromXML(result, total);
                handler.onSuccess(new Pair<List<SListItem>, Integer>(list, total[0]));
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches deals for the current app, starting at the first one. The logged-in user's id is
     * added only when someone is logged in, so guests get the reply for the device alone.
     */
    public void getNotifications(final AsyncHandler<List<SDealValue>> handler) throws IOException {
        final Config config = SnappiiApplication.getConfig();
        RequestParams params = new RequestParams()
                .command("getDeals")
                .add("appId", config.getAppId())
                .add("start", 0)
                .add("format", "json")
                .add("deviceId", Utils.getDeviceId());
        final UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != UserLoginInfo.EMPTY_USER) {
            params.add("loggedUserId", userInfo.getId());
        }
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                List<SDealValue> list = SDealValue.getDealsFromJson(result);
                handler.onSuccess(list);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches the community questions for the current app from a given offset and parses them as
     * JSON.
     */
    public void getQuestions(int start, final AsyncHandler<CommunityQuestionsResult> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("getQuestions")
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", start);
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                CommunityQuestionsResult communityQuestionsResult = JsonResponseParser.parseQuestionsResult(result);
                handler.onSuccess(communityQuestionsResult);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Posts a new community question for the current user. The server only returns the new id, so
     * the handler gets an object built on this side from the id, the text sent, the current local
     * time and the current user's name.
     */
    public void addQuestion(final String text, final AsyncHandler<CommunityQuestion> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("addQuestion")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("text", text);
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                // Strips the wrapper tags so only the id is left, e.g.
                // "<question><id>42</id></question>" becomes "42". Any other reply shape makes
                // Integer.parseInt throw inside onSuccess.
                String s = result.replace("<question><id>", "");
                s = s.replace("</id></question>", "");
                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());
                CommunityQuestion communityQuestion = new CommunityQuestion();
                communityQuestion.setId(Integer.parseInt(s));
                communityQuestion.setText(text);
                communityQuestion.setDate(DateTimeUtils.formatDateToLocalString(new Date(), "datetime"));
                communityQuestion.setUser(user);
                handler.onSuccess(communityQuestion);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Blocking call that returns the raw reviews reply for a physical store found by name and
     * coordinates. An empty string is returned only when no sync result comes back.
     */
    public String getReviews(String storeName, double storeLtd, double storeLng, int page) throws IOException {
        String responseString;
        RequestParams params = new RequestParams()
                .add("cmd", "getReviews")
                .add("storeName", storeName)
                .add("storeType", "physical")
                .add("latitude", storeLtd)
                .add("longitude", storeLng)
                .add("start", page)
                .add("format", "json");
        SyncCallResult syncCallResult = doSnappiiRequest(params, null);
        if (syncCallResult == null) {
            responseString = "";
        } else {
            responseString = syncCallResult.validResponse;
        }
        return responseString;
    }

    /**
     * Blocking call that posts a rating and text for a physical store and returns the server's raw
     * reply.
     */
    public String addReview(Integer userId, float rating, String text, String storeName, double latitude, double longitude) throws IOException {
        RequestParams params = new RequestParams()
                .add("cmd", "addReview")
                .add("storeType", "physical")
                .add("userId", userId)
                .add("rating", rating)
                .add("text", text)
                .add("storeName", storeName)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("format", "json");
        return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
    }

    /**
     * Fetches the responses to one question and parses them from XML.
     */
    public void getResponses(int questionId, final AsyncHandler<List<CommunityResponse>> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("getResponses")
                .add("questionId", questionId);
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                List<CommunityResponse> responsesFromXml = CommunityResponse.getResponsesFromXml(result);
                handler.onSuccess(responsesFromXml);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Posts a response to a question. As in addQuestion, the handler gets an object built on this
     * side. Here the id is kept as the stripped string and not parsed to a number.
     */
    public void addResponse(int questionId, final String text, final AsyncHandler<CommunityResponse> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("addResponse")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("questionId", questionId)
                .add("text", text);
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                String s = result.replace("<response><id>", "");
                s = s.replace("</id></response>", "");

                CommunityResponse communityResponse = new CommunityResponse();
                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());
                communityResponse.setId(s);
                communityResponse.setText(text);
                communityResponse.setDate(DateTimeUtils.formatDateToLocalString(new Date(), "datetime"));
                communityResponse.setUser(user);
                handler.onSuccess(communityResponse);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Sends the filled-in values of a form. Empty values and values whose control is not a
     * FormInput are left out. The rest are sent as {"data":[value JSON,...]}, together with the
     * report type's ordinal and the current user.
     */
    public String submitForm(FormAction action, SFormValue formValue, FormSubmitTaskRecord.UserChosenReportType userChosenReportType, AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams()
                .command("submitForm")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("formId", formValue.getControlId())
                .add("userReportType", userChosenReportType.ordinal())
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("codeVersion", CODE_VERSION);
        checkAndAddSubscriptionFlag(paramsBuilder);
        try {
            JSONObject data = new JSONObject();
            JSONArray dataArray = new JSONArray();

            // The control is looked up in the config by each value's control id, so values from
            // controls other than inputs are dropped even if they are non-empty.
            for (SValue value : formValue.getValues()) {
                if (value.isEmpty()) {
                    continue;
                }

                String controlId = value.getControlId();
                SnappiiButton control = config.getControlById(controlId);

                if (control instanceof FormInput) {
                    JSONObject obj = value.toJson();
                    dataArray.put(obj);
                }

            }
            data.put("data", dataArray);
            paramsBuilder.add("data", data);
        } catch (Exception e) {
            handler.onError(e);
        }
        return SyncCallResult.getStringResult(doSnappiiRequest(paramsBuilder, handler));
    }

    /**
     * Adds "isSubscriber" only when the app sets up a monthly or a yearly subscription product.
     * The flag is true if either one has been bought.
     */
    private void checkAndAddSubscriptionFlag(RequestParams paramsBuilder) {
        PurchaseConfig purchaseConfig = SnappiiApplication.getConfig().getPurchaseConfig();
        if (purchaseConfig != null && (StringUtils.isNotBlank(purchaseConfig.getMonthlySubscription()) || StringUtils.isNotBlank(purchaseConfig.getYearlySubscription()))) {
            paramsBuilder.add("isSubscriber", PurchaseHelper.isYearSubscriptionPurchased() || PurchaseHelper.isMonthSubscriptionPurchased());
        }
    }

    /**
     * Submits the data of a PDF form. Each image entry with a non-empty path becomes a file part
     * named AttachedFile0, AttachedFile1 and so on, and its value is replaced by that name, so the
     * server can match data to files. Image entries with an empty path are dropped from the data.
     * The elements of dataArray are changed in place.
     */
    public SyncCallResult submitPdfForm(String controlId, String formUrl, JsonArray dataArray, final AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();
        RequestParams paramsBuilder = new RequestParams()
                .command("pdfFormSubmit")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("userReportType", 0)
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("file", formUrl);

        checkAndAddSubscriptionFlag(paramsBuilder);
        if (StringUtils.isNotBlank(controlId)) {
            paramsBuilder.add("formId", controlId);
        }
        String attachedFile = "AttachedFile";
        int attachedFiles = 0;
        JsonArray resultDataArray = new JsonArray();
        for (final JsonElement jsonEl : dataArray) {
            JsonObject jsonObj = jsonEl.getAsJsonObject();
            if (jsonObj.has("type") && jsonObj.get("type").getAsString().equals("image")) {
                String path = jsonEl.getAsJsonObject().get("value").getAsString();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                // A "file:" URI is turned into a plain file system path before the File is made.
                if (path.startsWith("file:")) {
                    path = Uri.parse(path).getPath();
                }
                File file = new File(path);
                // The counter only goes up for attached images. With two images among five
                // entries, the parts are AttachedFile0 and AttachedFile1, whatever their positions
                // in the array.
                paramsBuilder.add(attachedFile + String.valueOf(attachedFiles), file);
                jsonEl.getAsJsonObject().remove("value");
                jsonEl.getAsJsonObject().addProperty("value", attachedFile + String.valueOf(attachedFiles));
                ++attachedFiles;
            }
            resultDataArray.add(jsonEl);
        }

        JsonObject data = new JsonObject();
        data.add("data", resultDataArray);
        paramsBuilder.add("data", data);
        return doSnappiiRequest(paramsBuilder, handler);
    }

    /**
     * Replaces local paths of image, audio and video fields with the URLs the files get after
     * upload. Values starting with "http" are taken as already uploaded and left alone. The map is
     * changed in place through entry.setValue, so the caller's query then holds the URLs.
     */
    private void uploadImages(int dataSourceId, Map<String, String> values) throws IOException {
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(dataSourceId);

        for(Map.Entry<String, String> dsValue : values.entrySet()) {
            String fieldId = dsValue.getKey();
            // The field type comes from the configured data source, so every key in values must be
            // a field id of that data source.
            String fieldType = dataSource.getFieldById(fieldId).getFieldType();
            if ("image".equals(fieldType) || "audio".equals(fieldType) || "video".equals(fieldType)) {
                String path = dsValue.getValue();
                if (StringUtils.isEmpty(path)) {
                    Log.d(TAG, "Uploading image path is empty");
                    continue;
                }
                if (!path.startsWith("http")) {
                    if (path.startsWith("file:")) {
                        path = Uri.parse(path).getPath();
                    }

                    ContentType contentType = ContentType.UNKNOWN;

                    if ("image".equals(fieldType)) {
                        contentType = ContentType.IMAGE;
                    } else if ("audio".equals(fieldType)) {
                        contentType = ContentType.AUDIO;
                    } else if ("video".equals(fieldType)) {
                        contentType = ContentType.VIDEO;
                    }

                    // All of these uploads use the "offline" control id to build the storage path.
                    String newPath = uploadFile(path, "offline", contentType, null);
                    dsValue.setValue(newPath);
                }
            }
        }
    }

    /**
     * Sends one add, update or remove query synchronously. Add and update first upload their local
     * media, so the values sent to the server are URLs. Remove runs without a handler, so it
     * blocks too. Any other query type throws IllegalArgumentException.
     */
    public DataSourceOperationResult performQuery(final DataQueryBase query) throws IOException {
        DataSourceOperationResult result;
        if (query instanceof AddDataQuery) {
            uploadImages(query.getDataSourceId(), ((AddDataQuery) query).getValues());
            result = dataSourceAdd((AddDataQuery)query);
        } else if (query instanceof RemoveDataQuery) {
            result = dataSourceRemove((RemoveDataQuery)query, null);
        } else if (query instanceof UpdateDataQuery) {
            uploadImages(query.getDataSourceId(), ((UpdateDataQuery) query).getNewValues());
            result = dataSourceUpdate((UpdateDataQuery)query);
        } else {
            throw new IllegalArgumentException("Invalid type of query");
        }

        return result;
    }


    /**
     * Blocking update. The new values are sent as a JSON set clause. Success means the server
     * named at least one affected primary key, so an update that matched no rows counts as failed.
     * Parse errors are logged and also reported as failure.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        final Config config = SnappiiApplication.getConfig();
        JSONObject setClause = new JSONObject(query.getNewValues());
        try {
            RequestParams params = new RequestParams()
                    .command("listOperation")
                    .add("operation", "update")
                    .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                    .add("appDbId", config.getAppDbId())
                    .add("setClause", setClause.toString())
                    .add("datasourceId", query.getDataSourceId())
                    .add("deviceId", Utils.getDeviceId())
                    .add("info", getUserInfo())
                    .add("format", "json");

            // The where clause is sent only when the query has where items. Without them, no
            // whereClause key is sent at all.
            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(params, query);
            }
            addOwnerId(params);
            String response = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
            List<String> ids = JsonResponseParser.parseAffectedPrimaryKeys(response);
            result.setSuccess(!ids.isEmpty());
            result.setAffectedPrimaryKeys(ids);

        } catch (JsonParseException | JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            result.setSuccess(false);
        }

        return result;
    }

    /**
     * Blocking call that runs a named custom operation on a data source. Field values go in
     * "setClause" and input control values in "inputClause". A reply that cannot be parsed gives a
     * result with success false and no exception.
     */
    public DataSourceCustomCommandResult executeCustomListOperation(String operationName, int dataSourceId, HashMap<String,
            String> fieldMap, Map<String, String> inputControlsMap) throws IOException
    {
        final Config config = SnappiiApplication.getConfig();
        final int appDbId = config.getAppDbId();
        final int userId = SnappiiApplication.getInstance().getUserInfo().getId();
        final String deviceId = Utils.getDeviceId();

        JSONObject setClause = new JSONObject(fieldMap);
        JSONObject inputClause = new JSONObject(inputControlsMap);

        RequestParams params = new RequestParams()
            .add("cmd", "listCustomOperation")
            .add("operation", operationName)
            .add("userId", userId)
            .add("appDbId", appDbId)
            .add("datasourceId", dataSourceId)
            .add("setClause", setClause.toString())
            .add("inputClause", inputClause.toString())
            .add("deviceId", deviceId)
            .add("info", getUserInfo())
            .add("format", "json");

        String resultString = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        DataSourceCustomCommandResult commandResult;

        try {
            commandResult = JsonResponseParser.parseCustomDatasourceCommandResult(resultString);
        } catch (JSONException jsonEx) {
            Log.e(TAG, jsonEx.getMessage(), jsonEx);
            commandResult = new DataSourceCustomCommandResult();
            commandResult.setSuccess(false);
        }

        return commandResult;
    }

    /**
     * Blocking insert of one record. Each value is put into the set clause one at a time, so a
     * value that fails to go in is logged and skipped while the others are still sent. A reply
     * that cannot be parsed gives an unsuccessful result.
     */
    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
        final Config config = SnappiiApplication.getConfig();
        String deviceId = Utils.getDeviceId();

        RequestParams params = new RequestParams()
                .command("listOperation")
                .add("operation", "add")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appDbId", config.getAppDbId())
                .add("datasourceId", query.getDataSourceId())
                .add("deviceId", deviceId)
                .add("info", getUserInfo())
                .add("format", "json");
        addOwnerId(params);
        JSONObject setCause = new JSONObject();

        Map<String, String> newValues = query.getValues();
        for (Map.Entry<String, String> entry : newValues.entrySet()) {
            try {
                setCause.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        params.add("setClause", setCause.toString());

        Log.d(TAG, params.toString());
        String result = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        Log.d(TAG, result);

        DataSourceAddResult dataSourceAddResult;
        try {
            dataSourceAddResult = JsonResponseParser.parseDsAddResult(result);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            dataSourceAddResult = new DataSourceAddResult();
            dataSourceAddResult.setSuccess(false);
        }
        return dataSourceAddResult;
    }


    /**
     * Deletes the records matched by the query's where clause. With a handler it returns null, and
     * the parsed result or the parse error goes to the handler. Without one it blocks, and success
     * means at least one affected primary key came back.
     */
    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query, final AsyncHandler<DataSourceRemoveResult> handler)
            throws IOException, IllegalArgumentException
    {
        DataSourceRemoveResult r;
        String s;
        final String deviceId = Utils.getDeviceId();
        final Config config = SnappiiApplication.getConfig();
        Log.d(TAG, "dataSourceRemove");
        final SnappiiApplication globalVar = SnappiiApplication.getInstance();
        final RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "delete");
        params.add("userId", globalVar.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", deviceId);
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        addOwnerId(params);
        try {
            addWhereParam(params, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }
        if (handler != null) {
            BaseAsyncHandler<String> baseAsyncHandler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourceRemoveResult r = JsonResponseParser.parseDsRemoveResult(result);
                        handler.onSuccess(r);
                    } catch (JsonParseException e) {
                        // Sends the parse error through this wrapper's own onError, which forwards
                        // it to the caller's handler.
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            };
            doSnappiiRequest(params, baseAsyncHandler);
            r = null;
        } else {
            SyncCallResult syncCallResult = doSnappiiRequest(params, null);
            s = (String) SyncCallResult.getStringResult(syncCallResult);
            r = new DataSourceRemoveResult();
            try {
                List<String> ids = JsonResponseParser.parseAffectedPrimaryKeys(s);
                r.setSuccess(!ids.isEmpty());
                r.setAffectedPrimaryKeys(ids);
            } catch (JsonParseException e) {
                Log.e(TAG, "on dataSource remove", e);
                r.setSuccess(false);
            }
        }
        return r;
    }

    /**
     * Uploads a file for bulk insert into a data source, along with a mapping that says which file
     * columns fill which fields. The request is sent only when a handler is given. Errors building
     * the mapping or starting the request are printed and not reported.
     */
    public void uploadDataToDatasource(SDataUploadValue dataUploadValue, int dataSourceId, final AsyncHandler<String> handler) {
        final String deviceId = Utils.getDeviceId();
        final Config config = SnappiiApplication.getConfig();
        Log.d(TAG, "uploadDataToDatasource");
        final SnappiiApplication globalVar = SnappiiApplication.getInstance();
        final RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "multipleadd");
        params.add("datasourceId",dataSourceId);
        params.add("appDbId", config.getAppDbId());
        params.add("addType",dataUploadValue.getAddType());
        params.add("userId", globalVar.getUserInfo().getId());
        params.add("deviceId", deviceId);
        params.add("info", getUserInfo());
        File file = new File(dataUploadValue.getLoadedPath());
        params.add("file", file);
        try {
            addDataMappingParam(params, dataUploadValue.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (handler != null) {
            try {
                doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        handler.onError(e);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Copies the mapping into a JSON object sent as "uploadTemplate". Since the source is a map,
     * each key appears once.
     */
    private void addDataMappingParam(RequestParams params, HashMap<String, String> dataMapping) throws JSONException {
        JSONObject dataMappingObject = new JSONObject();
        for (Map.Entry<String, String> dataMappingItem : dataMapping.entrySet()) {
            dataMappingObject.put(dataMappingItem.getKey(), dataMappingItem.getValue());
        }
        params.add("uploadTemplate", dataMappingObject);
    }

    /**
     * Sends {"where":[...]} as "whereClause" only when the query yields at least one where entry.
     * An empty list sends nothing, which leaves the operation without any filter.
     */
    private void addWhereParam(RequestParams params, DataQueryWithWhere query)
            throws JSONException
    {
        JSONObject whereClause = new JSONObject();
        JSONArray whereClausesArray = query.formatWhereClauses();
        if (whereClausesArray.length() > 0) {
            whereClause.put("where", whereClausesArray);
            params.add("whereClause", whereClause);
        }
    }

    /**
     * Posts a batch of recorded user actions. The user id comes from stored preferences and is -1
     * when none is stored. HTTP errors are only logged, while other errors go to the default
     * handler.
     */
    public void postActions(String actions) throws IOException {
        int userGuid = PreferencesDelegate.getUserSettings().getInt("userid", -1);

        String appId = SnappiiApplication.getConfig().getAppId();
        RequestParams params = new RequestParams().command("postActions")
                .add("actions", actions)
                .add("appId", appId)
                .add("deviceId", Utils.getDeviceId())
                .add("userId", userGuid);
        if (SnappiiApplication.getInstance().isPreview()) {
            params.add("testedAppId", "00000000-0000-0000-0000-000000000000");
        }
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof SHttpException) {
                    Log.e(TAG, "postActions:" + e.getMessage());
                } else {
                    super.onError(e);
                }
            }
        });
    }

    /**
     * Asks the server to build a PDF from data items, either emailing it or, when sendEmail is
     * false, returning a link. User tags in the address and the message are replaced with the
     * current user's values. Optional parts (template, file name, bindings, subject, message) are
     * sent only when set.
     */
    public void sendDataItemsPDF(List<DatasourceItem> dataItemList,
                                 AdvancedControl advancedControl, String reportFileName, final boolean sendEmail,
                                 final AsyncHandler<String> handler) throws IOException, JSONException {

        String email = UserLoginInfo.replaceUserTags(advancedControl.getEmailAddress(), SnappiiApplication.getInstance().getUserInfo());
        // An email format of 0 falls back to the sharing-from-app format when that one is present.
        // For example, a format of 0 with a sharing value of 2 sends 2, while a format of 1 sends
        // 1 whatever the sharing value is.
        int emailFormatValue = advancedControl.getEmailFormat() == 0 && advancedControl.getEmailFormatForSharingFromApp().isPresent() ? advancedControl.getEmailFormatForSharingFromApp().get() : advancedControl.getEmailFormat();
        RequestParams params = new RequestParams()
                .command("sendDataItemsPDF")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("datasourceId", advancedControl.getDataSourceId())
                .add("email", email)
                .add("emailFormat", emailFormatValue)
                .add("sendEmail", sendEmail)
                .add("includeUserInfo", advancedControl.getIncludeUserInfoToShare())
                .add("format", "json");
        if (advancedControl.hasPdfReportTemplate()) {
            params.add("pdfReportTemplateId", advancedControl.getPdfReportTemplateId());
        }
        // The report file name is sent only for emailed reports. Link requests never carry it.
        if (StringUtils.isNotEmpty(reportFileName) && sendEmail) {
            params.add("reportFileName", reportFileName);
        }
        if (StringUtils.isNotBlank(advancedControl.getSharingBinding())) {
            // The binding text must be valid JSON, or JsonParser throws before any request is
            // sent. It is sent wrapped as {"sharingBindings": ...}.
            JsonElement sharingBindings = new JsonParser().parse(advancedControl.getSharingBinding());
            JsonObject bindingData = new JsonObject();
            bindingData.add("sharingBindings", sharingBindings);
            params.add("bindingData", bindingData);
        }
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            params.add("userId", userInfo.getId());
        }
        if (StringUtils.isNotBlank(advancedControl.getSubject())) {
            params.add("subject", advancedControl.getSubject());
        }

        if (StringUtils.isNotBlank(advancedControl.getMessage())) {
            params.add("message", UserLoginInfo.replaceUserTags(advancedControl.getMessage(), userInfo));
        }

        String data = getDataItems(dataItemList, advancedControl.getDataSourceId());
        params.add("data", data);

        AsyncHandler<String> responseHandler =
                new BaseAsyncHandler<String>(handler) {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // When no email is sent the server returns a link, so the link is
                            // pulled out of the reply before it reaches the handler. Emailed
                            // reports pass the raw reply through.
                            if (!sendEmail) {
                                String url = JsonResponseParser.parseLinkResponse(result);
                                super.onSuccess(url);
                            } else {
                                super.onSuccess(result);
                            }
                        } catch (Exception e) {
                            onError(e);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                    }
                };
        doSnappiiRequest(params, new BaseAsyncHandler(responseHandler));
    }

    /**
     * Builds {"dataItems":[{"fields":[{name,type,value},...]},...]}. Fields are listed in the data
     * source's field order, and only the fields an item actually holds are included. Location
     * values become "lat,lng". Calendar values use their format as the type and are formatted with
     * it, or "" when unset. Image values send their path, or "". Every other value is sent as type
     * "text" using toString.
     */
    private String getDataItems(List<DatasourceItem> dataItemList, int dataSourceId) throws JSONException {
        List<DataField> dataFields = SnappiiApplication.getConfig().getDataSourceById(dataSourceId).getFields();
        JSONObject fieldJson;

        JSONObject dataJson = new JSONObject();
        JSONArray dataItems = new JSONArray();
        for (DatasourceItem aDataItemList : dataItemList) {
            Map<String, SValue> valueMap = aDataItemList.getValues();
            JSONObject fields = new JSONObject();
            JSONArray fieldsArray = new JSONArray();
            for (DataField dataField : dataFields) {
                String fieldId = dataField.getId();

                if (valueMap.containsKey(fieldId)) {
                    SValue value = valueMap.get(fieldId);
                    String fieldType = "text";
                    fieldJson = new JSONObject();

                    if (value instanceof SLocationValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", "location");
                        fieldJson.put("value", ((SLocationValue) value).getLatitude() + ","
                                + ((SLocationValue) value).getLongitude());
                    } else if (value instanceof SCalendarValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", ((SCalendarValue) value).getFormat());
                        if (((SCalendarValue) value).getCalendar() != null) {
                            Date date = ((SCalendarValue) value).getCalendar().getTime();
                            fieldJson.put("value", DateTimeUtils.formatDateToLocalString(
                                    date, ((SCalendarValue) value).getFormat()));
                        } else {
                            fieldJson.put("value", "");
                        }
                    } else if (value instanceof SImageValue) {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", "image");
                        String path = ((SImageValue) value).getPath();
                        if (path == null) {
                            path = "";
                        }
                        fieldJson.put("value", path);
                    } else {
                        fieldJson.put("name", fieldId);
                        fieldJson.put("type", fieldType);
                        fieldJson.put("value", value.toString());
                    }
                    fieldsArray.put(fieldJson);
                }
            }
            fields.put("fields", fieldsArray);
            dataItems.put(fields);
        }
        dataJson.put("dataItems", dataItems);
        return dataJson.toString();
    }

    /**
     * Uploads a local file to the app's storage bucket and returns its public URL string. The key
     * is the config's upload path for the control and content type, plus a new guid, plus "." and
     * the file extension when there is one. For example, an extension of "jpg" gives
     * "<path><guid>.jpg", and no extension gives just "<path><guid>".
     */
    public String uploadFile(String localPath, final String controlId, ContentType type, UploadProgressListener listener) throws IOException {
        final Config config = SnappiiApplication.getConfig();
        File localFile = new File(localPath);
        final String fileKey = config.getUploadPath(controlId, type) + Utils.guid();
        String extension = IOUtils.getFileExtension(localFile);
        String realKey = fileKey + (StringUtils.isNotBlank(extension) ? "." + extension : "");
        URL url = AwsWrapper.getInstance(context).uploadFile(config.getBucketName(), realKey, localFile, listener);
        Log.d(TAG, "amazon image url: " + url.toString());
        return url.toString();
    }

    public void getLocalizableStrings(Integer appDbId, final AsyncHandler<Map<String, String>> handler) throws IOException {
        RequestParams params = new RequestParams()
                .command("getLocalizableStrings")
                .add("appDbId", appDbId);

        // This handler is a plain AsyncHandler, so nothing thrown in onSuccess is sent to onError
        // here.
        doSnappiiRequest(params, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String response) {
                Map<String, String> map = new HashMap<String, String>();
                // The reply is taken as JSON wrapped in <strings> tags, and 9 and 10 characters
                // are cut from its two ends. For example, "<strings>{\"ok\":\"OK\"}</strings>"
                // gives {"ok":"OK"}. The tags are not checked, and a reply shorter than 19
                // characters makes substring throw.
                final int prefixLength = "<strings>".length();
                final int suffixLength = "</strings>".length();
                final int responseLength = response.length();
                String jsonString = response.substring(prefixLength, responseLength - suffixLength);
                if (StringUtils.isNotBlank(jsonString)) {
                    JsonObject object = (JsonObject) new JsonParser().parse(jsonString);
                    for(Map.Entry<String, JsonElement> entry : object.entrySet()){
                        // Each value is read with getAsString, so every value must be a JSON
                        // primitive. The result is a flat string-to-string map.
                        map.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
                handler.onSuccess(map);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    /**
     * Fetches the first 25 QR codes for an app and device, and reads the XML reply on this side.
     * Each qrCode element becomes a QRCode holding the text of its "tag" and "content" children.
     * Errors in the request or in parsing go to the handler.
     */
    public void getQRCodes(Integer appDbId, String deviceId, final AsyncHandler<List<QRCode>> handler) {
        final Config config = SnappiiApplication.getConfig();
        String appState = config.getAppState();
        RequestParams params = new RequestParams()
                .command("getQRCodes")
                .add("appState", appState)
                .add("appDbId", appDbId)
                .add("deviceId", deviceId)
                .add("start", 0)
                .add("pageSize", 25);
        try {
            doSnappiiRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {

                    try {
                        Document doc;
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // Reject DOCTYPE declarations where the parser supports it
                        try {
                            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException e) {
                            Log.w(TAG, "disallow-doctype-decl is not supported", e);
                        }
                        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                        // getBytes uses the platform default charset, which is UTF-8 on Android.
                        doc = documentBuilder.parse(new ByteArrayInputStream(result.getBytes()));
                        NodeList qrCodes = doc.getElementsByTagName("qrCode");
                        final int l = qrCodes.getLength();
                        List<QRCode> codes = new ArrayList<QRCode>();
                        for (int i = 0; i < l; i++) {
                            QRCode code = new QRCode();
                            NodeList nodes = qrCodes.item(i).getChildNodes();
                            final int k = nodes.getLength();
                            for (int j = 0; j < k; j++) {
                                Node item = nodes.item(j);
                                String nodeName = item.getNodeName();
                                if ("tag".equals(nodeName)) {
                                    // Only the first child node's value is read, so a tag or
                                    // content element with no text child throws, and the whole
                                    // reply then ends in onError.
                                    code.setTag(item.getFirstChild().getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    code.setContent(item.getFirstChild().getNodeValue());
                                }
                            }
                            codes.add(code);
                        }
                        handler.onSuccess(codes);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Asks the server for the coupon of a QR code, sending a null id as "". The raw reply goes to
     * the handler, and a failure to start the request goes to the handler too.
     */
    public void getCoupon(String qrCodeId, String redeem, final AsyncHandler<String> handler) {
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams()
                .command("getCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", currentUserInfo.getId());
        try {
            doSnappiiRequest(params, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same request shape as getCoupon, under the "scanCoupon" command. With no handler it blocks
     * and returns the raw reply. With a handler it returns null.
     */
    public String scanCoupon(String qrCodeId, String redeem, final AsyncHandler<String> handler) throws IOException {
        String s = null;
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams()
                .command("scanCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", currentUserInfo.getId());
        if (handler == null) {
            s = (String) SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        } else {
            try {
                doSnappiiRequest(params, handler);
            } catch (Exception e) {
                handler.onError(e);
            }
        }
        return s;
    }

    /**
     * Central request path. It adds the platform and the app state, builds the full query URL and,
     * when encryption is on, replaces the whole query with one encrypted "request" param. The
     * request is sent as a POST. Replies are URL-decoded and decrypted before any check or handler
     * runs, and a token-expired error code becomes AuthenticationTokenExpiredException in both the
     * async and the sync paths.
     */
    private SyncCallResult doSnappiiRequest(RequestParams params, final AsyncHandler<String> handler,
                                            final boolean isEncrypted, final boolean isCompressed) throws IOException
    {
        params.add("platform", 2);
        final Config config = SnappiiApplication.getConfig();
        // appState is sent only when a config is loaded and its state string is non-empty.
        if (config != null) {
            String appState = config.getAppState();
            if (appState.length() > 0) {
                params.add("appState", appState);
            }
        }

        if (isCompressed) {
            params.add("useCompression", "true");
        }

        Log.i(TAG, "doSNappiiRequest " + params.getParams().keySet());

        String processorUrl = SnappiiApplication.getInstance().getProcessorUrl();
        String url = processorUrl + "/RequestProcessor.ashx";

        Uri.Builder requestUriBuilder = Uri.parse(url).buildUpon();
        // The query is built from every param, so the encrypted "request" value below covers all
        // plain params. File and stream values go into it only in whatever form addToUri gives
        // them.
        params.addToUri(requestUriBuilder);
        Uri requestUri = requestUriBuilder.build();

        if (isEncrypted) {
            // The whole query is sent encrypted; only file and stream parts are passed as they are
            RequestParams encryptedParams = new RequestParams();
            encryptedParams.add("request", Encryptor.Encrypt(requestUri.getEncodedQuery()));

            // File and stream params cannot go into the encrypted query, so they are copied into
            // the new param set unchanged and sent as separate parts.
            for (Map.Entry<String, Object> pair : params.getParams().entrySet()) {
                String key = pair.getKey();
                Object value = pair.getValue();
                if (value instanceof File || value instanceof InputStream) {
                    encryptedParams.add(key, value);
                }
            }
            params = encryptedParams;

            // The URL keeps its path but loses its query, so the plain param values appear only
            // inside the encrypted "request".
            Uri.Builder encryptedBuilder = requestUri.buildUpon();
            encryptedBuilder.clearQuery();
            requestUri = encryptedBuilder.build();
        }

        if (handler != null) {
            AsyncHandler<String> requestHandler = new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        // Decoding happens before the token check, because the error code can only
                        // be read from the decrypted text.
                        String decodedResponse = encodeAndEncryptSnappiiResponse(result, isEncrypted, isCompressed);
                        if (JsonResponseParser.parseUploadDataError(decodedResponse) == UploadDataErrorCode.TOKEN_EXPIRED) {
                            onError(new AuthenticationTokenExpiredException());
                        } else {
                            Log.i(TAG, "doSnappiiRequest async result  " + decodedResponse);
                            super.onSuccess(decodedResponse);
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage(), ex);
                        onError(ex);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "doSnappiiRequest async error  " + e.getMessage(), e);
                    super.onError(e);
                }
            };

            PostRequest postRequest = new PostRequest(this.httpClient, requestUri.toString(), params, requestHandler);
            postRequest.execute();

            // Async calls always return null, so callers must read results only from their
            // handlers.
            return null;
        } else {
            SyncCallResult result;
            try {
                // Runs on the AsyncTask thread pool and blocks the calling thread on get() until
                // the task ends. Interruption and task failures come out as IOException, with the
                // task's own cause kept when there is one.
                result = new PostRequest(this.httpClient, requestUri.toString(), params, null)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            } catch (InterruptedException e) {
                throw new IOException(e);
            } catch (ExecutionException e) {
                throw new IOException(e.getCause() != null ? e.getCause() : e);
            }

            String s = SyncCallResult.getStringResult(result);
            String s1 = encodeAndEncryptSnappiiResponse(s, isEncrypted, isCompressed);
            Object logValue = s1;
            if (JsonResponseParser.parseUploadDataError(s1) == UploadDataErrorCode.TOKEN_EXPIRED) {
                throw new AuthenticationTokenExpiredException();
            }

            // The decoded text is stored in whichever slot matches the outcome, so error replies
            // are readable through errorMessage.
            if (result.hasError()) {
                result.errorMessage = s1;
            } else {
                result.validResponse = s1;
            }

            Log.i(TAG, "doSnappiiRequest sync result  \"" + (StringUtils.isNotBlank(s1) ? logValue : result) + "\"");
            return result;

        }
    }

    /**
     * Blocking call that starts OAuth for a data source and returns the authentication URL parsed
     * from the reply.
     */
    public String startOAuth(int dataSourceId) throws IOException {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "startOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId())
                .add("format", "json");
        String response = SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        return JsonResponseParser.parseAuthenticationUrl(response);
    }

    /**
     * Asks the server whether OAuth for a data source has finished. The parsed reply goes to the
     * handler, and a failure to start the request goes to the handler as well.
     */
    public void verifyOAuth(int dataSourceId, final AsyncHandler<String> handler) {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "verifyOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId())
                .add("format", "json");

        try {
            doSnappiiRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    String s = JsonResponseParser.parseVerifyOAuth(result);
                    handler.onSuccess(s);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            handler.onError(e);
        }
    }

    /**
     * Blocking call that ends the OAuth session for a data source. No "format" key is sent, and
     * the raw reply is returned.
     */
    public String logoutOAuth(int dataSourceId) throws IOException {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "logoutOAuth")
                .add("deviceId", Utils.getDeviceId())
                .add("dataSourceId", dataSourceId)
                .add("userId", currentUserInfo.getId());
        return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
    }

    /**
     * Blocking call that returns the server's raw reply holding a storage access token for the
     * current user and device.
     */
    public String getAmazonCognitoToken() throws IOException {
        UserLoginInfo currentUserInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        params.add("cmd", "getAmazonToken")
                .add("deviceId", Utils.getDeviceId())
                .add("userId", currentUserInfo.getId())
                .add("format", "json");
        return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
    }

    /**
     * Undoes the transforms on a server reply: first URL decoding as UTF-8, then, when encrypted,
     * decryption, followed by decompression when compressed. If decryptToString gives null, the
     * URL-decoded text is kept. Errors are logged and the text from the last step that worked is
     * returned. A null input returns null.
     */
    public static String encodeAndEncryptSnappiiResponse(String result, boolean isEncrypted, boolean isCompressed) {
        String r = result;
        if (r != null) {
            try {
                r = URLDecoder.decode(r, Charsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage(), e);
            }
            if (isEncrypted) {
                try {
                    if (isCompressed) {
                        r = Decompressor.decompress(Encryptor.decrypt(r));
                    } else {
                        r = ObjectUtils.defaultIfNull(Encryptor.decryptToString(r), r);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return r;
    }

    /**
     * Posts to any URL. With no handler it blocks on the thread pool and returns the reply body.
     * With a handler it starts the task and returns null. No encryption or decoding is applied.
     */
    public String doPostRequest(String url, RequestParams params, AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        PostRequest postRequest = new PostRequest(this.httpClient, url, params, handler);
        String result = null;
        if (handler == null) {
            SyncCallResult syncCallResult = postRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            result = SyncCallResult.getStringResult(syncCallResult);
        } else {
            postRequest.execute();
        }
        return result;
    }

    /**
     * GET counterpart of doPostRequest. With no handler it blocks and returns the body; otherwise
     * it returns null and the body goes to the handler.
     */
    public String doGetRequest(String url, RequestParams params, AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        GetRequest getRequest = new GetRequest(this.httpClient, url, params, handler);
        String result = null;
        if (handler == null) {
            result = getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
        }
        return result;
    }

    public void destroy() {

    }

    /**
     * Sends several data queries in one request. Each query is sent as its own JSON command under
     * the caller's id, and the map is passed to the parser so replies can be matched to those ids.
     * Sync calls return the parsed result, and parse failures become IOException. Async calls
     * return null.
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(Map<String, DataQueryBase> queryIdMap, final BaseAsyncHandler<DataSourcePackedRequestResult> handler) throws IOException {
        DataSourcePackedRequestResult packedResult = null;
        final SnappiiApplication snappiiApp = SnappiiApplication.getInstance();
        final Config config = SnappiiApplication.getConfig();

        RequestParams params = new RequestParams();
        params.add("cmd", "packageRequest")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("userId", snappiiApp.getUserInfo().getId())
                .add("format", "json");

        addOwnerId(params);

        try {
            addQueriesToPackedParam(params, queryIdMap);
        } catch (JSONException e1) {
            // The JSON error is not kept as the cause of the IllegalArgumentException.
            throw new IllegalArgumentException("Cannot add query");
        }

        if (handler != null) {
            BaseAsyncHandler<String> baseAsyncHandler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourcePackedRequestResult packedRequestResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, result);
                        handler.onSuccess(packedRequestResult);
                    } catch (Exception e1) {
                        handler.onError(e1);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, e.getMessage()!= null ? e.getMessage() : e.toString());
                    handler.onError(e);
                }
            };
            doSnappiiRequest(params, baseAsyncHandler);
        } else {
            SyncCallResult syncCallResult = doSnappiiRequest(params, null);
            String packedResponse = SyncCallResult.getStringResult(syncCallResult);

            try {
                packedResult = JsonResponseParser.parsePackedRequestResult(queryIdMap, packedResponse);
            } catch (Exception e1) {
                throw new IOException(e1);
            }
        }

        return packedResult;
    }

    /**
     * Builds {"commands":[...]} from each query's own JSON, adding "id" set to the map key and
     * "cmd" set to "listOperation". Commands follow the map's iteration order.
     */
    private void addQueriesToPackedParam(RequestParams params, Map<String, DataQueryBase> queryIdMap) throws JSONException {
        JSONObject commandsJsonObject = new JSONObject();
        JSONArray commandsJsonArray = new JSONArray();
        for(String commandId : queryIdMap.keySet()) {
            DataQueryBase query = queryIdMap.get(commandId);
            JSONObject queryObject = query.toJson();
            queryObject.put("id", commandId);
            queryObject.put("cmd", "listOperation");
            commandsJsonArray.put(queryObject);
        }

        commandsJsonObject.put("commands", commandsJsonArray);
        params.add("commands", commandsJsonObject);
    }

    /**
     * Fetches a shareable link for a report and passes the parsed link to the handler. If the
     * request cannot be started, the IOException is only logged and the handler is not told.
     */
    public void getReportLink(String reportId, final AsyncHandler<String> asyncHandler) throws Exception {

        RequestParams params = new RequestParams();
        params.command("getReportLink")
                .add("reportId", reportId)
                .add("format", "json");

        try {
            doSnappiiRequest(params, new BaseAsyncHandler<String>(asyncHandler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        String link = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(link);
                    } catch (Exception e1) {
                        super.onError(e1);
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Sends string params to an outside URL with doGetRequest or doPostRequest, so it blocks only
     * when the handler is null. The method must be exactly "GET" or "POST", with case mattering.
     * Any other value sends nothing and returns "".
     */
    public String executeExternalServerRequest(String url, Map<String, String> params, String method, final AsyncHandler<String> handler) throws ExecutionException, InterruptedException {
        String result = "";
        RequestParams requestParams = new RequestParams();
        for (Map.Entry<String, String> paramEntry: params.entrySet()) {
            requestParams.add(paramEntry.getKey(), paramEntry.getValue());
        }
        if (method.equals("GET")) {
            result = doGetRequest(url, requestParams, handler);
        } else if (method.equals("POST")) {
            result = doPostRequest(url, requestParams, handler);
        }

        return result;
    }
}

// Stand-in replacement of the app's backend server (POST /RequestProcessor.ashx, the links it hands out, /echo, /rss and the map service's places search), for local runs and tests.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solrafen.snappii.utils.Encryptor;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;

import stubserver.StubData.Fault;
import stubserver.StubData.Upload;

import static stubserver.StubData.find;
import static stubserver.StubData.obj;
import static stubserver.StubData.str;
import static stubserver.StubData.xml;

public class StubServer {
	private static final String DATE = "MM/dd/yyyy hh:mm:ss a";
	private static final String STAMP = "yyyy-MM-dd'T'HH:mm:ss'Z'";
	private static final String SUCCESS = "{\"result\":{\"value\":\"Success\"}}";
	private static final int PAGE = 20;

	private final HttpServer http;
	private final StubData data;
	private final String baseUrl;
	private final Map<String, String> oauthSessions = new HashMap<String, String>();
	private final Map<String, String> oauthTokens = new HashMap<String, String>();
	private final Map<String, String> activations = new HashMap<String, String>();
	private final Map<String, JsonObject> amazonTokens = new HashMap<String, JsonObject>();

	public StubServer(int port) throws IOException {
		this(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	public StubServer(int port, File dataDir) throws IOException {
		http = bind(port);
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		data = new StubData(dataDir, baseUrl);
		http.createContext("/RequestProcessor.ashx", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				processor(ex);
			}
		});
		http.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				page(ex);
			}
		});
		AwsStub aws = new AwsStub(amazonTokens);
		for (String path : new String[] {"/s3/", "/sts", "/dynamodb"}) {
			http.createContext(path, aws);
		}
		http.setExecutor(Executors.newCachedThreadPool());
	}

	// The port is shared by every run on this machine: wait while another run holds it.
	private static HttpServer bind(int port) throws IOException {
		for (int tries = 0; ; tries++) {
			try {
				return HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			} catch (java.net.BindException e) {
				if (tries == 1500) {
					throw e;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	public StubServer start() {
		http.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		File[] made = data.filesDir.listFiles();
		for (File f : made == null ? new File[0] : made) {
			f.delete();
		}
		data.filesDir.delete();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public StubData getData() {
		return data;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		StubServer server = args.length > 1 ? new StubServer(port, new File(args[1])) : new StubServer(port);
		server.start();
		System.out.println("Stand-in backend listening on " + server.getBaseUrl());
	}

	// ---- transport ----

	private void processor(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		Map<String, Upload> files = new HashMap<String, Upload>();
		byte[] body = StubData.readAll(ex.getRequestBody());
		if (ex.getRequestURI().getRawQuery() != null) {
			parseQuery(ex.getRequestURI().getRawQuery(), form);
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), form, files);
		} else if (body.length > 0) {
			parseQuery(new String(body, "UTF-8"), form);
		}
		int status = 200;
		String out;
		try {
			Map<String, String> p = new HashMap<String, String>();
			parseQuery(decrypt(form.get("request")), p);
			String answer;
			synchronized (data) {
				answer = command(p, files);
			}
			out = URLEncoder.encode(Encryptor.Encrypt(answer), "UTF-8");
		} catch (Fault f) {
			status = 500;
			out = f.toXml();
		} catch (Exception e) {
			status = 500;
			out = new Fault(1, e.getClass().getSimpleName() + " " + e.getMessage()).toXml();
		}
		send(ex, status, "text/plain; charset=utf-8", out.getBytes("UTF-8"));
	}

	private static String decrypt(String request) throws Fault {
		try {
			return Objects.requireNonNull(Encryptor.decryptToString(request));
		} catch (Throwable t) {
			throw new Fault(1, "Invalid request");
		}
	}

	private static void parseQuery(String query, Map<String, String> into) throws UnsupportedEncodingException {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	/** A part with a filename is a file. */
	private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, Upload> files) throws IOException {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0 || start >= body.length) {
				break;
			}
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			String headers = new String(body, start, headersEnd - start, "UTF-8");
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				files.put(name, new Upload(fileName, content));
			} else {
				form.put(name, new String(content, "UTF-8"));
			}
			at = next;
		}
	}

	private static String attribute(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		return i < 0 ? null : headers.substring(i + key.length() + 4, headers.indexOf('"', i + key.length() + 4));
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, head ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		if (!head) {
			out.write(bytes);
		}
		out.close();
	}

	/** Report and upload files, the serverRequest echo, the RSS feed, the OAuth pages, e-mail confirmation links and the sent-mail list. */
	private void page(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = new HashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null) {
			parseQuery(ex.getRequestURI().getRawQuery(), q);
		}
		String session = q.containsKey("session") ? URLEncoder.encode(q.get("session"), "UTF-8") : "";
		String html = null;
		synchronized (data) {
			File f = path.startsWith("/files/") ? data.file(path.substring(7)) : null;
			if (f != null) {
				send(ex, 200, mime(f.getName()), Files.readAllBytes(f.toPath()));
				return;
			} else if (path.equals("/echo") || path.equals("/echo/page")) {
				echo(ex, path, q);
				return;
			} else if (path.startsWith("/maps/api/place/")) {
				send(ex, 200, "application/json; charset=utf-8", places(path, q).toString().getBytes("UTF-8"));
				return;
			} else if (path.equals("/rss")) {
				send(ex, 200, "application/rss+xml; charset=utf-8", Files.readAllBytes(new File(data.dataDir, "rss.xml").toPath()));
				return;
			} else if (path.equals("/outbox")) {
				send(ex, 200, "application/json; charset=utf-8", data.outbox.toString().getBytes("UTF-8"));
				return;
			} else if (path.equals("/oauth/authorize") && oauthSessions.containsKey(q.get("session"))) {
				html = "<h3>Allow the app to use your account?</h3><p><a href=\"/oauth/success?session=" + session + "\">Allow</a></p>"
						+ "<p><a href=\"/oauth/failure?session=" + session + "\">Deny</a></p>";
			} else if (path.equals("/oauth/success") && oauthSessions.containsKey(q.get("session"))) {
				oauthTokens.put(oauthSessions.remove(q.get("session")), UUID.randomUUID().toString());
				html = "<h3>Signed in</h3>";
			} else if (path.equals("/oauth/failure")) {
				oauthSessions.remove(q.get("session"));
				html = "<h3>Access denied</h3>";
			} else if (path.equals("/activate") && activations.containsKey(q.get("token"))) {
				find(data.users, "id", activations.remove(q.get("token"))).addProperty("activated", true);
				html = "<h3>Your account is activated</h3>";
			}
		}
		if (html == null) {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
		} else {
			send(ex, 200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes("UTF-8"));
		}
	}

	/** Answers the serverRequest actions: a POST with a JSON "data" array gets an HTML page, other POSTs a text message, a GET the link of a page of its parameters. */
	private void echo(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		boolean post = "POST".equals(ex.getRequestMethod());
		if (post) {
			parseQuery(new String(StubData.readAll(ex.getRequestBody()), "UTF-8"), q);
		}
		List<String> keys = new ArrayList<String>(q.keySet());
		Collections.sort(keys);
		if (path.equals("/echo/page") || (post && q.containsKey("data"))) {
			StringBuilder html = new StringBuilder("<html><body><h3>Received</h3>");
			for (String key : keys) {
				html.append("<p><b>").append(xml(key)).append("</b>: ").append(xml(q.get(key))).append("</p>");
			}
			send(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes("UTF-8"));
		} else if (post) {
			List<String> pairs = new ArrayList<String>();
			for (String key : keys) {
				pairs.add(key + "=" + q.get(key));
			}
			send(ex, 200, "text/plain; charset=utf-8", ("Received: " + StubData.join(pairs)).getBytes("UTF-8"));
		} else {
			String query = ex.getRequestURI().getRawQuery();
			send(ex, 200, "text/plain; charset=utf-8", (baseUrl + "/echo/page" + (query == null ? "" : "?" + query)).getBytes("UTF-8"));
		}
	}

	/** The places search of the device's map service over the directory's businesses: nearby (keyword within radius metres) or details by reference. */
	private JsonObject places(String path, Map<String, String> q) {
		// The key parameter is never read here, while the public places service this path imitates
		// rejects requests that carry no valid key with REQUEST_DENIED; every request is answered
		// in this stub.
		JsonArray results = new JsonArray();
		for (JsonElement e : data.directory.getAsJsonArray("businesses")) {
			JsonObject b = e.getAsJsonObject();
			JsonObject a = b.getAsJsonArray("addresses").get(0).getAsJsonObject();
			String street = str(a, "street") + ", " + str(a, "city");
			// A details request is matched only on its "reference" parameter against business ids,
			// unlike the public service, which also takes the place by "place_id"; a details call
			// that sends only place_id finds nothing here and gets the nearby-style ZERO_RESULTS
			// answer built at the end.
			if (path.endsWith("/details/json") && str(b, "id").equals(q.get("reference"))) {
				JsonArray phones = b.getAsJsonArray("phones");
				return obj("status", "OK", "result", obj("formatted_address", street + ", " + str(a, "region") + " " + str(a, "postalCode"),
						"formatted_phone_number", phones.size() == 0 ? "" : str(phones.get(0).getAsJsonObject(), "number"), "website", str(b, "url")));
			}
			// A missing location falls back to 0,0 in this stub, unlike the public nearby search,
			// which requires a location and answers INVALID_REQUEST without one.
			String[] at = q.containsKey("location") ? q.get("location").split(",") : new String[] {"0", "0"};
			String keyword = q.containsKey("keyword") ? q.get("keyword").toLowerCase() : "";
			// A missing radius defaults to 50000 metres and rankby is ignored, unlike the public
			// nearby search, which requires a radius unless rankby=distance is sent. All matches
			// come back in directory order in one response with no next_page_token, while the
			// public service returns at most 20 results per page.
			if (path.endsWith("/nearbysearch/json") && (str(b, "name") + " " + str(b, "description")).toLowerCase().contains(keyword)
					&& StubData.miles(Double.parseDouble(at[0]), Double.parseDouble(at[1]), a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble()) * 1609.344
					<= num(q, "radius", 50000)) {
				results.add(obj("place_id", str(b, "id"), "reference", str(b, "id"), "name", str(b, "name"), "icon", str(b, "logo"), "vicinity", street,
						"geometry", obj("location", obj("lat", a.get("latitude"), "lng", a.get("longitude")))));
			}
		}
		return obj("status", results.size() == 0 ? "ZERO_RESULTS" : "OK", "results", results);
	}

	private static String mime(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".xlsx") ? "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
				: n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
	}

	// ---- commands ----

	private String command(Map<String, String> p, Map<String, Upload> files) throws Exception {
		String cmd = p.containsKey("cmd") ? p.get("cmd") : "";
		switch (cmd) {
			case "login":
				return login(p);
			case "addUser":
				return addUser(p);
			case "updateUser":
				return updateUser(p);
			case "removeUser":
				data.users.remove(user(p.get("userId")));
				return SUCCESS;
			case "forgotPassword": {
				JsonObject u = userByEmail(p.get("email"), "No user has this email address");
				String password = UUID.randomUUID().toString().substring(0, 8);
				u.addProperty("password", password);
				mail(str(u, "email"), "Your password", "Your new password is " + password, null);
				return "Success";
			}
			case "resendConfirmation":
				confirm(userByEmail(p.get("email"), "No user has this email address"));
				return SUCCESS;
			case "getAppList":
				return appList(p);
			case "getAppConfigExt":
				return appConfig(p);
			case "getAppVersion": {
				JsonObject app = app(p.get("appDbId"));
				return obj("version", obj("appVersion", app.get("version").getAsInt(), "versionTimestamp", app.get("versionTimestamp"))).toString();
			}
			case "getLocalizableStrings":
				return "<strings>" + (app(p.get("appDbId")).has("strings") ? app(p.get("appDbId")) : app("1")).get("strings") + "</strings>";
			case "listOperation":
				if ("multipleadd".equals(p.get("operation"))) {
					JsonElement template = StubData.json(p.containsKey("uploadTemplate") ? new JsonPrimitive(p.get("uploadTemplate")) : null);
					int added = data.multipleAdd(p.get("datasourceId"), files.get("file"), p.get("addType"),
							template.isJsonObject() ? template.getAsJsonObject() : new JsonObject(), p.get("userId"));
					return obj("result", obj("value", String.valueOf(added))).toString();
				}
				return data.listOperation(toJson(p), p.get("userId")).toString();
			case "packageRequest": {
				JsonObject answer = new JsonObject();
				for (JsonElement c : new JsonParser().parse(p.get("commands")).getAsJsonObject().getAsJsonArray("commands")) {
					answer.add(str(c.getAsJsonObject(), "id"), data.listOperation(c.getAsJsonObject(), p.get("userId")));
				}
				return answer.toString();
			}
			case "listCustomOperation":
				return customOperation(p);
			case "submitForm":
				return submitForm(p);
			case "pdfFormSubmit":
				return pdfFormSubmit(p, files);
			case "sendDataItemsPDF":
				return sendDataItems(p);
			case "getReportLink":
				if (!data.reports.containsKey(p.get("reportId"))) {
					throw new Fault(1, "The report is not found");
				}
				return obj("result", obj("downloadUrl", baseUrl + "/files/" + data.reports.get(p.get("reportId")))).toString();
			case "getListData":
				return listData(p);
			case "getNearbyCategories":
				return categories(p);
			case "getBusinesses":
				return businesses(p);
			case "getReviews":
				return reviews(p);
			case "addReview": {
				user(p.get("userId"));
				JsonObject r = obj("id", nextId(data.directory.getAsJsonArray("reviews")), "storeName", p.get("storeName"), "userId", p.get("userId"),
						"rating", p.get("rating"), "text", p.get("text"), "latitude", Double.valueOf(p.get("latitude")),
						"longitude", Double.valueOf(p.get("longitude")), "date", StubData.now(DATE));
				data.directory.getAsJsonArray("reviews").add(r);
				return obj("review", r).toString();
			}
			case "getQuestions":
				return questions(p);
			case "addQuestion": {
				JsonObject q = obj("id", nextId(data.questions), "appId", p.get("appId"), "userId", p.get("userId"),
						"date", StubData.now(DATE), "text", p.get("text"), "responses", new JsonArray());
				data.questions.add(q);
				return "<question><id>" + str(q, "id") + "</id></question>";
			}
			case "getResponses":
				return responses(p);
			case "addResponse": {
				JsonArray responses = question(p.get("questionId")).getAsJsonArray("responses");
				JsonObject r = obj("id", nextId(responses), "userId", p.get("userId"), "date", StubData.now(DATE), "text", p.get("text"));
				responses.add(r);
				return "<response><id>" + str(r, "id") + "</id></response>";
			}
			case "getDeals": {
				JsonArray deals = new JsonArray();
				for (JsonElement d : data.deals) {
					if (str(d.getAsJsonObject(), "appId").equals(p.get("appId"))) {
						deals.add(d);
					}
				}
				return obj("deals", deals).toString();
			}
			case "getQRCodes":
				return qrCodes(p);
			case "getCoupon":
			case "scanCoupon":
				return coupon(p, "getCoupon".equals(cmd));
			case "startOAuth": {
				String session = UUID.randomUUID().toString();
				oauthSessions.put(session, oauthKey(p));
				return obj("result", obj("authenticationUrl", baseUrl + "/oauth/authorize?session=" + session)).toString();
			}
			case "verifyOAuth":
				return obj("result", obj("value", oauthTokens.containsKey(oauthKey(p)) ? "True" : "False")).toString();
			case "logoutOAuth":
				return oauthTokens.remove(oauthKey(p)) != null ? "Success" : "Not signed in";
			case "getAmazonToken": {
				String key = p.get("deviceId") + "|" + p.get("userId");
				if (!amazonTokens.containsKey(key)) {
					amazonTokens.put(key, obj("identityId", "us-east-1:" + UUID.randomUUID(), "token", UUID.randomUUID().toString()));
				}
				return obj("result", amazonTokens.get(key)).toString();
			}
			case "postActions": {
				JsonObject a = toJson(p);
				a.addProperty("received", StubData.now(STAMP));
				data.actions.add(a);
				return "Success";
			}
			default:
				throw new Fault(1, "Unknown command " + cmd);
		}
	}

	private static JsonObject toJson(Map<String, String> p) {
		JsonObject o = new JsonObject();
		for (Map.Entry<String, String> e : p.entrySet()) {
			o.addProperty(e.getKey(), e.getValue());
		}
		return o;
	}

	private static int num(Map<String, String> p, String key, int otherwise) {
		return p.containsKey(key) ? Integer.parseInt(p.get(key)) : otherwise;
	}

	private static String nextId(JsonArray items) {
		int max = 0;
		for (JsonElement e : items) {
			max = Math.max(max, e.getAsJsonObject().get("id").getAsInt());
		}
		return String.valueOf(max + 1);
	}

	// ---- users ----

	private JsonObject user(String id) throws Fault {
		JsonObject u = find(data.users, "id", id);
		if (u == null) {
			throw new Fault(1, "The user is not found");
		}
		return u;
	}

	private JsonObject userByEmail(String email, String unknown) throws Fault {
		JsonObject u = find(data.users, "email", email == null ? "" : email.trim());
		if (u == null) {
			throw new Fault(3, unknown);
		}
		return u;
	}

	private static String userJson(JsonObject u) {
		JsonObject user = new JsonObject();
		for (String key : new String[] {"id", "email", "name", "userType", "userGuid", "memberId", "company", "companyId"}) {
			user.add(key, u.has(key) ? u.get(key) : new JsonPrimitive(""));
		}
		user.add("location", obj("latitude", str(u, "latitude"), "longitude", str(u, "longitude"), "locationName", str(u, "locationName")));
		user.addProperty("isActivated", u.get("activated").getAsBoolean());
		return obj("user", user).toString();
	}

	private String login(Map<String, String> p) throws Fault {
		JsonObject u = userByEmail(p.get("email"), "Email address and password do not match");
		if (!str(u, "password").equals(p.get("password"))) {
			throw new Fault(3, "Email address and password do not match");
		} else if ("true".equals(str(u, "disabled"))) {
			throw new Fault(21, "The user is disabled");
		} else if (!u.get("activated").getAsBoolean()) {
			throw new Fault(7, "The account is not activated");
		}
		return userJson(u);
	}

	/** Users of an app with "confirmSignup" start not activated and get a confirmation mail. */
	private String addUser(Map<String, String> p) throws Fault {
		String email = p.containsKey("email") ? p.get("email").trim() : "";
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || email.endsWith(".con")) {
			Fault f = new Fault(30, "The email address is invalid");
			if (email.endsWith(".con")) {
				f.extra.put("didYouMean", email.substring(0, email.length() - 4) + ".com");
			}
			throw f;
		} else if (find(data.users, "email", email) != null) {
			throw new Fault(29, "A user with this email already exists");
		}
		JsonObject app = find(data.apps, "appId", p.get("appId"));
		boolean confirm = app != null && "true".equals(str(app, "confirmSignup"));
		JsonObject u = obj("id", Integer.valueOf(nextId(data.users)), "email", email, "password", p.get("password"),
				"name", p.containsKey("name") ? p.get("name") : email, "userType", "loggedInUser", "userGuid", UUID.randomUUID().toString(),
				"activated", !confirm);
		for (String key : new String[] {"memberId", "company", "companyId", "companySize", "phoneNumber", "jobTitle", "custom", "latitude", "longitude"}) {
			u.addProperty(key, p.containsKey(key) ? p.get(key) : "");
		}
		data.users.add(u);
		if (confirm) {
			confirm(u);
		}
		return userJson(u);
	}

	private void confirm(JsonObject u) {
		String token = UUID.randomUUID().toString();
		activations.put(token, str(u, "id"));
		mail(str(u, "email"), "Confirm your email", "Open " + baseUrl + "/activate?token=" + token + " to activate your account.", null);
	}

	private void mail(String to, String subject, String text, String attachment) {
		data.outbox.add(obj("to", to, "subject", subject, "text", text, "attachment", attachment, "sent", StubData.now(STAMP)));
	}

	private String updateUser(Map<String, String> p) throws Fault {
		JsonObject u = user(p.get("userId"));
		String email = p.containsKey("newEmail") ? p.get("newEmail").trim() : "";
		if (!str(u, "password").equals(p.get("oldPassword"))) {
			throw new Fault(3, "The current password is wrong");
		} else if (!email.isEmpty() && !email.equalsIgnoreCase(str(u, "email")) && find(data.users, "email", email) != null) {
			throw new Fault(29, "A user with this email already exists");
		}
		for (String[] change : new String[][] {{"newEmail", "email"}, {"newName", "name"}, {"newPassword", "password"}}) {
			if (p.containsKey(change[0]) && !p.get(change[0]).trim().isEmpty()) {
				u.addProperty(change[1], p.get(change[0]).trim());
			}
		}
		return userJson(u);
	}

	// ---- apps ----

	private JsonObject app(String appDbId) throws Fault {
		JsonObject app = find(data.apps, "id", appDbId);
		if (app == null) {
			throw new Fault(2, "The application is not found");
		}
		return app;
	}

	/** My apps by owner, or the demo or finished ones; start is a page number. */
	private String appList(Map<String, String> p) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.apps) {
			JsonObject a = e.getAsJsonObject();
			if ("true".equals(p.get("getDemoApps")) ? "true".equals(str(a, "demo"))
					: "true".equals(p.get("getFinishedApps")) ? "true".equals(str(a, "finished")) : str(a, "ownerId").equals(p.get("userId"))) {
				found.add(a);
			}
		}
		StringBuilder sb = new StringBuilder("<apps>");
		for (int i = num(p, "start", 0) * PAGE; i < found.size() && i < (num(p, "start", 0) + 1) * PAGE; i++) {
			sb.append("<app>").append(tags(found.get(i), "id", "name", "version", "status", "icon", "downloadLink")).append("</app>");
		}
		return sb.append("</apps>").toString();
	}

	private static String tags(JsonObject o, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append('<').append(key).append('>').append(xml(str(o, key))).append("</").append(key).append('>');
		}
		return sb.toString();
	}

	/** Error 2 for an unknown or disabled app, 14 when the installed version is below minITunesVersion. */
	private String appConfig(Map<String, String> p) throws Fault, IOException {
		JsonObject app = app(p.get("appDbId"));
		if ("disabled".equalsIgnoreCase(str(app, "status"))) {
			throw new Fault(2, "The application is not available");
		} else if (!"true".equals(p.get("forSnappii")) && app.has("minITunesVersion") && p.containsKey("iTunesVersion")
				&& compareVersions(p.get("iTunesVersion"), str(app, "minITunesVersion")) < 0) {
			throw new Fault(14, "A new version of the application is available. Please update it.");
		}
		boolean tablet = "4".equals(p.get("deviceType")) && app.has("definitionTablet");
		JsonObject definition = data.definition(tablet ? obj("definition", str(app, "definitionTablet")) : app);
		return "<app><![CDATA[" + definition.toString() + "]]></app>";
	}

	private static int compareVersions(String a, String b) {
		String[] x = a.split("\\.");
		String[] y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = StubData.compare(i < x.length ? x[i] : "0", i < y.length ? y[i] : "0");
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	// ---- data sources ----

	/** Named server operations of datasources.json: kind add, update or delete, matched on its key fields. */
	private String customOperation(Map<String, String> p) throws Fault {
		JsonObject op = data.operations.getAsJsonObject(p.get("operation"));
		if (op == null || !str(op, "datasourceId").equals(p.get("datasourceId"))) {
			return obj("result", obj("code", 1, "message", "Unknown operation " + p.get("operation"))).toString();
		}
		JsonObject set = new JsonParser().parse(p.get("setClause")).getAsJsonObject();
		JsonArray where = new JsonArray();
		for (JsonElement key : op.has("key") ? op.getAsJsonArray("key") : new JsonArray()) {
			where.add(obj("fieldId", key.getAsString(), "operator", "=", "value", str(set, key.getAsString()), "comparator", "AND"));
		}
		if (op.has("set")) {
			for (Map.Entry<String, JsonElement> e : op.getAsJsonObject("set").entrySet()) {
				set.add(e.getKey(), e.getValue());
			}
		}
		JsonObject done = data.listOperation(obj("datasourceId", p.get("datasourceId"), "operation", str(op, "kind"),
				"whereClause", obj("where", where), "setClause", set), p.get("userId"));
		if (done.has("result") && done.getAsJsonObject("result").getAsJsonArray("id").size() == 0) {
			String message = str(op, "notFoundMessage").isEmpty() ? "No matching record" : str(op, "notFoundMessage");
			return obj("result", obj("code", 2, "message", message)).toString();
		}
		return obj("result", obj("code", 0, "needUpdate", true)).toString();
	}

	// ---- forms and reports ----

	/** userReportType 1 makes a workbook, 3 a workbook and a PDF, anything else a PDF. */
	private String submitForm(Map<String, String> p) throws Exception {
		JsonObject submission = toJson(p);
		submission.add("data", new JsonParser().parse(p.get("data")));
		data.submissions.add(submission);
		JsonObject def = data.definition(app(p.get("appDbId")));
		String title = controlTitle(def, p.get("formId"));
		List<String[]> lines = new ArrayList<String[]>();
		List<List<String>> sheet = Arrays.asList((List<String>) new ArrayList<String>(), new ArrayList<String>());
		for (JsonElement e : submission.getAsJsonObject("data").getAsJsonArray("data")) {
			JsonObject v = e.getAsJsonObject();
			JsonElement value = v.get("value");
			lines.add(new String[] {controlTitle(def, str(v, "controlId")), value == null || !value.isJsonObject() ? str(v, "value") : flat(value)});
			sheet.get(0).add(lines.get(lines.size() - 1)[0]);
			sheet.get(1).add(lines.get(lines.size() - 1)[1]);
		}
		String type = p.containsKey("userReportType") ? p.get("userReportType") : "0";
		JsonArray reports = new JsonArray();
		if (!"1".equals(type)) {
			File f = new File(data.filesDir, data.fileName(title, "pdf"));
			data.writePdf(f, title, lines);
			reports.add(report(title + ".pdf", f.getName(), "application/pdf"));
		}
		if ("1".equals(type) || "3".equals(type)) {
			File f = new File(data.filesDir, data.fileName(title, "xlsx"));
			StubData.writeXlsx(f, sheet);
			reports.add(report(title + ".xlsx", f.getName(), "application/vnd.ms-excel"));
		}
		submission.add("reports", reports);
		return obj("response", obj("result", "Success", "report", reports)).toString();
	}

	private JsonObject report(String title, String fileName, String contentType) {
		return obj("reportName", title, "reportUrl", baseUrl + "/files/" + fileName, "reportContentType", contentType,
				"isComplete", true, "reportId", data.newReport(fileName));
	}

	/** A location or other object value as "key: value, ..." text. */
	private static String flat(JsonElement value) {
		List<String> parts = new ArrayList<String>();
		for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
			parts.add(e.getKey() + ": " + (e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString()));
		}
		return StubData.join(parts);
	}

	/** The title of a control in an app definition, found by its controlId; the id when it has none. */
	private static String controlTitle(JsonElement e, String controlId) {
		String found = findTitle(e, controlId == null ? "" : controlId);
		return found == null ? controlId : found;
	}

	private static String findTitle(JsonElement e, String controlId) {
		List<JsonElement> children = new ArrayList<JsonElement>();
		if (e.isJsonObject()) {
			JsonObject o = e.getAsJsonObject();
			if (controlId.equals(str(o, "controlId")) || controlId.equals(str(o, "tabId"))) {
				for (String key : new String[] {"title", "name", "initNavigationBarTitle", "tabName"}) {
					if (!str(o, key).isEmpty()) {
						return str(o, key);
					}
				}
			}
			for (Map.Entry<String, JsonElement> child : o.entrySet()) {
				children.add(child.getValue());
			}
		} else if (e.isJsonArray()) {
			for (JsonElement child : e.getAsJsonArray()) {
				children.add(child);
			}
		}
		for (JsonElement child : children) {
			String found = findTitle(child, controlId);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Fills the PDF form the file link names; without a readable form, lists the fields in a new PDF. */
	private String pdfFormSubmit(Map<String, String> p, Map<String, Upload> files) throws Exception {
		JsonObject submission = toJson(p);
		JsonArray fields = new JsonParser().parse(p.get("data")).getAsJsonObject().getAsJsonArray("data");
		submission.add("data", fields);
		String title = p.containsKey("formId") ? controlTitle(data.definition(app(p.get("appDbId"))), p.get("formId")) : "Form";
		File f = new File(data.filesDir, data.fileName(title, "pdf"));
		byte[] template = p.get("file") == null ? null : data.fetch(p.get("file"));
		boolean filled = false;
		try {
			if (template != null) {
				data.fillPdfForm(f, template, fields, files);
				filled = true;
			}
		} catch (IOException e) {
			filled = false;
		}
		if (!filled) {
			List<String[]> lines = new ArrayList<String[]>();
			for (JsonElement e : fields) {
				JsonObject v = e.getAsJsonObject();
				Upload image = files.get(str(v, "value"));
				if (image != null) {
					String ext = image.fileName.contains(".") ? image.fileName.substring(image.fileName.lastIndexOf('.') + 1) : "png";
					File img = new File(data.filesDir, data.fileName(str(v, "name"), ext));
					Files.write(img.toPath(), image.bytes);
					lines.add(new String[] {str(v, "name"), baseUrl + "/files/" + img.getName()});
				} else {
					lines.add(new String[] {str(v, "name"), str(v, "value")});
				}
			}
			data.writePdf(f, title, lines);
		}
		JsonObject report = report(title + ".pdf", f.getName(), "application/pdf");
		submission.add("report", report);
		data.submissions.add(submission);
		return obj("response", obj("result", "Success", "report", report)).toString();
	}

	/** emailFormat 1 makes a workbook, 3 both, anything else a PDF; sendEmail puts the mail in the outbox. */
	private String sendDataItems(Map<String, String> p) throws Exception {
		JsonArray items = new JsonParser().parse(p.get("data")).getAsJsonObject().getAsJsonArray("dataItems");
		String title = p.containsKey("reportFileName") ? p.get("reportFileName") : "Data source " + p.get("datasourceId");
		List<String[]> lines = new ArrayList<String[]>();
		List<List<String>> sheet = new ArrayList<List<String>>();
		if ("true".equals(p.get("includeUserInfo")) && p.containsKey("userId")) {
			JsonObject u = user(p.get("userId"));
			lines.add(new String[] {"User", str(u, "name") + " <" + str(u, "email") + ">"});
		}
		for (JsonElement item : items) {
			List<String> header = new ArrayList<String>();
			List<String> row = new ArrayList<String>();
			for (JsonElement field : item.getAsJsonObject().getAsJsonArray("fields")) {
				lines.add(new String[] {str(field.getAsJsonObject(), "name"), str(field.getAsJsonObject(), "value")});
				header.add(str(field.getAsJsonObject(), "name"));
				row.add(str(field.getAsJsonObject(), "value"));
			}
			lines.add(new String[] {"", ""});
			if (sheet.isEmpty()) {
				sheet.add(header);
			}
			sheet.add(row);
		}
		String format = p.containsKey("emailFormat") ? p.get("emailFormat") : "0";
		List<String> links = new ArrayList<String>();
		if (!"1".equals(format)) {
			File f = new File(data.filesDir, data.fileName(title, "pdf"));
			data.writePdf(f, title, lines);
			links.add(baseUrl + "/files/" + f.getName());
			data.newReport(f.getName());
		}
		if ("1".equals(format) || "3".equals(format)) {
			File f = new File(data.filesDir, data.fileName(title, "xlsx"));
			StubData.writeXlsx(f, sheet);
			links.add(baseUrl + "/files/" + f.getName());
			data.newReport(f.getName());
		}
		if ("true".equals(p.get("sendEmail"))) {
			mail(p.get("email"), p.containsKey("subject") ? p.get("subject") : title, p.containsKey("message") ? p.get("message") : "", StubData.join(links));
			return obj("result", obj("value", "Success", "downloadUrl", links.get(0))).toString();
		}
		return obj("result", obj("downloadUrl", links.get(0))).toString();
	}

	// ---- lists, directory, community, coupons ----

	private String listData(Map<String, String> p) throws Fault {
		JsonArray items = data.lists.getAsJsonArray(p.get("listId"));
		if (items == null) {
			throw new Fault(1, "The list is not found");
		}
		StringBuilder sb = new StringBuilder("<list><total>" + items.size() + "</total>");
		for (int i = num(p, "start", 0) * PAGE; i < items.size() && i < (num(p, "start", 0) + 1) * PAGE; i++) {
			JsonObject item = items.get(i).getAsJsonObject();
			sb.append("<item>").append(tags(item, item.keySet().toArray(new String[0]))).append("</item>");
		}
		return sb.append("</list>").toString();
	}

	private String categories(Map<String, String> p) {
		JsonArray found = data.directory.getAsJsonObject("categories").getAsJsonArray(p.get("controlId"));
		StringBuilder sb = new StringBuilder("<categories>");
		for (JsonElement e : found == null ? new JsonArray() : found) {
			sb.append("<category>").append(tags(e.getAsJsonObject(), "name", "icon", "query")).append("</category>");
		}
		return sb.append("</categories>").toString();
	}

	/** Businesses of the control, nearest first when a location is sent; distance in miles. */
	private String businesses(Map<String, String> p) {
		final double[] at = p.containsKey("latitude") ? new double[] {Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude"))} : null;
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.directory.getAsJsonArray("businesses")) {
			if (str(e.getAsJsonObject(), "controlId").equals(p.get("controlId")) && str(e.getAsJsonObject(), "appId").equals(p.get("appId"))) {
				found.add(e.getAsJsonObject());
			}
		}
		if (at != null) {
			Collections.sort(found, new Comparator<JsonObject>() {
				@Override
				public int compare(JsonObject a, JsonObject b) {
					return Double.compare(distance(a, at), distance(b, at));
				}
			});
		}
		int start = num(p, "start", 0);
		long size = p.containsKey("pageSize") ? Long.parseLong(p.get("pageSize")) : PAGE;
		StringBuilder sb = new StringBuilder("<businesses total=\"" + found.size() + "\">");
		for (int i = start; i < found.size() && i - start < size; i++) {
			JsonObject b = found.get(i);
			String owner = " businessId=\"" + xml(str(b, "id")) + "\"";
			sb.append("<business").append(attributes(b, "id", "appId", "name", "url", "logo", "description")).append('>');
			for (JsonElement a : b.getAsJsonArray("addresses")) {
				JsonObject address = a.getAsJsonObject();
				sb.append("<address").append(owner).append(attributes(address, "id", "street", "city", "region", "country", "postalCode", "latitude", "longitude"));
				if (at != null) {
					double miles = StubData.miles(at[0], at[1], address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble());
					sb.append(" distance=\"").append(String.format(java.util.Locale.US, "%.2f", miles)).append('"');
				}
				sb.append("/>");
			}
			for (JsonElement phone : b.getAsJsonArray("phones")) {
				sb.append("<phone").append(owner).append(attributes(phone.getAsJsonObject(), "id", "number", "type")).append("/>");
			}
			for (JsonElement email : b.getAsJsonArray("emails")) {
				sb.append("<email").append(owner).append(attributes(email.getAsJsonObject(), "id", "email")).append("/>");
			}
			sb.append("</business>");
		}
		return sb.append("</businesses>").toString();
	}

	private static double distance(JsonObject business, double[] at) {
		JsonArray addresses = business.getAsJsonArray("addresses");
		JsonObject a = addresses.size() == 0 ? null : addresses.get(0).getAsJsonObject();
		return a == null ? Double.MAX_VALUE : StubData.miles(at[0], at[1], a.get("latitude").getAsDouble(), a.get("longitude").getAsDouble());
	}

	private static String attributes(JsonObject o, String... keys) {
		StringBuilder sb = new StringBuilder();
		for (String key : keys) {
			sb.append(' ').append(key).append("=\"").append(xml(str(o, key))).append('"');
		}
		return sb.toString();
	}

	/** Reviews of one store: same name, within a tenth of a mile; start is a page number. */
	private String reviews(Map<String, String> p) {
		double lat = Double.parseDouble(p.get("latitude"));
		double lng = Double.parseDouble(p.get("longitude"));
		List<JsonObject> found = new ArrayList<JsonObject>();
		double sum = 0;
		for (JsonElement e : data.directory.getAsJsonArray("reviews")) {
			JsonObject r = e.getAsJsonObject();
			if (str(r, "storeName").equalsIgnoreCase(p.get("storeName"))
					&& StubData.miles(lat, lng, r.get("latitude").getAsDouble(), r.get("longitude").getAsDouble()) < 0.1) {
				found.add(r);
				sum += r.get("rating").getAsDouble();
			}
		}
		JsonArray page = new JsonArray();
		for (int i = num(p, "start", 0) * PAGE; i < found.size() && i < (num(p, "start", 0) + 1) * PAGE; i++) {
			JsonObject r = found.get(i);
			page.add(obj("date", str(r, "date"), "rating", str(r, "rating"), "text", str(r, "text"), "user", userOf(str(r, "userId"))));
		}
		return obj("reviews", obj("total", found.size(), "averageRating", found.isEmpty() ? 0 : sum / found.size(), "review", page)).toString();
	}

	private JsonObject userOf(String id) {
		JsonObject u = find(data.users, "id", id);
		return obj("id", id, "email", str(u, "email"), "name", str(u, "name"), "locationName", str(u, "locationName"));
	}

	/** Questions of the app, newest first; start counts questions. */
	private String questions(Map<String, String> p) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonElement e : data.questions) {
			if (str(e.getAsJsonObject(), "appId").equals(p.get("appId"))) {
				found.add(0, e.getAsJsonObject());
			}
		}
		StringBuilder sb = new StringBuilder("<questions><total>" + found.size() + "</total>");
		for (int i = num(p, "start", 0); i < found.size() && i < num(p, "start", 0) + PAGE; i++) {
			JsonObject q = found.get(i);
			sb.append("<question>").append(tags(q, "id", "date", "text")).append("<responseTotal>").append(q.getAsJsonArray("responses").size())
					.append("</responseTotal><user>").append(tags(userOf(str(q, "userId")), "id", "email", "name", "locationName")).append("</user></question>");
		}
		return sb.append("</questions>").toString();
	}

	private JsonObject question(String id) throws Fault {
		JsonObject q = find(data.questions, "id", id);
		if (q == null) {
			throw new Fault(1, "The question is not found");
		}
		return q;
	}

	private String responses(Map<String, String> p) throws Fault {
		StringBuilder sb = new StringBuilder("<responses><community>");
		for (JsonElement e : question(p.get("questionId")).getAsJsonArray("responses")) {
			JsonObject r = e.getAsJsonObject();
			sb.append("<response>").append(tags(r, "id", "date", "text")).append("<user>")
					.append(tags(userOf(str(r, "userId")), "id", "email", "name", "locationName")).append("</user></response>");
		}
		return sb.append("</community></responses>").toString();
	}

	/** The coupon link a code carries: this server's processor with an encrypted scanCoupon request. */
	private String couponLink(String id) throws UnsupportedEncodingException {
		return baseUrl + "/RequestProcessor.ashx?request=" + URLEncoder.encode(Encryptor.Encrypt("cmd=scanCoupon&qrCodeId=" + id), "UTF-8");
	}

	/** Codes of the app; one with no "content" of its own is a coupon and carries its coupon link. */
	private String qrCodes(Map<String, String> p) throws UnsupportedEncodingException {
		int start = num(p, "start", 0);
		int n = 0;
		StringBuilder sb = new StringBuilder("<qrCodes>");
		for (JsonElement e : data.qrCodes) {
			JsonObject c = e.getAsJsonObject();
			if (str(c, "appDbId").equals(p.get("appDbId")) && n++ >= start && n <= start + num(p, "pageSize", 25)) {
				String content = c.has("content") ? str(c, "content") : couponLink(str(c, "id"));
				sb.append("<qrCode><tag>").append(xml(str(c, "tag"))).append("</tag><content>").append(xml(content)).append("</content></qrCode>");
			}
		}
		return sb.append("</qrCodes>").toString();
	}

	/** scanCoupon counts a scan by this device; getCoupon with redeem=true redeems an unlocked coupon once. */
	private String coupon(Map<String, String> p, boolean redeem) throws Fault, UnsupportedEncodingException {
		JsonObject c = find(data.qrCodes, "id", p.get("qrCodeId"));
		if (c == null) {
			throw new Fault(1, "The coupon is not found");
		}
		String device = p.containsKey("deviceId") ? p.get("deviceId") : "";
		for (String key : new String[] {"scans", "redeemed"}) {
			if (!c.has(key)) {
				c.add(key, new JsonObject());
			}
		}
		JsonObject redeemed = c.getAsJsonObject("redeemed");
		int count = c.getAsJsonObject("scans").has(device) ? c.getAsJsonObject("scans").get(device).getAsInt() : 0;
		int toUnlock = c.get("scansToUnlock").getAsInt();
		if (!redeem) {
			c.getAsJsonObject("scans").addProperty(device, ++count);
		} else if ("true".equals(p.get("redeem")) && count >= toUnlock && !redeemed.has(device)) {
			redeemed.addProperty(device, StubData.now("yyyyMMdd'T'HHmmss'Z'"));
		}
		return obj("qrCode", obj("content", couponLink(str(c, "id")), "decodedContent", str(c, "decodedContent"), "redeemed", str(redeemed, device),
				"scanCount", count, "scansToUnlock", toUnlock, "showQRCodeImage", str(c, "showQRCodeImage"), "tag", str(c, "tag"))).toString();
	}

	private static String oauthKey(Map<String, String> p) {
		return p.get("dataSourceId") + "|" + p.get("userId") + "|" + p.get("deviceId");
	}
}

// Stand-in for the storage services the app reaches through the AWS SDK, at the endpoints its settings name:
// STS (/sts: AssumeRoleWithWebIdentity for a token getAmazonToken gave out), S3 (/s3/<bucket>/<key>: PUT stores an
// object, GET serves it back) and DynamoDB (/dynamodb: PutItem keyed by snappii_primary_key, Scan of a whole table).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

class AwsStub implements HttpHandler {
	private final Map<String, JsonObject> amazonTokens;
	private final Map<String, byte[]> objects = new HashMap<String, byte[]>();
	private final Map<String, Map<String, JsonObject>> tables = new HashMap<String, Map<String, JsonObject>>();

	AwsStub(Map<String, JsonObject> amazonTokens) {
		this.amazonTokens = amazonTokens;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = StubData.readAll(ex.getRequestBody());
		if (path.startsWith("/s3/") && "PUT".equals(ex.getRequestMethod())) {
			String encoding = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
			byte[] content = encoding != null && encoding.startsWith("STREAMING") ? unchunk(body) : body;
			objects.put(path, content);
			ex.getResponseHeaders().set("ETag", "\"" + String.format("%032x", new BigInteger(1, md5(content))) + "\"");
			send(ex, 200, "text/plain", new byte[0]);
		} else if (path.startsWith("/s3/") && objects.containsKey(path)) {
			send(ex, 200, "application/octet-stream", objects.get(path));
		} else if (path.startsWith("/sts")) {
			sts(ex, new String(body, "UTF-8"));
		} else if (path.startsWith("/dynamodb")) {
			String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
			JsonObject request = new JsonParser().parse(new String(body, "UTF-8")).getAsJsonObject();
			String table = request.get("TableName").getAsString();
			if (!tables.containsKey(table)) {
				tables.put(table, new LinkedHashMap<String, JsonObject>());
			}
			JsonObject answer = new JsonObject();
			if (target.endsWith(".PutItem")) {
				JsonObject item = request.getAsJsonObject("Item");
				tables.get(table).put(item.getAsJsonObject("snappii_primary_key").get("S").getAsString(), item);
			} else if (target.endsWith(".Scan")) {
				JsonArray items = new JsonArray();
				for (JsonObject item : tables.get(table).values()) {
					items.add(item);
				}
				answer.add("Items", items);
				answer.addProperty("Count", items.size());
				answer.addProperty("ScannedCount", items.size());
			}
			send(ex, 200, "application/x-amz-json-1.0", answer.toString().getBytes("UTF-8"));
		} else {
			send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
		}
	}

	private void sts(HttpExchange ex, String form) throws IOException {
		String token = null;
		for (String pair : form.split("&")) {
			if (pair.startsWith("WebIdentityToken=")) {
				token = URLDecoder.decode(pair.substring(17), "UTF-8");
			}
		}
		boolean known = false;
		for (JsonObject issued : amazonTokens.values()) {
			known |= issued.get("token").getAsString().equals(token);
		}
		if (!known) {
			send(ex, 403, "text/xml", ("<ErrorResponse><Error><Type>Sender</Type><Code>AccessDenied</Code>"
					+ "<Message>Unknown web identity token</Message></Error></ErrorResponse>").getBytes("UTF-8"));
			return;
		}
		String xml = "<AssumeRoleWithWebIdentityResponse><AssumeRoleWithWebIdentityResult><Credentials>"
				+ "<AccessKeyId>" + UUID.randomUUID() + "</AccessKeyId><SecretAccessKey>" + UUID.randomUUID() + "</SecretAccessKey>"
				+ "<SessionToken>" + UUID.randomUUID() + "</SessionToken>"
				+ "<Expiration>" + StubData.now("yyyy-MM-dd") + "T23:59:59Z</Expiration>"
				+ "</Credentials></AssumeRoleWithWebIdentityResult></AssumeRoleWithWebIdentityResponse>";
		send(ex, 200, "text/xml", xml.getBytes("UTF-8"));
	}

	/** The payload of an aws-chunked body: "<hex size>;chunk-signature=...\r\n<bytes>\r\n" chunks, ended by a 0 chunk. */
	private static byte[] unchunk(byte[] body) {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int at = 0;
		while (at < body.length) {
			int lineEnd = at;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			String header = new String(body, at, lineEnd - at);
			int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
			if (size == 0) {
				break;
			}
			out.write(body, lineEnd + 2, size);
			at = lineEnd + 2 + size + 2;
		}
		return out.toByteArray();
	}

	private static byte[] md5(byte[] content) {
		try {
			return MessageDigest.getInstance("MD5").digest(content);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

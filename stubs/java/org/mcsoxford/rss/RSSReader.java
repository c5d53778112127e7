// Stand-in for android-rss (org.mcsoxford.rss) RSSReader: fetches a feed URL over HTTP and parses it.
package org.mcsoxford.rss;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RSSReader {

	public RSSFeed load(String uri) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status + " for " + uri);
			}
			InputStream stream = connection.getInputStream();
			try {
				return new RSSParser().parse(stream);
			} finally {
				stream.close();
			}
		} catch (IOException e) {
			throw new RuntimeException("RSS load failed: " + uri, e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}

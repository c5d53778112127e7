// Stand-in for android-rss (org.mcsoxford.rss) parser: reads RSS 2.0 (title, link, description, pubDate) with XmlPullParser.
package org.mcsoxford.rss;

import android.net.Uri;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RSSParser {

	private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "dd MMM yyyy HH:mm:ss Z", "EEE, dd MMM yyyy HH:mm Z", "EEE, dd MMM yyyy HH:mm:ss zzz"};

	/**
	 * Channel fields are read at depth 3 (rss/channel/x), item fields at depth 4, so the title and
	 * link of an <image> do not replace the channel's. Failures are thrown as RuntimeException.
	 */
	public RSSFeed parse(InputStream stream) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(stream, null);
			RSSFeed feed = new RSSFeed();
			RSSItem item = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					String name = parser.getName();
					int depth = parser.getDepth();
					if ("item".equals(name)) {
						item = new RSSItem();
					} else if (item != null && depth == 4) {
						if ("title".equals(name)) {
							item.setTitle(parser.nextText());
						} else if ("link".equals(name)) {
							item.setLink(Uri.parse(parser.nextText().trim()));
						} else if ("description".equals(name)) {
							item.setDescription(parser.nextText());
						} else if ("pubDate".equals(name)) {
							item.setPubDate(parseDate(parser.nextText().trim()));
						}
					} else if (item == null && depth == 3) {
						if ("title".equals(name)) {
							feed.setTitle(parser.nextText());
						} else if ("link".equals(name)) {
							feed.setLink(Uri.parse(parser.nextText().trim()));
						} else if ("description".equals(name)) {
							feed.setDescription(parser.nextText());
						}
					}
				} else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
					feed.addItem(item);
					item = null;
				}
			}
			return feed;
		} catch (Exception e) {
			throw new RuntimeException("RSS parse failed", e);
		}
	}

	private static Date parseDate(String text) {
		for (String format : DATE_FORMATS) {
			try {
				return new SimpleDateFormat(format, Locale.US).parse(text);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}
}

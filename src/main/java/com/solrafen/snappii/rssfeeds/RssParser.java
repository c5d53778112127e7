package com.solrafen.snappii.rssfeeds;

import java.io.InputStream;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSParser;

/**
 * Parses an already downloaded RSS stream with the RSS library's parser. Failures reach the caller
 * as runtime exceptions.
 */
public class RssParser {

	public RSSFeed parse(InputStream rssStream) {
		return new RSSParser().parse(rssStream);
	}
}

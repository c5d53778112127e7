/*
 * Builds an image from a DOM element by taking the text of the first url, title and link element
 * found under it.
 */
package com.solrafen.snappii.rssfeeds;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The optional <image> of an RSS channel. Missing fields stay "".
 */
public class RssImage { // <image> .. </image>

	private String url = "";
	private String title = "";
	private String link = "";

	public String getUrl() {
		return this.url;
	}

	public String getTitle() {
		return this.title;
	}

	public String getLink() {
		return this.link;
	}

	private static String getTagValue(Element el, String tagName) {
		// getElementsByTagName searches all descendants, not only direct children, so the first
		// matching element in document order wins, however deeply it is nested.
		NodeList result = el.getElementsByTagName(tagName);
		return result.getLength() > 0 ? result.item(0).getTextContent() : "";
	}

	public static RssImage GetRssImageFromElement(Element el) {
		RssImage image = new RssImage();
		image.url = getTagValue(el, "url");
		image.title = getTagValue(el, "title");
		image.link = getTagValue(el, "link");
		return image;
	}
}

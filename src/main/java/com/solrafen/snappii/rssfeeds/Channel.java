/*
 * Holds the channel-level fields of one parsed feed, plus its image and item array, and builds
 * itself from a DOM element in either of two layouts. GetChannelFromElement reads RSS tag names
 * and GetAtomChannelFromElement reads Atom ones. Each copies the text of the first matching
 * descendant into a fresh Channel and converts every item or entry element through RssItem.
 */
package com.solrafen.snappii.rssfeeds;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Channel { // <channel> .. </channel>

	/**
	 * Text fields start empty, so a tag missing from the feed reads back as an empty string rather
	 * than null.
	 */
	private String title = "";
	private String link = "";
	private String description = "";
	private String language = "";
	private String copyright = "";
	private String pubDate = "";
	private String ttl = "";

	private RssImage image = null; // "image" in RSS is optional
	/**
	 * Stays null until setItems is called; both builders below always set an array, which is empty
	 * when the feed has no entries.
	 */
	private RssItem[] items = null;

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return this.language;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getCopyright() {
		return this.copyright;
	}

	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getPubDate() {
		return this.pubDate;
	}

	public void setTtl(String ttl) {
		this.ttl = ttl;
	}

	public String getTtl() {
		return this.ttl;
	}
	
	/**
	 * getElementsByTagName searches all descendants in document order, so the first match wins
	 * even when it sits inside an image or item element; with no match the result is an empty
	 * string.
	 */
	private static String getTagValue(Element el, String tagName)
	{
		NodeList result = el.getElementsByTagName(tagName);
		if(result.getLength() > 0) return result.item(0).getTextContent();
		else return "";
	}
	
	public static Channel GetChannelFromElement(Element el) {
		
		final Channel ch = new Channel();
		
		ch.setCopyright(getTagValue(el, "copyright"));
		ch.setDescription(getTagValue(el, "description"));
		ch.setLanguage(getTagValue(el, "language"));
		ch.setLink(getTagValue(el, "link"));
		ch.setPubDate(getTagValue(el, "pubDate"));
		ch.setTitle(getTagValue(el, "title"));
		ch.setTtl(getTagValue(el, "ttl"));
		
		if ( el.getElementsByTagName("image").getLength() > 0 )
			 ch.setImage(RssImage.GetRssImageFromElement((Element)el.getElementsByTagName("image").item(0)));
		
		// One RssItem per item element, in document order; an item that fails to parse becomes an
		// empty RssItem rather than being dropped.
		NodeList nList = el.getElementsByTagName("item");
		
		RssItem[] items = new RssItem[nList.getLength()];
		for (int i = 0; i < items.length; i++) {
			 
			items[i] = RssItem.GetRssItemFromElement((Element)nList.item(i));
		}		
		
		ch.setItems(items);

		return ch;
	}
	
	public static Channel GetAtomChannelFromElement(Element el) {
		
		final Channel ch = new Channel();
		
		ch.setDescription(getTagValue(el, "subtitle"));
		// An Atom link keeps its URL in the href attribute.
		NodeList links = el.getElementsByTagName("link");
		ch.setLink(links.getLength() > 0 ? ((Element)links.item(0)).getAttribute("href") : "");
		ch.setPubDate(getTagValue(el, "updated"));
		ch.setTitle(getTagValue(el, "title"));
		
		NodeList nList = el.getElementsByTagName("entry");
		
		RssItem[] items = new RssItem[nList.getLength()];
		for (int i = 0; i < items.length; i++) {
			 
			items[i] = RssItem.GetAtomItemFromElement((Element)nList.item(i));
		}		
		
		ch.setItems(items);

		return ch;
	}

	
	public void setImage(RssImage image) {
		this.image = image;
	}

	public RssImage getImage() {
		return this.image;
	}
	
	public void setItems(RssItem[] items) {
		this.items = items;
	}

	public RssItem[] getItems() {
		return this.items;
	}
}

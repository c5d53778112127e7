/*
 * Holds one feed entry as plain strings and builds it from a DOM element, either an RSS item or an
 * Atom entry. Both builders fill a fresh RssItem field by field inside a try block. Any exception,
 * such as one from a missing required tag, is logged and the result is replaced by an all-empty
 * item, so callers never get null. The two private helpers pull attribute values from media
 * elements and return an empty string when the element or attribute is absent.
 */
package com.solrafen.snappii.rssfeeds;

import android.util.Log;

import org.w3c.dom.Element;

public class RssItem { // <item> .. </item>

    private static final String TAG = RssItem.class.getName();

    private String title = "";
	private String description = "";
	private String link = ""; // URL
	private String pubDate = ""; // Date String	
	private String source = "";
	private String guid = "";

	/**
	 * These hold, in turn, the url attribute of the first media:content, the role attribute of the
	 * first media:credit, and the text of the first media:text.
	 */
	private String mediaContent = "";
	private String mediaText = "";
	private String mediaCredit = "";
	
	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return this.title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}
	
	public void setLink(String link) {
		this.link = link;
	}

	public String getLink() {
		return this.link;
	}
	
	public void setPubDate(String pubDate) {
		this.pubDate = pubDate;
	}

	public String getPubDate() {
		return this.pubDate;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return this.source;
	}
	
	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getGuid() {
		return this.guid;
	}

	public void setMediaContent(String mediaContent) {
		this.mediaContent = mediaContent;
	}

	public String getMediaContent() {
		return this.mediaContent;
	}

    public void setMediaText(String mediaText) {
        this.mediaText = mediaText;
    }

    public String getMediaText() {
        return this.mediaText;
    }

    public void setMediaCredit(String mediaCredit) {
        this.mediaCredit = mediaCredit;
    }

    public String getMediaCredit() {
        return this.mediaCredit;
    }

    /**
     * Link and title are required. If one is missing, item(0) returns null and the
     * call throws. The catch then discards every value set so far. Description, guid, media
     * text, date and source are optional.
     */
    public static RssItem GetRssItemFromElement(Element el) {

        RssItem item;

        try{
            item = new RssItem();

            // Each optional tag is looked up twice, once to count matches and once to read the
            // first one, and the lookup covers all descendants, not only direct children.
            if ( el.getElementsByTagName("description").getLength() > 0)
                item.setDescription(el.getElementsByTagName("description").item(0).getTextContent());

            if ( el.getElementsByTagName("guid").getLength() > 0)
                item.setGuid(el.getElementsByTagName("guid").item(0).getTextContent());

            item.setLink(el.getElementsByTagName("link").item(0).getTextContent());
            item.setMediaContent(getMediaContent(el));
            item.setMediaCredit(getMediaCredit(el));

            if ( el.getElementsByTagName("media:text").getLength() > 0)
                item.setMediaText(el.getElementsByTagName("media:text").item(0).getTextContent());

            // pubDate wins over releaseDate; releaseDate is read only when there is no pubDate,
            // and with neither the date stays empty.
            if ( el.getElementsByTagName("pubDate").getLength() > 0)
                item.setPubDate(el.getElementsByTagName("pubDate").item(0).getTextContent());

            else if ( el.getElementsByTagName("releaseDate").getLength() > 0)
                item.setPubDate(el.getElementsByTagName("releaseDate").item(0).getTextContent());

            if ( el.getElementsByTagName("source").getLength() > 0)
                item.setSource(el.getElementsByTagName("source").item(0).getTextContent());

            item.setTitle(el.getElementsByTagName("title").item(0).getTextContent());

        } catch (Exception exc) {
            Log.e(TAG,"On parse rss item",exc);
            item = new RssItem();

        }

		return item;
	}
	
	/**
	 * Id, link href and title are all required. If any one is missing, the
	 * result is an empty item. Summary, else content, and updated are optional.
	 */
	public static RssItem GetAtomItemFromElement(Element el) {

        RssItem item;

        try{
            item = new RssItem();

            // summary takes priority; content is used only when there is no summary, and with
            // neither the description stays empty.
            if ( el.getElementsByTagName("summary").getLength() > 0)
                item.setDescription(el.getElementsByTagName("summary").item(0).getTextContent());
            else if ( el.getElementsByTagName("content").getLength() > 0)
                item.setDescription(el.getElementsByTagName("content").item(0).getTextContent());

            item.setGuid(el.getElementsByTagName("id").item(0).getTextContent());

            // The URL comes from the href attribute of the first link element, not from its text;
            // a link without href makes getNamedItem return null, and the chain then throws.
            item.setLink(el.getElementsByTagName("link").item(0).getAttributes().getNamedItem("href").getTextContent());

            if ( el.getElementsByTagName("updated").getLength() > 0)
                item.setPubDate(el.getElementsByTagName("updated").item(0).getTextContent());

            item.setTitle(el.getElementsByTagName("title").item(0).getTextContent());

        } catch (Exception exc) {
            Log.e(TAG,"On parse atom item",exc);
            item = new RssItem();

        }

        return item;
	}

    /**
     * Matching is on the literal tag name media:content, so the element must use that prefix.
     * Example: <media:content url="a.jpg"/> yields a.jpg; the same element without url yields an
     * empty string.
     */
    private static String getMediaContent(Element el) {
        String value = "";

        if ( el.getElementsByTagName("media:content").getLength() > 0){
            if ( el.getElementsByTagName("media:content").item(0).getAttributes()
                    .getNamedItem("url") != null){
                value = el.getElementsByTagName("media:content").item(0).getAttributes()
                        .getNamedItem("url").getTextContent();
            }
        }

        return value;
    }

    /**
     * Same pattern as getMediaContent, but reads the role attribute of the first media:credit; for
     * example role="photographer" yields photographer.
     */
    private static String getMediaCredit(Element el) {
        String value = "";

        if ( el.getElementsByTagName("media:credit").getLength() > 0){
            if ( el.getElementsByTagName("media:credit").item(0).getAttributes()
                    .getNamedItem("role") != null){
                value = el.getElementsByTagName("media:credit").item(0).getAttributes()
                        .getNamedItem("role").getTextContent();
            }
        }

        return value;
    }

}

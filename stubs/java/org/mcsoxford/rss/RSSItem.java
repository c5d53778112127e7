// Stand-in for android-rss (org.mcsoxford.rss) RSSItem: one <item> of an RSS 2.0 channel.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.Date;

public class RSSItem {

	private String title;
	private Uri link;
	private String description;
	private Date pubDate;

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public Uri getLink() {
		return link;
	}

	void setLink(Uri link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}
}

// Stand-in for android-rss (org.mcsoxford.rss) RSSFeed: one parsed RSS 2.0 channel.
package org.mcsoxford.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RSSFeed {

	private String title;
	private Uri link;
	private String description;
	private final List<RSSItem> items = new ArrayList<RSSItem>();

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

	public List<RSSItem> getItems() {
		return items;
	}

	void addItem(RSSItem item) {
		items.add(item);
	}
}

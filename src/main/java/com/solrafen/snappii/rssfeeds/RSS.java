/*
 * Turns a feed loaded by the org.mcsoxford.rss library into a Channel of RssItem objects; the feed
 * comes either from a URL or from a stream read by RssParser. Both parse methods end in parseFeed,
 * which replaces the stored channel on every call.
 */
package com.solrafen.snappii.rssfeeds;

import android.util.Log;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import org.mcsoxford.rss.RSSFeed;
import org.mcsoxford.rss.RSSItem;
import org.mcsoxford.rss.RSSReader;

public class RSS {

    private static final String TAG = RSS.class.getSimpleName();
	private String url = "";
	private String rawRss = "";

	private Channel channel = null; // <channel> .. </channel>
	
	public RSS() {
	
	}

    public void parse(final String url) {
        // Any failure is only logged; if it happens before parseFeed starts, the previous channel,
        // or null, is kept.
        try {
            final RSSReader reader = new RSSReader();
            final RSSFeed feed = reader.load(url);
            parseFeed(feed);
        } catch (Exception exc) {
            Log.e(TAG, "On rss parse. Url: " + url, exc);
        }
    }

    public void parse(final InputStream rssStream) {
        // Unlike the URL variant, exceptions here reach the caller.
        final RssParser rssParser = new RssParser();
        final RSSFeed feed = rssParser.parse(rssStream);
        parseFeed(feed);
    }

    private void parseFeed(RSSFeed feed) {
        channel = new Channel();

        String description = feed.getDescription();
        channel.setDescription(description == null ? "" : description);
        channel.setLink(feed.getLink().toString());
        channel.setTitle(feed.getTitle());

        final List<RSSItem> items = feed.getItems();

        final RssItem[] snappiiItems = new RssItem[feed.getItems().size()];
        for (int i = 0; i < items.size(); i++) {
            final RSSItem feedItem = items.get(i);

            final RssItem item = new RssItem();
            item.setDescription(feedItem.getDescription());
            item.setLink(feedItem.getLink().toString());
            // Items without a date keep the empty default; dated ones are formatted in the JVM's
            // default locale.
            final Date itemPubDate = feedItem.getPubDate();
            if (itemPubDate != null) {
                item.setPubDate(itemPubDate.toLocaleString());
            }
            item.setTitle(feedItem.getTitle());
            snappiiItems[i] = item;
        }
        channel.setItems(snappiiItems);
    }


	
	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public Channel getChannel() {
		return this.channel;
	}
}

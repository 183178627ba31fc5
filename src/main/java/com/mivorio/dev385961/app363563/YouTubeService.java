/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent announces the
 * fetch. fetchFeed then downloads the Atom feed and pull-parses it into one ContentValues per
 * entry, and storeItems writes those into the ChannelItems table, keyed by channel id and video
 * id. Both broadcasts are ordinary ones with category DEFAULT.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the YouTube feed at the URL extra, parses its entries and stores them as the items of
 * the feed row CHANNEL_ID; with REMOVE_ITEMS_NOT_IN_FEED it removes the channel's items that are
 * no longer in the feed. Sends FEED_STARTING before the fetch and FEED_PROCESSED after it, also
 * when the fetch fails, each with the URL.
 */
public class YouTubeService extends IntentService {
    private static final String TAG = "YouTubeService";

    public YouTubeService() {
        super("YouTubeService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String feedUrl = intent.getStringExtra("URL");
        // A missing CHANNEL_ID gives -1, which is then stored and matched like any other channel
        // id.
        long channelId = intent.getLongExtra("CHANNEL_ID", -1);
        boolean removeItemsNotInFeed = intent.getBooleanExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

        sendFeedBroadcast("com.mivorio.dev385961.app363563.intent.action.FEED_STARTING", feedUrl);
        try {
            List<ContentValues> items = fetchFeed(feedUrl);
            storeItems(channelId, items, removeItemsNotInFeed);
        } catch (IOException | XmlPullParserException e) {
            Log.w(TAG, "Could not fetch the feed " + feedUrl, e);
        }
        sendFeedBroadcast("com.mivorio.dev385961.app363563.intent.action.FEED_PROCESSED", feedUrl);
    }

    private void sendFeedBroadcast(String action, String feedUrl) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("URL", feedUrl);
        sendBroadcast(intent);
    }

    /** Reads the feed's entries: video_id, title, pubdate, thumb and description of each. */
    private List<ContentValues> fetchFeed(String feedUrl) throws IOException, XmlPullParserException {
        HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
        List<ContentValues> items = new ArrayList<ContentValues>();
        try {
            // For an HTTP error status getInputStream throws an IOException, which ends in the
            // catch of onHandleIntent.
            InputStream in = connection.getInputStream();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration.
            parser.setInput(in, null);
            ContentValues item = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Xml's parser reads namespaces, so names come without their yt: or media: prefix;
                    // media:title repeats the entry's title.
                    String name = parser.getName();
                    // Each entry start begins a fresh item; tags seen outside an entry find item
                    // null and are dropped.
                    if (name.equals("entry")) {
                        item = new ContentValues();
                    } else if (item == null) {
                        // The feed's own title and dates are not items.
                    } else if (name.equals("videoId")) {
                        item.put("video_id", parser.nextText());
                    } else if (name.equals("title")) {
                        item.put("title", parser.nextText());
                    } else if (name.equals("published")) {
                        item.put("pubdate", parser.nextText());
                    } else if (name.equals("description")) {
                        item.put("description", parser.nextText());
                    } else if (name.equals("thumbnail")) {
                        // The thumbnail's URL is in its url attribute, not its text.
                        item.put("thumb", parser.getAttributeValue(null, "url"));
                    }
                } else if (event == XmlPullParser.END_TAG && parser.getName().equals("entry")) {
                    items.add(item);
                    item = null;
                }
            }
        } finally {
            // disconnect runs also when parsing throws, releasing the connection before the
            // exception leaves.
            connection.disconnect();
        }
        return items;
    }

    /**
     * Update-then-insert: an item whose channel and video id already exist is rewritten, otherwise
     * inserted; every row touched gets the same last_update stamp.
     */
    private void storeItems(long channelId, List<ContentValues> items, boolean removeItemsNotInFeed) {
        ContentResolver contentResolver = getContentResolver();
        String nowStr = DateUtils.formatNow();
        // args holds the channel id followed by each video id in feed order, matching the
        // placeholders of the delete clause one for one.
        List<String> args = new ArrayList<String>();
        args.add(Long.toString(channelId));
        StringBuilder videoIds = new StringBuilder();
        for (ContentValues item : items) {
            String videoId = item.getAsString("video_id");
            item.put("channel_id", channelId);
            item.put("last_update", nowStr);
            if (contentResolver.update(FeedContract.ChannelItems.CONTENT_URI, item, "channel_id = ? AND video_id = ?",
                    new String[]{Long.toString(channelId), videoId}) == 0) {
                contentResolver.insert(FeedContract.ChannelItems.CONTENT_URI, item);
            }
            args.add(videoId);
            // Builds one placeholder per item: for channel 5 with videos a and b, args is [5, a,
            // b] and the clause becomes channel_id = ? AND video_id NOT IN (?, ?).
            videoIds.append(videoIds.length() == 0 ? "?" : ", ?");
        }
        if (removeItemsNotInFeed) {
            contentResolver.delete(FeedContract.ChannelItems.CONTENT_URI, "channel_id = ? AND video_id NOT IN (" + videoIds + ")",
                    args.toArray(new String[args.size()]));
        }
    }
}

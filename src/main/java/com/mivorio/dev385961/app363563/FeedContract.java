package com.mivorio.dev385961.app363563;

import android.net.Uri;

/**
 * The feeds and their items as FeedProvider serves them.
 */
public final class FeedContract {
    public static final String AUTHORITY = "com.mivorio.dev385961.app363563.feeds";

    private FeedContract() {
    }

    /** One row a feed: _id, title, link (its URL) and last_update. */
    public static final class FeedItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/feeds");
    }

    /**
     * One row a video of a feed: _id, channel_id (the feed's _id), video_id, title, description,
     * pubdate, thumb and last_update.
     */
    public static final class ChannelItems {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/items");
    }
}

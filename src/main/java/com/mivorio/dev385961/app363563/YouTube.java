/*
 * Shows a YouTube feed's videos in a list, hidden behind a loading view until the base class
 * reports the feed ready. Each row binds the title, publish date, thumbnail and video id from the
 * base class's cursor, and a tap opens the video's URL through ACTION_VIEW. The analytics names
 * and parent screens come from resources.
 */
package com.mivorio.dev385961.app363563;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

/**
 * The videos of the YouTube feed named by R.string.YouTube_feed_url (or by the feed_url
 * preference, read in preference to it), newest first; tapping one opens it.
 */
public class YouTube extends YouTubeActivityBase {
    private final MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();

    @Override
    protected void setContentView() {
        setContentView(R.layout.youtube_main);
    }

    @Override
    protected String getFeedUrl() {
        // The feed_url value in this activity's own preferences file wins; without it the resource
        // URL is used.
        return getSharedPreferences("com.mivorio.dev385961.app363563.YouTube", 0)
                .getString("feed_url", getString(R.string.YouTube_feed_url));
    }

    @Override
    protected void showLoading() {
        findViewById(R.id.list).setVisibility(View.GONE);
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onFeedReady() {
        findViewById(R.id.loading).setVisibility(View.GONE);
        findViewById(R.id.list).setVisibility(View.VISIBLE);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks any of the four
     * columns; Glide loads the thumbnail URL asynchronously into the row's image view.
     */
    @Override
    protected void onBindItem(View view, Cursor cursor) {
        ((TextView) view.findViewById(android.R.id.text1)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        ((TextView) view.findViewById(android.R.id.text2)).setText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        Glide.with(this).load(cursor.getString(cursor.getColumnIndexOrThrow("thumb"))).into((ImageView) view.findViewById(R.id.thumbnail));
        final String videoId = cursor.getString(cursor.getColumnIndexOrThrow("video_id"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoId fills the format argument of R.string.YouTube_video_url, so that
                // resource must hold one placeholder for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.YouTube_video_url, videoId))));
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.YouTube_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "YouTube";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
}

/*
 * Lists a YouTube feed's videos from a content provider and refreshes the feed by starting
 * YouTubeService and listening for its broadcasts. refreshFeed inserts a row for the feed URL and
 * reads it back. If the row was updated within five minutes, it stops there; otherwise it
 * registers a response receiver and starts the service. The receivers hide the refresh menu item
 * while a fetch runs, then restore it, stamp last_update and call onFeedReady. A loader with id 1
 * queries the channel's items by channelId and passes them to swapCursor.
 */
package com.mivorio.dev385961.app363563;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;
import java.util.Date;

public abstract class YouTubeActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    public class YouTubeResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrl = intent.getStringExtra("URL");
            boolean starting = intent.getBooleanExtra("STARTING", false);
            // A FEED_STARTING action, or a processed broadcast for this feed flagged STARTING,
            // only means a fetch began; any other broadcast for this feed means the fetch
            // finished.
            if (intent.getAction().equals("com.mivorio.dev385961.app363563.intent.action.FEED_STARTING") || (feedUrl != null && feedUrl.equals(YouTubeActivityBase.feedUrl) && starting == true)) {
                hideRefreshItem();
            } else if (feedUrl != null && feedUrl.equals(YouTubeActivityBase.feedUrl)) {
                showRefreshItem();
                // Unregistering also clears responseReceiver, which is what allows refreshFeed to
                // run again.
                unregisterResponseReceiver();

                // Update the update time for this feed.
                String nowStr = DateUtils.formatNow();
                ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", nowStr);
                contentResolver.update(FeedContract.FeedItems.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});
            }
        }
    }

    public class YouTubeStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String feedUrl = intent.getStringExtra("URL");
            if (feedUrl != null && feedUrl.equals(YouTubeActivityBase.feedUrl)) {
                hideRefreshItem();
            }
        }
    }

    /**
     * Static, so the receivers compare broadcasts against the URL of the most recently created
     * instance.
     */
    private static String feedUrl;
    private YouTubeResponseReceiver responseReceiver;
    private YouTubeStartReceiver startReceiver;
    /**
     * Set from the inserted row's URI in refreshFeed and -1 until then; the loader's selection
     * uses whatever value it holds when the loader is created.
     */
    private long channelId = -1;

    int styleId = -1;
    private MenuItem refreshItem;
    /**
     * Remembers a hide request that arrived before the menu existed, so onCreateOptionsMenu can
     * apply it later.
     */
    private boolean refreshPending;

    protected abstract void onFeedReady();
    protected abstract String getFeedUrl();
    protected abstract void showLoading();

    private void registerStartReceiver() {
        // The null check means the onCreate and onResume calls register only once; onPause
        // unregisters the receiver and sets it back to null.
        if (startReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app363563.intent.action.FEED_STARTING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new YouTubeStartReceiver();
            registerReceiver(startReceiver, filter);
        }
    }

    public final void refreshFeed(boolean forceRefresh) {

        // A non-null responseReceiver means a fetch is already running, so overlapping refreshes
        // are dropped; a null or empty URL also stops here.
        if (responseReceiver != null || feedUrl == null || feedUrl.equals("")) {
            return;
        }

        ContentResolver contentResolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put("title", feedUrl);
        values.put("link", feedUrl);
        Uri newFeed = contentResolver.insert(FeedContract.FeedItems.CONTENT_URI, values);

        // Check here to see when this feed was last updated. If it has been updated in the last 5 minutes,
        // do not update it again.
        String nowStr = DateUtils.formatNow();
        boolean update = false;
        Cursor cursor = contentResolver.query(newFeed, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            // channelId is taken from the URI that insert returned, and only when that row can be
            // read back.
            channelId = ContentUris.parseId(newFeed);

            if (!forceRefresh) {
                String dateStr = cursor.getString(cursor.getColumnIndexOrThrow("last_update"));
                if (dateStr != null && !dateStr.equals("")) {
                    Date last = DateUtils.parseDate(dateStr);
                    int threshMinutes = 5;
                    if (last != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(last);
                        cal.add(Calendar.MINUTE, threshMinutes);
                        Date refreshDue = cal.getTime();
                        Date now = DateUtils.parseDate(nowStr);

                        // Updates when last_update plus five minutes is before now. For example,
                        // with last 10:00 and now 10:06, 10:05 is before 10:06, so it refreshes;
                        // at 10:03 it does not. An unparsable date also forces an update.
                        if (refreshDue == null || now == null || refreshDue.compareTo(now) < 0) {
                            update = true;
                        }
                    } else {
                        update = true;
                    }
                } else {
                    update = true;
                }
            } else {
                update = true; // Forcing refresh
            }
            cursor.close();

        }
        if (update) {
            // A forced refresh from the menu keeps the current list instead of showing the loading
            // view.
            if (!forceRefresh) {
                showLoading();
            }

            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app363563.intent.action.FEED_PROCESSED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            responseReceiver = new YouTubeResponseReceiver();
            registerReceiver(responseReceiver, filter);

            // Blank out the update value so that refreshing the page will show the loading screen.
            ContentValues blankValues = new ContentValues();
            blankValues.put("last_update", "");
            contentResolver.update(FeedContract.FeedItems.CONTENT_URI, blankValues, "_id=?", new String[]{"" + channelId});

            Intent intent = new Intent(this, YouTubeService.class);
            intent.putExtra("URL", feedUrl);
            intent.putExtra("CHANNEL_ID", channelId);
            // The service gets the URL, the row id its items belong to, and the
            // REMOVE_ITEMS_NOT_IN_FEED flag set to true.
            intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", true);
            startService(intent);
        } else {
            unregisterResponseReceiver();
        }
    }

    protected final void unregisterResponseReceiver() {
        if (responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    protected final void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    protected final void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Calls onFeedReady even before the menu exists, and clears any pending hide.
        onFeedReady();
        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before refreshFeed and the loader run, since both read feedUrl.
        feedUrl = getFeedUrl();

        if (styleId == -1) {
            styleId = AppColors.getStyleId(this);
        }

        // Set up broadcast receivers
        registerStartReceiver();

        refreshFeed(false);

        if (feedUrl != null && !feedUrl.equals("")) {
            // refreshFeed has already run, so channelId is set for the loader's query whenever the
            // feed row could be read.
            getSupportLoaderManager().initLoader(1, null, this);
        }
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {
                "_id",
                "title",
                "video_id",
                "description",
                "pubdate",
                "thumb"
        };

        String channelIdStr = Long.toString(channelId);
        String selection = "channel_id = ?";
        String[] selectionArgs = {channelIdStr};
        // A date stored under the channel id in this preferences file limits the list to items
        // whose last_update is at or after it; with nothing stored, every item of the channel is
        // shown.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev385961.app363563.YouTubeRefreshDates", Context.MODE_PRIVATE);
        String refreshDate = null;
        if (prefs != null) {
            refreshDate = prefs.getString(channelIdStr, null);
        }
        if (refreshDate != null) {
            selection += " AND last_update >= ?";
            selectionArgs = new String[]{channelIdStr, refreshDate};
        }

        // Show the associated media items based on the channelId
        return new android.support.v4.content.CursorLoader(this,
                FeedContract.ChannelItems.CONTENT_URI,
                projection,
                selection,
                selectionArgs,
                null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.youtube_options_menu, menu);
        refreshItem = menu.findItem(R.id.refresh);
        if (refreshPending) {
            hideRefreshItem();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> cursorLoader, Cursor cursor) {
        if(cursorLoader.getId() != 1) {
            return;
        }
        swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> cursorLoader) {
        // Passes null so the list stops using the cursor that the loader is releasing.
        swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh:
                // Menu refreshes are forced past the five-minute check, but are still dropped
                // while a fetch is running.
                refreshFeed(true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases both receivers and stops the service, so no fetch or broadcast outlives the
        // visible activity; showRefreshItem also restores the menu item and calls onFeedReady.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        showRefreshItem();

        stopService(new Intent(this, YouTubeService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        registerStartReceiver();
        // Registers the start receiver again after onPause dropped it, and checks again whether
        // the feed is stale.
        refreshFeed(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}

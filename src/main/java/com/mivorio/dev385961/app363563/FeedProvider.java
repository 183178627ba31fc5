/*
 * Keeps feeds and their items in two SQLite tables behind a content provider, and the URI matcher
 * picks the table for each call. A query on a single feed URI selects by the id in its path, and
 * item queries default to the newest pubdate first. Inserting a feed first looks up its link and
 * returns the stored row instead of adding a second one. Updates, deletes and inserts that add a
 * row notify observers of the URI, and each query cursor watches that same URI, so open lists
 * reload after a change.
 */
package com.mivorio.dev385961.app363563;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Keeps the feeds of FeedContract and their items in SQLite. Inserting a feed whose link is
 * already stored returns that feed's row; every change notifies the cursors of its URI.
 */
public class FeedProvider extends ContentProvider {
    /**
     * Codes the matcher returns; FEED_ID matches "feeds/" followed by a number, such as feeds/7.
     */
    private static final int FEEDS = 1;
    private static final int FEED_ID = 2;
    private static final int ITEMS = 3;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(FeedContract.AUTHORITY, "feeds", FEEDS);
        uriMatcher.addURI(FeedContract.AUTHORITY, "feeds/#", FEED_ID);
        uriMatcher.addURI(FeedContract.AUTHORITY, "items", ITEMS);
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Version 1 of the schema; onUpgrade does nothing, so raising this number would leave
            // the existing tables as they are.
            super(context, "feeds.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE feeds (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, link TEXT, last_update TEXT)");
            db.execSQL("CREATE TABLE items (_id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER, video_id TEXT, title TEXT, description TEXT, pubdate TEXT, thumb TEXT, last_update TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Every URI that is not ITEMS, including FEED_ID and unmatched ones, maps to the feeds table,
     * so update and delete on feeds/7 act only on the given selection.
     */
    private static String getTable(Uri uri) {
        return uriMatcher.match(uri) == ITEMS ? "items" : "feeds";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // For feeds/7 the caller's selection and arguments are replaced by "_id = ?" with "7".
        if (uriMatcher.match(uri) == FEED_ID) {
            cursor = helper.getReadableDatabase().query("feeds", projection, "_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, sortOrder);
        } else {
            // The newest videos first, as the feed lists them.
            if (sortOrder == null && uriMatcher.match(uri) == ITEMS) {
                sortOrder = "pubdate DESC";
            }
            cursor = helper.getReadableDatabase().query(getTable(uri), projection, selection, selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String table = getTable(uri);
        if (table.equals("feeds")) {
            // A stored row with the same link, say _id 3, yields feeds/3 with no insert and no
            // change notification.
            Cursor cursor = db.query("feeds", new String[]{"_id"}, "link = ?",
                    new String[]{values.getAsString("link")}, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    return ContentUris.withAppendedId(FeedContract.FeedItems.CONTENT_URI, cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        // SQLite returns -1 when the insert fails, and that value is appended to the returned URI
        // as is.
        long id = db.insert(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(getTable(uri), values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(getTable(uri), selection, selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}

/*
 * Tests the two IntentService playlist managers, Audio43246_PlaylistManager and
 * Audio97145_PlaylistManager, with the same actions: expanding a playlist from track arrays in
 * resources, saving it to a file, and loading it back with a status for a missing or old file. The
 * helper handle builds an intent from a manager's action prefix and the shared extras, then runs
 * handleIntent. Every local broadcast whose action is a listed result under either prefix is
 * collected in order, so received gives the sequence of results. Each manager keeps its playlist
 * in static state (setCurrentPlaylist, setLoadedPlaylist), which tests set before acting and read
 * afterwards. Two more tests serve M3U and PLS files from a local HttpServer to check that
 * Playlist.Builder expands remote entries.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the extra keys both managers use. handle appends FILENAME, the four resource array
     * ids and SAVE_AFTER_EXPANDING, and results come back as PLAYLIST_ID and STATUS under the same
     * prefix.
     */
    private static final String EXTRA = "com.mivorio.dev385961.app363563.PlaylistManager.extra.";
    /**
     * Broadcasts in arrival order. JUnit makes a new test instance per test, so each test starts
     * with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Registers 2 prefixes × 5 names = 10 actions, e.g. prefix + "broadcast.PLAYLIST_SAVED".
        for (String prefix : new String[]{Audio43246_PlaylistManager.getActionPrefix(), Audio97145_PlaylistManager.getActionPrefix()}) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + name);
            }
        }
        // An intent matches only if all its categories are in the filter, so this lets broadcasts
        // that carry CATEGORY_DEFAULT still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Class<? extends IntentService> manager, String prefix, String action, String filename) {
        // Builds an explicit intent aimed at the manager class with the action prefix + "action."
        // + action, e.g. prefix + "action.EXPAND".
        Intent intent = new Intent(prefix + "action." + action, null, context, manager);
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playback_sample_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playback_sample_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playback_sample_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playback_sample_track_types);
        // With SAVE_AFTER_EXPANDING set, EXPAND is followed by a save, which is why each expand
        // yields PLAYLIST_EXPANDED then PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        // handleIntent runs the manager's work on the test thread rather than on a service worker
        // thread.
        Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    private List<String> received() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps only the text after the last dot, so prefix + "broadcast.PLAYLIST_SAVED"
            // becomes "PLAYLIST_SAVED". The prefix is dropped, so only the order tells the two
            // managers apart.
            names.add(action.substring(action.lastIndexOf('.') + 1));
        }
        return names;
    }

    /**
     * A playlist with a path but no tracks, which EXPAND fills from the track arrays.
     */
    private Playlist emptyPlaylist() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "playback/sample";
        return builder.build();
    }

    @Test
    public void expandsThePlaylistFromTheTrackArraysAndSavesIt() throws Exception {
        // Manager 43246 runs first, so its two broadcasts come before those of 97145.
        Audio43246_PlaylistManager.setCurrentPlaylist(emptyPlaylist());
        handle(Audio43246_PlaylistManager.class, Audio43246_PlaylistManager.getActionPrefix(), "EXPAND", "Audio43246_playlist.json");
        Audio97145_PlaylistManager.setLoadedPlaylist(emptyPlaylist());
        handle(Audio97145_PlaylistManager.class, Audio97145_PlaylistManager.getActionPrefix(), "EXPAND", "Audio97145_playlist.json");

        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
        for (Playlist playlist : new Playlist[]{Audio43246_PlaylistManager.getCurrentPlaylist(), Audio97145_PlaylistManager.getLoadedPlaylist()}) {
            // Both expanded playlists hold the three sample tracks, and folder is expected as
            // "playback" for the path "playback/sample".
            assertEquals(3, playlist.size());
            assertEquals("Tone C", playlist.getItem(2).title);
            assertEquals("playback", playlist.folder);
        }
        assertTrue(Audio43246_PlaylistManager.isSaved(context));
        assertTrue(Audio97145_PlaylistManager.isSaved(context));
        // The saved file is looked up by its FILENAME under getFilesDir.
        assertTrue(new File(context.getFilesDir(), "Audio97145_playlist.json").exists());
    }

    @Test
    public void savesThePlaylistAndLoadsItBack() {
        Playlist playlist = AudioServiceTest.samplePlaylist(context);
        // Current index, repeat mode and shuffle are set before saving, so a reload must restore
        // state and order as well as the items.
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.shuffle();
        String[] prefixes = {Audio43246_PlaylistManager.getActionPrefix(), Audio97145_PlaylistManager.getActionPrefix()};
        Audio43246_PlaylistManager.setCurrentPlaylist(playlist);
        handle(Audio43246_PlaylistManager.class, prefixes[0], "SAVE", "Audio43246_playlist.json");
        Audio97145_PlaylistManager.setLoadedPlaylist(playlist);
        handle(Audio97145_PlaylistManager.class, prefixes[1], "SAVE", "Audio97145_playlist.json");
        // Clearing both static playlists means the checks below can only pass if the LOAD actions
        // set them from the files.
        Audio43246_PlaylistManager.setCurrentPlaylist(null);
        Audio97145_PlaylistManager.setLoadedPlaylist(null);

        handle(Audio43246_PlaylistManager.class, prefixes[0], "LOAD", "Audio43246_playlist.json");
        handle(Audio97145_PlaylistManager.class, prefixes[1], "LOAD", "Audio97145_playlist.json");

        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_LOADED"), received());
        // Index 3 is the second PLAYLIST_LOADED, from 97145, and it carries the saved playlist's
        // id.
        assertEquals(playlist.id, broadcasts.get(3).getStringExtra(EXTRA + "PLAYLIST_ID"));
        for (Playlist loaded : new Playlist[]{Audio43246_PlaylistManager.getCurrentPlaylist(), Audio97145_PlaylistManager.getLoadedPlaylist()}) {
            assertTrue(loaded.matches(playlist));
            assertTrue(loaded.hasSameOrder(playlist));
            assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
            assertEquals(AudioItem.TrackType.ASSET, loaded.getItem(0).type);
        }
        // A file written moments ago reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio97145_PlaylistManager.readStatus(context));
    }

    @Test
    public void aMissingOrStalePlaylistFileIsNotLoaded() {
        // No file has been saved yet in this test, so both loads report NOT_FOUND in STATUS.
        handle(Audio43246_PlaylistManager.class, Audio43246_PlaylistManager.getActionPrefix(), "LOAD", "Audio43246_playlist.json");
        handle(Audio97145_PlaylistManager.class, Audio97145_PlaylistManager.getActionPrefix(), "LOAD", "Audio97145_playlist.json");
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), received());
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));

        Audio97145_PlaylistManager.setLoadedPlaylist(AudioServiceTest.samplePlaylist(context));
        handle(Audio97145_PlaylistManager.class, Audio97145_PlaylistManager.getActionPrefix(), "SAVE", "Audio97145_playlist.json");
        // Back-dates the file by 2 × 86400000 ms, i.e. two days. The broadcasts so far are 0 and 1
        // NOT_FOUND and 2 SAVED, so index 3 is the reload's result, with STATUS "STALE".
        new File(context.getFilesDir(), "Audio97145_playlist.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        handle(Audio97145_PlaylistManager.class, Audio97145_PlaylistManager.getActionPrefix(), "LOAD", "Audio97145_playlist.json");
        assertEquals("STALE", broadcasts.get(3).getStringExtra(EXTRA + "STATUS"));
    }

    /** Serves this file on 127.0.0.1 at this path. */
    private static HttpServer serve(String path, String file) throws Exception {
        // Port 0 lets the system pick a free port, which callers read back with
        // getAddress().getPort(). Any request under the path gets status 200 and the same UTF-8
        // body, and callers stop the server in finally.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = file.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void expandingFetchesARemotePlaylistIntoItsEntries() throws Exception {
        // The M3U has one entry titled by #EXTINF and one without a title.
        HttpServer server = serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,First Radio\nhttp://127.0.0.1/one\nhttp://127.0.0.1/two\n");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist playlist = new Playlist.Builder("playback/radio", "Radio").addTracks(
                    new String[]{"tone_a.wav", base + "/radio.m3u"}, new String[]{"Tone A", "Radio"}, null,
                    new String[]{"asset", "playlist"}).build();
            // tone_a.wav plus the two remote entries makes 3. Entry 1 takes the EXTINF title,
            // while entry 2 has none and falls back to the track's own title "Radio" with a stream
            // type.
            assertEquals(3, playlist.size());
            assertEquals("First Radio", playlist.getItem(1).title);
            assertEquals("Radio", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).type.isStream());

            // No context matches /missing.m3u, so the server answers 404, and build is expected to
            // return null.
            assertNull(new Playlist.Builder("playback/radio", "Radio").addTracks(
                    new String[]{base + "/missing.m3u"}, null, null, new String[]{"playlist"}).build());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void eachEntryOfAPlsPlaylistTakesItsTitle() throws Exception {
        // Three File entries, with titles only for the first two; NumberOfEntries comes last.
        HttpServer server = serve("/radio.pls", "[playlist]\nFile1=http://127.0.0.1/one\nTitle1=First Radio\nFile2=http://127.0.0.1/two\n"
                + "Title2=Second Radio\nFile3=http://127.0.0.1/three\nNumberOfEntries=3\n");
        try {
            Playlist playlist = new Playlist.Builder("playback/radio", "Radio").addTracks(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/radio.pls"}, new String[]{"Radio"}, null,
                    new String[]{"playlist"}).build();
            assertEquals(3, playlist.size());
            assertEquals("First Radio", playlist.getItem(0).title);
            assertEquals("Second Radio", playlist.getItem(1).title);
            // File3 has no Title3 and so falls back to "Radio", and entry 1's uri is the value of
            // File2.
            assertEquals("Radio", playlist.getItem(2).title);
            assertEquals("http://127.0.0.1/two", playlist.getItem(1).uri);
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Drives AudioCacheService and AudioCacheUpdater under Robolectric against a local HTTP server
 * that serves a whole track, a 404, an HTML page and a track that stalls after 1000 bytes. Tests
 * start the service by calling onStartCommand on one ServiceController and watch it through the
 * local broadcasts it sends and the notification it posts. They then call await, which pumps the
 * main looper and runs any IntentService that gets started, until a condition holds. Each test
 * begins with both cache file names reset and ends with its services destroyed and its receivers
 * unregistered.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev385961.app363563.";
    /**
     * Filled in setUp with each index cast to a byte, so the bytes repeat 0 to 255 (index 300
     * holds 44); the server serves it with a fixed Content-Length of 40000.
     */
    private static final byte[] TRACK = new byte[40000];

    private Application app;
    private HttpServer server;
    /**
     * Written by the server's handler thread and read by the test thread, hence volatile.
     */
    private volatile String acceptHeader;
    /**
     * Holds the /slow.mp3 response after its first 1000 bytes until counted down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Starts of services that are not IntentServices, such as the play intent, are recorded here
     * and never run.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    /**
     * One controller per service class name, reused for later starts of the same class.
     */
    private final Map<String, ServiceController<?>> helpers = new HashMap<>();
    private Notification progressNotification;
    private ServiceController<AudioCacheService> controller;
    /**
     * Shared by the service and every helper so each start gets a new id.
     */
    private int startId = 1;

    @Before
    public void setUp() throws Exception {
        app = (Application) MivorioApplication.getAppContext();
        for (int i = 0; i < TRACK.length; i++) TRACK[i] = (byte) i;
        // Port 0 binds a free port, which url reads back from the server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The length argument sets Content-Length, so download progress can reach exactly
            // TRACK.length.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(TRACK); }
        });
        server.createContext("/missing.mp3", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // A 200 with an HTML type, which the test expects the cache to refuse.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            byte[] page = "<html></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Content-Length announces the full track though the body stops at 1000 bytes, so the
            // client keeps waiting for the rest.
            exchange.sendResponseHeaders(200, TRACK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(TRACK, 0, 1000);
                out.flush();
                slowRelease.await(10, TimeUnit.SECONDS);
                out.write(TRACK, 1000, TRACK.length - 1000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();

        for (String name : new String[] {"audio_cache.dat", "Audio43246_cache.dat"}) {
            // Both cache file names get a null entry through putCacheMap before each test, so each
            // test starts with no map recorded for them.
            AudioCacheService.putCacheMap(name, null);
        }
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        // An intent matches only if every category it has is in the filter, so DEFAULT is added
        // for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    // Registered after the service's own receiver: sees the notification that the service posted
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-read on each PROGRESS broadcast, so after the download the field holds the
            // notification as of the last progress update.
            progressNotification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
        }
    };

    @After
    public void tearDown() {
        // Released before the server stops so that a /slow.mp3 handler still waiting on the latch
        // can finish.
        slowRelease.countDown();
        server.stop(0);
        // Helpers are destroyed before the main service, then both receivers are unregistered.
        for (ServiceController<?> helper : helpers.values()) helper.destroy();
        if (controller != null) controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService with the intent, as the audio screens do, the first time creating it. */
    private AudioCacheService start(String action, String uri) {
        // Actions take the form prefix + AudioCache.action. + name, and the URI travels as the
        // FROM_URI extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        if (uri != null) intent.putExtra(P + "extra.FROM_URI", uri);
        return start(intent);
    }

    private AudioCacheService start(Intent intent) {
        // Only the first call creates the service and registers progressReceiver; later calls
        // reuse the same instance.
        if (controller == null) {
            controller = Robolectric.buildService(AudioCacheService.class, intent).create();
            IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, filter);
        }
        // onStartCommand is called directly with a rising start id, as the system would call it
        // for each startService.
        controller.get().onStartCommand(intent, 0, startId++);
        return controller.get();
    }

    /** Runs the services that were started (one instance each, as Android does) until the condition holds. */
    @SuppressWarnings("unchecked")
    private void await(String what, BooleanSupplier condition) throws Exception {
        // Ten-second deadline, the same as the slow handler's latch wait.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling the main looper delivers queued broadcasts and runs main-thread work before
            // started services are examined.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> type;
                try {
                    // A class that is not on the test's class path becomes Object, so it is only
                    // recorded.
                    type = Class.forName(started.getComponent().getClassName());
                } catch (ClassNotFoundException e) {
                    type = Object.class;
                }
                if (!IntentService.class.isAssignableFrom(type)) {
                    otherServices.add(started);
                    continue;
                }
                ServiceController<?> helper = helpers.get(type.getName());
                if (helper == null) {
                    helper = Robolectric.buildService((Class<? extends Service>) type, started).create();
                    helpers.put(type.getName(), helper);
                }
                // Each start goes to the reused controller with a fresh id; an IntentService then
                // handles it on its own worker thread, which is why the loop sleeps and polls.
                helper.withIntent(started).startCommand(0, startId++);
            }
            // A second idle delivers what those starts broadcast before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The failure message lists the broadcasts received so far.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + ": " + broadcasts);
            Thread.sleep(10);
        }
    }

    private Intent broadcast(String action) {
        // Returns the first broadcast with the action, so tests that reuse an action clear the
        // list first.
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) return intent;
        }
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // The STATUS extras of every STATUS_CHANGE broadcast, in the order received.
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return statuses;
    }

    private AudioCacheService download(String uri) throws Exception {
        AudioCacheService service = start("DOWNLOAD", uri);
        await("DOWNLOADED", () -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);
        return service;
    }

    @Test
    public void downloadsTheTrackIntoTheCacheAndPlaysIt_thenFindsItAlreadyInCache() throws Exception {
        String uri = url("/track.mp3");
        // The play intent names AudioService by class, is wrapped in a PendingIntent and passed as
        // the autoplay target.
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 7, play, 0));
        AudioCacheService service = start(intent);
        await("DOWNLOADED", () -> broadcast("AudioCache.broadcast.DOWNLOADED") != null);

        String path = broadcast("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertTrue(path.startsWith(new File(app.getCacheDir(), "audio").getPath()));
        assertArrayEquals(TRACK, Files.readAllBytes(new File(path).toPath()));
        // The server recorded the Accept header of the download request.
        assertEquals("audio/*", acceptHeader);
        // Exactly these three statuses, in this order, for a fresh download.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getItemPath(uri));
        assertNotNull(progressNotification);
        // Progress and max both equal to the track length mean the notification's last update
        // covered the whole body.
        assertEquals(TRACK.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(TRACK.length, progressNotification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The pending play intent ends as a started service that await records rather than runs.
        assertEquals(P + "audio.action.PLAY", otherServices.get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());

        // broadcasts is not cleared, so the wait keys on ALREADY_IN_CACHE, which the earlier
        // DOWNLOADED can't satisfy.
        start("DOWNLOAD", uri);
        await("ALREADY_IN_CACHE", () -> broadcast("AudioCache.broadcast.ALREADY_IN_CACHE") != null);
        assertEquals(path, broadcast("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndBroadcastsDeleted() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheService service = download(uri);
        String path = service.getItemPath(uri);

        start("DELETE", uri);
        await("DELETED", () -> broadcast("AudioCache.broadcast.DELETED") != null);
        assertFalse(new File(path).exists());
        assertEquals(path, broadcast("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.isItemCached(uri));
        // After a delete the item stays in the map, with status READY.
        assertEquals(CacheItem.TransferStatus.READY, service.getItem(uri).status);
    }

    @Test
    public void refusedAndUnacceptableDownloadsEndInError() throws Exception {
        for (String name : new String[] {"/missing.mp3", "/page.mp3"}) {
            String uri = url(name);
            // Cleared each round so the first URL's ERROR doesn't satisfy the second wait; the
            // same service instance handles both URLs.
            broadcasts.clear();
            AudioCacheService service = start("DOWNLOAD", uri);
            await("ERROR", () -> broadcast("AudioCache.broadcast.ERROR") != null);
            assertEquals(CacheItem.TransferStatus.ERROR, service.getItem(uri).status);
            assertFalse(service.isItemCached(uri));
            // Neither the final file nor its .part companion may be left behind.
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(new File(service.getItemPath(uri) + ".part").exists());
            assertTrue(shadowOf(service).isForegroundStopped());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = url("/slow.mp3");
        AudioCacheService service = start("DOWNLOAD", uri);
        // DOWNLOADING arrives while the server holds the body after 1000 bytes.
        await("DOWNLOADING", () -> broadcast("AudioCache.broadcast.DOWNLOADING") != null);
        service.cancelDownload(uri);
        // Waits until a FileDownloader controller exists and no start is queued, so the cancel
        // request has been delivered.
        await("CANCEL sent", () -> helpers.get(FileDownloader.class.getName()) != null && shadowOf(app).peekNextStartedService() == null);
        // Releasing the rest lets the blocked read return, so the download can notice the cancel.
        slowRelease.countDown();
        await("CANCELLED", () -> service.getItem(uri).status == CacheItem.TransferStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
        assertFalse(new File(service.getItemPath(uri) + ".part").exists());
    }

    @Test
    public void saveCacheWritesTheMapAndLoadCacheReadsItBack() throws Exception {
        String uri = url("/track.mp3");
        AudioCacheService service = download(uri);
        String path = service.getItemPath(uri);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // The FILENAME extra names the file the map is written to.
        save.putExtra(P + "extra.FILENAME", "audio_cache.dat");
        start(save);
        await("SAVED", () -> broadcast("AudioCache.broadcast.SAVED") != null);
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());

        // A new service, as after a restart of the app, bound the way the audio screens bind it
        controller.destroy();
        controller = null;
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        broadcasts.clear();
        service = start("START", null);
        // onBind returns a ServiceBinder whose serviceRef yields the service instance, as a
        // binding screen would get it.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(null)).serviceRef.get();
        bound.switchToFile("audio_cache.dat");
        await("LOADED", () -> broadcast("AudioCache.broadcast.LOADED") != null);
        assertTrue(bound.isItemCached(uri));
        assertEquals(path, bound.getItemPath(uri));

        broadcasts.clear();
        // The flag is changed only in memory; LOAD_CACHE rereads the file, where the item is still
        // flagged, so it counts as cached again afterwards.
        bound.setItemFlag(uri, false);
        start("LOAD_CACHE", null);
        await("LOADED", () -> broadcast("AudioCache.broadcast.LOADED") != null);
        assertEquals("audio_cache.dat", broadcast("AudioCache.broadcast.LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(bound.isItemCached(uri));
    }

    @Test
    public void loadAndMergeTakesTheLegacyFileIntoTheCurrentCacheAndDeletesIt() throws Exception {
        File track = new File(app.getCacheDir(), "legacy.mp3");
        Files.write(track.toPath(), TRACK);
        AudioCacheMap legacy = new AudioCacheMap();
        legacy.setFilePath("http://legacy/track.mp3", track.getPath());
        legacy.setFlag("http://legacy/track.mp3", true);
        legacy.setStatus("http://legacy/track.mp3", CacheItem.TransferStatus.DOWNLOADED);
        // A fresh TaskMonitor is never cancelled, so the save runs to the end.
        legacy.save(app, "Audio43246_cache.dat", new TaskMonitor());

        AudioCacheService service = start("START", null);
        service.switchToFile("audio_cache.dat");
        // Merges the legacy file's items into the map switched to just before.
        service.loadAndMerge("Audio43246_cache.dat");
        await("LOADED", () -> broadcast("AudioCache.broadcast.LOADED") != null);
        // Deleting the legacy file may come after LOADED, so it gets its own wait.
        await("legacy file deleted", () -> !app.getFileStreamPath("Audio43246_cache.dat").exists());
        assertTrue(service.isItemCached("http://legacy/track.mp3"));
        // The merged item keeps its legacy path; the file is not moved into the audio directory.
        assertEquals(track.getPath(), service.getItemPath("http://legacy/track.mp3"));

        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        // Without a FILENAME extra the save is expected to go to the file the service switched to,
        // which loading it below checks.
        start(save);
        await("SAVED", () -> broadcast("AudioCache.broadcast.SAVED") != null);
        AudioCacheMap current = new AudioCacheMap();
        current.load(app, "audio_cache.dat", null);
        assertTrue(current.isCached("http://legacy/track.mp3"));
    }

    @Test
    public void setDownloadedMarksTheItemInAnotherCacheFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap();
        other.setStatus("http://host/kept.mp3", CacheItem.TransferStatus.QUEUED);
        other.save(app, "other_cache.dat", null);

        Intent intent = new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class);
        intent.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other_cache.dat");
        intent.putExtra(P + "extra.KEY", "http://host/track.mp3");
        intent.putExtra(P + "extra.PATH", "/cache/audio/track.mp3");
        // Starts the updater through the application; await finds the start on the shadow and runs
        // it.
        app.startForegroundService(intent);
        await("Updater SAVED", () -> broadcast("AudioCacheUpdater.broadcast.SAVED") != null);

        other.load(app, "other_cache.dat", null);
        CacheItem item = other.getItem("http://host/track.mp3");
        assertTrue(item.playable);
        assertEquals(CacheItem.TransferStatus.DOWNLOADED, item.status);
        assertEquals("/cache/audio/track.mp3", item.path);
        // The file's other item keeps its QUEUED status.
        assertEquals(CacheItem.TransferStatus.QUEUED, other.getStatus("http://host/kept.mp3"));
    }
}

/*
 * Tests the YouTube screen against a local HttpServer serving an Atom feed at /feed and PNG
 * thumbnails under /thumb/, with the app's "feed_url" preference pointed at it before each test.
 * Opening the screen starts YouTubeService, which runStartedService runs by hand; the results
 * reach the list later, so shownTitles polls layout until the expected titles appear. The cases
 * cover listing, thumbnails when one fails, reuse of stored items within five minutes, refresh, a
 * failed fetch, grid columns on a wide screen and opening a video. feed, fetches and thumbRequests
 * are shared between the server's threads and the test thread.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {
    private HttpServer server;
    /**
     * Read by the server thread on each /feed request; null makes it answer 500 with no body.
     */
    private volatile String feed;
    /**
     * Number of /feed requests, compared with the expected totals after refreshes.
     */
    private volatile int fetches;
    /**
     * Copy-on-write so the server thread can add paths while the test thread streams over them.
     */
    private final List<String> thumbRequests = new CopyOnWriteArrayList<>();
    private Application app;

    /**
     * Builds Atom XML with one entry per id, each with its videoId, the title "Video <id>" and a
     * thumbnail URL on this server, so it must be called after the server has started. Dates fall
     * from first to last: for two ids the first gets 2024-01-02 and the second 2024-01-01, so feed
     * order is newest first. The day stays a two-digit date only for up to nine ids.
     */
    private String feed(String... videos) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\" xmlns=\"http://www.w3.org/2005/Atom\">\n"
                + " <title>Channel</title><published>2020-01-01T00:00:00+00:00</published>\n");
        for (int i = 0; i < videos.length; i++) {
            xml.append(" <entry><id>yt:video:").append(videos[i]).append("</id><yt:videoId>").append(videos[i])
                    .append("</yt:videoId><title>Video ").append(videos[i]).append("</title>")
                    .append("<published>2024-01-0").append(videos.length - i).append("T10:00:00+00:00</published>")
                    .append("<media:group><media:title>Video ").append(videos[i]).append("</media:title>")
                    .append("<media:thumbnail url=\"http://127.0.0.1:").append(server.getAddress().getPort()).append("/thumb/").append(videos[i]).append(".png\" width=\"480\" height=\"360\"/>")
                    .append("<media:description>About ").append(videos[i]).append("</media:description></media:group></entry>\n");
        }
        return xml.append("</feed>\n").toString();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, read back later with getAddress().getPort().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            fetches++;
            byte[] body = feed == null ? new byte[0] : feed.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which is used when feed is null.
            exchange.sendResponseHeaders(feed == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/thumb/", exchange -> {
            // Records every thumbnail path requested. Only /thumb/aaa.png gets a 4×3 PNG; any
            // other path gets 404 with no body.
            thumbRequests.add(exchange.getRequestURI().getPath());
            BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            boolean found = exchange.getRequestURI().getPath().equals("/thumb/aaa.png");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(found ? png.toByteArray() : new byte[0]);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously, so the URL is in place before any screen
        // opens.
        app.getSharedPreferences("com.mivorio.dev385961.app363563.YouTube", 0).edit()
                .putString("feed_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed").commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private YouTube open() {
        return Robolectric.buildActivity(YouTube.class, new Intent(app, YouTube.class)).setup().get();
    }

    /** Runs the YouTubeService that the screen started, as the system would, and delivers its broadcasts. */
    private void runStartedService() {
        // Takes the next service intent Robolectric recorded, failing if the screen started none.
        // It then builds YouTubeService with that intent, calls onHandleIntent on the test thread,
        // and idles the main looper so its broadcasts are delivered.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull("no fetch started", intent);
        YouTubeService service = Robolectric.buildService(YouTubeService.class, intent).create().get();
        service.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
    }

    /** The titles the list shows once the loader has delivered the expected ones (or the last ones after a wait). */
    private static List<String> shownTitles(YouTube screen, String... expected) throws InterruptedException {
        RecyclerView list = screen.findViewById(R.id.list);
        List<String> titles = new ArrayList<>();
        // Tries up to 300 times with 10 ms sleeps, about 3 s. Each try measures and lays out the
        // list at 480×800 so the RecyclerView binds its rows, then reads each row's text1. If the
        // titles never match, the last ones seen are returned so the assertion shows the actual
        // list.
        for (int wait = 0; wait < 300 && !titles.equals(Arrays.asList(expected)); wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            titles.clear();
            for (int i = 0; i < list.getChildCount(); i++) {
                titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
            }
        }
        return titles;
    }

    @Test
    public void openingFetchesTheFeedAndListsItsVideos() throws Exception {
        feed = feed("aaa", "bbb");
        YouTube screen = open();
        // The loading view shows before any fetch has run.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loading).getVisibility());

        runStartedService();
        assertEquals(Arrays.asList("Video aaa", "Video bbb"), shownTitles(screen, "Video aaa", "Video bbb"));
        // Once the titles arrive, loading is GONE and the list is VISIBLE.
        assertEquals(View.GONE, screen.findViewById(R.id.loading).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.list).getVisibility());
    }

    @Test
    public void rowsShowTheirVideosThumbnailsAndKeepTheirTextWhenOneFails() throws Exception {
        feed = feed("aaa", "bbb");
        YouTube screen = open();
        runStartedService();
        shownTitles(screen, "Video aaa", "Video bbb");
        RecyclerView list = screen.findViewById(R.id.list);
        ImageView thumbnail = list.getChildAt(0).findViewById(R.id.thumbnail);
        // Waits up to 300 × 10 ms for row 0's thumbnail to receive a drawable.
        for (int wait = 0; wait < 300 && thumbnail.getDrawable() == null; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(thumbnail.getDrawable());
        // Sorting and removing duplicates makes the check independent of request order and
        // repeats; both thumbnails must have been asked for.
        assertEquals(Arrays.asList("/thumb/aaa.png", "/thumb/bbb.png"), thumbRequests.stream().sorted().distinct().collect(Collectors.toList()));
        // bbb's thumbnail got a 404, so its row has no drawable but keeps its title.
        assertNull(((ImageView) list.getChildAt(1).findViewById(R.id.thumbnail)).getDrawable());
        assertEquals("Video bbb", ((TextView) list.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void openingAgainWithinFiveMinutesShowsTheStoredListWithoutFetching() throws Exception {
        feed = feed("aaa", "bbb");
        open();
        runStartedService();

        YouTube again = open();
        // The second open within five minutes starts no service, and fetches stays at 1.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList("Video aaa", "Video bbb"), shownTitles(again, "Video aaa", "Video bbb"));
        assertEquals(1, fetches);
    }

    @Test
    public void refreshFetchesAgainAndDropsVideosNoLongerInTheFeed() throws Exception {
        feed = feed("aaa", "bbb");
        YouTube screen = open();
        runStartedService();
        shownTitles(screen, "Video aaa", "Video bbb");

        // The new feed drops bbb and puts ccc first, as the newer entry.
        feed = feed("ccc", "aaa");
        ShadowLooper.idleMainLooper();
        // The refresh view is looked up from the window's decor view.
        screen.getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        runStartedService();
        assertEquals(Arrays.asList("Video ccc", "Video aaa"), shownTitles(screen, "Video ccc", "Video aaa"));
        // One fetch on opening plus one on refresh.
        assertEquals(2, fetches);
    }

    @Test
    @Config(qualifiers = "w800dp")
    public void aWideListKeepsItsColumnsWhenItIsAttachedAgain() throws Exception {
        feed = feed("aaa");
        YouTube screen = open();
        runStartedService();
        RecyclerView list = screen.findViewById(R.id.list);
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        for (int wait = 0; wait < 300 && grid.getSpanCount() == 1; wait++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(2, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        assertEquals(2, grid.getSpanCount());
    }

    @Test
    public void tappingAVideoOpensItByItsVideoId() throws Exception {
        feed = feed("aaa", "bbb");
        YouTube screen = open();
        runStartedService();
        shownTitles(screen, "Video aaa", "Video bbb");

        RecyclerView list = screen.findViewById(R.id.list);
        // Tapping the second row starts ACTION_VIEW on the watch URL built from that entry's
        // videoId, bbb.
        list.getChildAt(1).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.youtube.com/watch?v=bbb", started.getDataString());
    }

    @Test
    public void aFeedStoredMoreThanFiveMinutesAgoIsFetchedAgainOnOpening() throws Exception {
        feed = feed("aaa");
        open();
        runStartedService();

        // last_update is written as UTC "yyyy-MM-dd HH:mm:ss". Setting it to 6 × 60 × 1000 =
        // 360000 ms ago, on every row since the selection is null, is past the five-minute limit,
        // so the next open fetches again.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ContentValues values = new ContentValues();
        values.put("last_update", format.format(new Date(System.currentTimeMillis() - 6 * 60 * 1000)));
        app.getContentResolver().update(FeedContract.FeedItems.CONTENT_URI, values, null, null);

        feed = feed("bbb");
        YouTube again = open();
        runStartedService();
        // The refetched feed holds only bbb, so the stored aaa is no longer listed.
        assertEquals(Arrays.asList("Video bbb"), shownTitles(again, "Video bbb"));
    }

    @Test
    public void aFailedFetchKeepsTheStoredListAndLetsRefreshFetchAgain() throws Exception {
        feed = feed("aaa");
        YouTube screen = open();
        runStartedService();
        shownTitles(screen, "Video aaa");

        // A null feed makes the server answer 500. After that failed refresh the list still shows
        // aaa.
        feed = null;
        ShadowLooper.idleMainLooper();
        screen.getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        runStartedService();
        assertEquals(Arrays.asList("Video aaa"), shownTitles(screen, "Video aaa"));

        // A further refresh still starts a service, so a failure does not block later fetches.
        // fetches stays 2 because that service is never run.
        screen.getWindow().getDecorView().findViewById(R.id.refresh).performClick();
        assertNotNull(shadowOf(app).getNextStartedService());
        assertEquals(2, fetches);
    }
}

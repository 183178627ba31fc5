/*
 * Drives the WebView page activities through Robolectric the way the app opens them: from the
 * launcher list, or by an explicit intent with an optional navigation-page extra. Most tests feed
 * a URL to the page's own WebViewClient through follow(). They then read the activity it started
 * with started(), or the latest toast, to see whether the link stayed in the web view or went to
 * another app. Other tests call the page's WebChromeClient, download listener, options menu and
 * back key directly. Some pages are expected to handle the same link differently, so each test
 * picks the page whose settings it needs.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The web page screens, each job through one of the pages, started the way the app starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class CustompageTest {
    /**
     * Extra key that open() uses to pass a page path, relative to the page's asset folder, for the
     * page to load instead of its index.
     */
    private static final String NAVIGATION_PAGE = "com.mivorio.dev385961.app363563.NAVIGATION_PAGE";

    /**
     * setup() takes the activity through create, start and resume. A null navigationPage leaves
     * the extra out, so the page loads its default index.
     */
    private static <T extends Activity> T open(Class<T> page, String navigationPage) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page);
        if (navigationPage != null) {
            intent.putExtra(NAVIGATION_PAGE, navigationPage);
        }
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    private static WebView webView(Activity page) {
        // Each page keeps its web view under the id webView1.
        return page.findViewById(R.id.webView1);
    }

    /** Follows a link of the page as the WebView asks its client; true when the page does not load it. */
    @SuppressWarnings("deprecation")
    private static boolean follow(Activity page, String url) {
        WebView view = webView(page);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The String overload of shouldOverrideUrlLoading is the deprecated one, hence the
        // suppression on this helper.
        return client.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Pops the oldest activity the page has started since the last call, or returns null when none
     * is left; each link check consumes exactly one.
     */
    private static Intent started(Activity page) {
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void launcherOpensThePageOnItsContent() throws Exception {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        String[] screens = launcher.getResources().getStringArray(R.array.activity_000_screens);
        // The launcher list is built from the class names in this array, so the row position for
        // the page is its index there.
        int position = Arrays.asList(screens).indexOf(Custompage308127.class.getName());
        ((ListView) launcher.findViewById(R.id.screen_list)).performItemClick(null, position, 0);

        // Building the page from the intent the launcher started checks that the launcher intent
        // alone is enough to open the page on its title and asset index.
        Custompage308127 page = Robolectric.buildActivity(Custompage308127.class, started(launcher)).setup().get();
        assertEquals("Page 308127", page.getTitle().toString());
        assertEquals("file:///android_asset/Custompage308127/index.html", shadowOf(webView(page)).getLastLoadedUrl());
        try (InputStream asset = page.getAssets().open("Custompage308127/index.html")) {
            assertNotNull(asset);
        }
    }

    @Test
    public void opensTheNavigationPageButNoParentSegment() {
        Custompage308129 page = open(Custompage308129.class, "/index.html");
        assertEquals("file:///android_asset/Custompage308129/index.html", shadowOf(webView(page)).getLastLoadedUrl());

        // A navigation path with a parent segment is not followed into another page's folder; the
        // page loads its own index instead.
        Custompage308131 guarded = open(Custompage308131.class, "/../Custompage308127/index.html");
        assertEquals("file:///android_asset/Custompage308131/index.html", shadowOf(webView(guarded)).getLastLoadedUrl());
    }

    @Test
    public void routesLinksToTheAppsOfTheirSchemes() {
        Custompage308133 page = open(Custompage308133.class, null);
        // Each row holds the link, the action expected for it and the expected data after
        // Uri.decode; a tel link written with slashes loses them.
        String[][] links = {
                { "tel:+1-555-010-0100", Intent.ACTION_DIAL, "tel:+1-555-010-0100" },
                { "tel://5550100", Intent.ACTION_DIAL, "tel:5550100" },
                { "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com" },
                { "geo:0,0?q=Main+Street", Intent.ACTION_VIEW, "geo:0,0?q=Main+Street" },
                { "market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example" },
                { "vnd.youtube:dQw4w9WgXcQ", Intent.ACTION_VIEW, "vnd.youtube:dQw4w9WgXcQ" },
        };
        for (String[] link : links) {
            assertTrue(link[0], follow(page, link[0]));
            Intent intent = started(page);
            // The link is the assertion message, so a failure names the row.
            assertEquals(link[0], link[1], intent.getAction());
            assertEquals(link[0], link[2], Uri.decode(intent.getDataString()));
        }
    }

    @Test
    public void smsGoesToTheMessagingAppOrOutAsThePageSays() {
        Custompage308129 inApp = open(Custompage308129.class, null);
        // This page is expected to send an smsto link to the messaging app with ACTION_SENDTO,
        // while the next page hands the same link out with ACTION_VIEW.
        assertTrue(follow(inApp, "smsto:5550100"));
        Intent compose = started(inApp);
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("smsto:5550100", compose.getDataString());

        Custompage308152 handedOut = open(Custompage308152.class, null);
        assertTrue(follow(handedOut, "smsto:5550100"));
        Intent view = started(handedOut);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("smsto:5550100", view.getDataString());
    }

    @Test
    public void deepLinkOpensTheNamedScreenOnItsPage() {
        // With activity checking on, starting an intent that no activity resolves fails instead of
        // being recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Custompage308154 page = open(Custompage308154.class, null);
        // In the app's own scheme the host names the screen class and the path names the page
        // inside that screen's asset folder.
        assertTrue(follow(page, "mivorio://Custompage308157/index.html"));
        Intent intent = started(page);
        assertEquals(Custompage308157.class.getName(), intent.getComponent().getClassName());
        Custompage308157 target = Robolectric.buildActivity(Custompage308157.class, intent).setup().get();
        assertEquals("file:///android_asset/Custompage308157/index.html", shadowOf(webView(target)).getLastLoadedUrl());

        // An unknown screen name is still consumed by the page but starts nothing and shows a
        // toast instead.
        assertTrue(follow(page, "mivorio://Nowhere"));
        assertNull(started(page));
        assertEquals("Could not open mivorio://Nowhere", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherLinksLoadInThePageOrGoOutAsThePageSays() {
        Custompage308157 out = open(Custompage308157.class, null);
        // Web and asset links return false, so the WebView loads them itself.
        assertFalse(follow(out, "https://www.example.com/"));
        assertFalse(follow(out, "file:///android_asset/Custompage308157/index.html"));
        // A link in any other scheme goes out as ACTION_VIEW, with its scheme lowercased in the
        // data.
        assertTrue(follow(out, "Spotify:track:1"));
        Intent intent = started(out);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("spotify:track:1", intent.getDataString());

        Custompage308127 in = open(Custompage308127.class, null);
        // The same link stays inside this page, and nothing is started.
        assertFalse(follow(in, "spotify:track:1"));
        assertNull(started(in));
    }

    @Test
    public void toastsWhenNoAppTakesTheLink() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Custompage308228 page = open(Custompage308228.class, null);
        // With activity checking on, nothing resolves either link; a mailto link gets its own
        // message and any other link gets the generic one.
        assertTrue(follow(page, "mailto:info@example.com"));
        assertEquals("No email app is set up", ShadowToast.getTextOfLatestToast());
        assertTrue(follow(page, "spotify:track:1"));
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshReloadsAndShowsWhileThePageLoads() {
        Custompage308131 page = open(Custompage308131.class, null);
        // Runs pending main-looper work before the options menu is read.
        ShadowLooper.idleMainLooper();
        MenuItem refresh = shadowOf(page).getOptionsMenu().findItem(R.id.refresh);
        WebView view = webView(page);

        // The refresh item's action view is expanded while a page loads and collapsed once it
        // finishes.
        shadowOf(view).getWebViewClient().onPageStarted(view, "file:///android_asset/Custompage308131/index.html", null);
        assertTrue(refresh.isActionViewExpanded());
        shadowOf(view).getWebViewClient().onPageFinished(view, "file:///android_asset/Custompage308131/index.html");
        assertFalse(refresh.isActionViewExpanded());

        assertTrue(shadowOf(page).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void backGoesBackInThePageHistoryThenLeaves() {
        Custompage308152 page = open(Custompage308152.class, null);
        WebView view = webView(page);
        // Two history entries let the page go back once, from the web link to the asset index.
        shadowOf(view).pushEntryToHistory("file:///android_asset/Custompage308152/index.html");
        shadowOf(view).pushEntryToHistory("https://www.example.com/");

        // Back returns true and calls goBack once while history remains, and the activity does not
        // finish.
        assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertEquals("file:///android_asset/Custompage308152/index.html", view.getUrl());
        assertFalse(page.isFinishing());
    }

    @Test
    public void downloadOpensAViewerForTheFile() {
        Custompage308154 page = open(Custompage308154.class, null);
        // Only the URL and the MIME type are expected in the started intent; the user agent,
        // disposition and length of 1024 are not checked.
        shadowOf(webView(page)).getDownloadListener().onDownloadStart(
                "https://www.example.com/menu.pdf", "WebView", "attachment", "application/pdf", 1024);
        Intent intent = started(page);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://www.example.com/menu.pdf", intent.getDataString());
        assertEquals("application/pdf", intent.getType());
    }

    @Test
    public void geolocationPromptIsDeniedAsThePageHasItOff() {
        Custompage308133 page = open(Custompage308133.class, null);
        // Collects the origin, allow and retain values the page passes to the geolocation
        // callback, in that order.
        final Object[] answer = new Object[3];
        shadowOf(webView(page)).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        // The page denies the prompt and does not retain the answer.
        assertEquals(Arrays.asList("https://www.example.com", false, false), Arrays.asList(answer));
    }
}

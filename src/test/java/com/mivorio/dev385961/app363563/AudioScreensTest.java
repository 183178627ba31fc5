/*
 * Robolectric tests that run every check once against each of the two audio screens, whose class
 * names and local ports come from the parameter list. Setup starts a small HTTP server on that
 * port to serve a stream page and a remote playlist. It binds the created AudioService into the
 * application so the screen's bind reaches that same instance, launches the screen, and drains the
 * services it started. Each test drives rows, buttons, menus or dialogs, pumps the main looper and
 * started-service queue, and then asserts on the service and the views. Static state shared across
 * tests is reset in tearDown.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.view.Menu;
import android.net.Uri;
import java.io.InputStream;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.SeekBar;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The twin audio screens, each job through the screen as the launcher opens it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The "{0}" pattern labels each run with the screen's class name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each pair is a simple class name in this test's package and the port the local server
        // listens on.
        return Arrays.asList(new Object[] { "Audio43246", 18043 }, new Object[] { "Audio97145", 18097 });
    }

    private final String name;
    private final int port;
    private Application app;
    private HttpServer server;
    /**
     * Volatile because the server's handler threads read it while a test may replace it, as the
     * refresh test does.
     */
    private volatile String playlistFile;
    /**
     * The stream tests check the first and fifth fields as listener figures, the sixth as bitrate
     * and the last as the song; setting this to null makes the server answer 404.
     */
    private volatile String streamPage = "<html><body>12,1,30,100,9,128,Night Song</body></html>";
    /**
     * Counts only /7.html requests, so a test can check that a missing page is not fetched again.
     */
    private final AtomicInteger streamPageRequests = new AtomicInteger();
    private ServiceController<AudioService> audio;
    /**
     * Replaced, together with screen, whenever a test re-creates the activity.
     */
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity screen;

    public AudioScreensTest(String name, int port) {
        this.name = name;
        this.port = port;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The local server that the tracks' URLs name: the stream's 7.html and the remote playlist
        playlistFile = "#EXTM3U\n#EXTINF:-1,Mivorio Radio One\nhttp://127.0.0.1:" + port + "/stream\n";
        // A backlog of 0 asks for the system default; if the port is taken, setUp fails with an
        // IOException.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // One context at "/" receives every path, and the handler dispatches on the path itself.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/7.html")) {
                streamPageRequests.incrementAndGet();
            }
            // /7.html gets streamPage and /radio.m3u gets playlistFile; any other path, or a null
            // page, leaves body null.
            String body = path.equals("/7.html") ? streamPage : path.equals("/radio.m3u") ? playlistFile : null;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body with the 404, while 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the response stream completes the exchange, even when the array written is
            // empty.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // An asset is known to the media shadows by its offset in the package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports a 2000 ms duration with no preparation delay, which is why the
        // total time shows "0:02".
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Created but not started; each start command reaches it later through runServices.
        audio = Robolectric.buildService(AudioService.class).create();
        // A bind to AudioService's component now returns this instance's binder, so the screen and
        // the test see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        // The class is built from this test's package plus the parameter name, and asSubclass
        // throws if it is not a MivorioActivity; setup() runs the launch lifecycle through resume.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(MivorioActivity.class)).setup();
        screen = controller.get();
        // Runs whatever services the screen started while launching, before any test acts.
        runServices();
    }

    @After
    public void tearDown() {
        // The screen is torn down before the service it is bound to.
        controller.pause().stop().destroy();
        audio.destroy();
        server.stop(0);
        // Static transforms and playlists outlive a test, so they are cleared to keep the next run
        // independent.
        DataSource.reset();
        Audio43246_PlaylistManager.setCurrentPlaylist(null);
        Audio97145_PlaylistManager.setLoadedPlaylist(null);
    }

    private static void idle() {
        // Runs every task posted to the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the services that the screen started, as the system would. */
    @SuppressWarnings("unchecked")
    private void runServices() throws ClassNotFoundException {
        // Idling first lets posted work issue its startService calls before the queue is read.
        idle();
        Intent intent;
        // Loops until the queue is empty, idling after each service so that services it starts in
        // turn are also handled.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (service == AudioService.class) {
                // Routed to the single bound instance instead of a new one; every command uses
                // start id 1.
                audio.withIntent(intent).startCommand(0, 1);
            } else if (IntentService.class.isAssignableFrom(service)) {
                // Each IntentService intent gets a fresh instance, and handleIntent runs its work
                // on the test thread; intents for other service classes are dropped unhandled.
                Robolectric.buildIntentService((Class<IntentService>) service, intent).create().handleIntent();
            }
            idle();
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, idling each round so results posted
        // from background threads get delivered.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails the test if the condition still does not hold once time runs out.
        assertTrue(condition.getAsBoolean());
    }

    private RecyclerView list() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // RecyclerView creates view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private View row(int position) {
        // The position must be among the rows laid out on the 1080 by 1920 area, or this throws a
        // NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Long-presses a row and picks the item of its context menu that has the given title. */
    private void chooseFromContextMenu(int position, int titleId) throws Exception {
        row(position).performLongClick();
        // The context menu appears as a framework AlertDialog with a list, not the support-library
        // one used elsewhere.
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their displayed title, since the list exposes no ids.
            if (items.getItemAtPosition(i).toString().equals(screen.getString(titleId))) {
                shadowOf(items).performItemClick(i);
                // Services started by the chosen item are run before the caller asserts.
                runServices();
                return;
            }
        }
        // Reached only when no item carries the title.
        throw new AssertionError("no context menu item " + screen.getString(titleId));
    }

    @Test
    public void listShowsTheTracks() {
        RecyclerView list = list();
        // Four tracks are expected; the other tests use index 2 for caching and index 3 as the
        // stream.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] titles = screen.getResources().getStringArray(name.equals("Audio43246") ? R.array.Audio43246_track_titles : R.array.Audio97145_track_titles);
        assertEquals(titles[0], ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void tappingATrackPlaysIt() throws Exception {
        // Row 1 is clicked so the index check cannot pass on a default of 0.
        row(1).performClick();
        runServices();
        assertEquals(AudioService.PlaybackState.Playing, audio.get().getPlaybackState());
        assertEquals(1, audio.get().getPlaylist().getCurrentIndex());
        assertEquals(audio.get().getTrackTitle(), text(R.id.track_title));
        // Comes from the 2000 ms duration that the media info provider gives every source.
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theNotificationOfATrackOpensItsScreen() throws Exception {
        row(1).performClick();
        runServices();
        // The content intent of the service's latest foreground notification.
        PendingIntent open = shadowOf(audio.get()).getLastForegroundNotification().contentIntent;
        assertEquals(screen.getClass().getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    @Test
    public void controlsActOnTheServiceAndTheScreenShowsTheState() throws Exception {
        AudioService service = audio.get();
        row(0).performClick();
        runServices();
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // Next moves from index 0 to 1, and prev returns to 0.
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getTrackTitle(), text(R.id.track_title));
        click(R.id.prev);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // With fromUser true this behaves like a drag; 1500 ms shows as "0:01", so the display
        // drops the partial second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        idle();
        assertEquals(1500, service.getCurrentPosition());
        assertEquals("0:01", text(R.id.time_current));

        shadowOf(screen).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // Stopping resets the displayed position to zero.
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSetTheModesOfThePlayingPlaylist() throws Exception {
        row(0).performClick();
        runServices();
        // Each click toggles between SHUFFLE and SEQUENTIAL and shows a toast.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getPlaylist().shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.get().getPlaylist().shuffleMode);

        // Starting from OFF, repeat cycles ONE_TRACK, ALL_TRACKS, then OFF again.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.get().getRepeatMode());
        assertEquals(screen.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Consumes the next started activity, so each call checks the next share in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareSendsTheListeningToText() throws Exception {
        // With nothing played yet, the shared text names the app.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, screen.getString(R.string.app_name)), sharedText());

        row(0).performClick();
        runServices();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals(screen.getString(R.string.listening_to, audio.get().getTrackTitle()), sharedText());

        // Sharing from a row's context menu uses that row's title, not the playing track.
        chooseFromContextMenu(1, R.string.audio_context_menu_share);
        assertEquals(screen.getString(R.string.listening_to, titles()[1]), sharedText());
    }

    private String[] titles() {
        return screen.getResources().getStringArray(name.equals("Audio43246") ? R.array.Audio43246_track_titles : R.array.Audio97145_track_titles);
    }

    private Dialog trackInfo(int position) throws Exception {
        chooseFromContextMenu(position, R.string.audio_context_menu_track_info);
        // The info dialog appears only after the metadata is read, so the wait requires a
        // support-library AlertDialog that is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden fields read as "", so an absent value and a hidden view compare the same.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheTracksMetadata() throws Exception {
        // The asset path is the screen's name as a folder plus the first entry of its track files
        // array.
        AssetFileDescriptor asset = screen.getAssets().openFd(name + "/" + screen.getResources().getStringArray(
                name.equals("Audio43246") ? R.array.Audio43246_track_files : R.array.Audio97145_track_files)[0]);
        // The source is built from the asset's descriptor and offset, so the setUp transform gives
        // it the same "asset@offset" key the screen's reads produce.
        DataSource track = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Sound");
        ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");

        Dialog dialog = trackInfo(0);
        assertEquals(titles()[0], text(dialog, R.id.title_text));
        assertEquals("Mivorio Sound", text(dialog, R.id.artist_text));
        // Album is unset and the track is no stream, so both fields come back empty.
        assertEquals("", text(dialog, R.id.album_text));
        assertEquals("2016", text(dialog, R.id.year_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void trackInfoAskedForBeforeTheScreenTurnsIsShownAfterIt() throws Exception {
        // The track's metadata is still being read when the screen is re-created
        PausedExecutorService tasks = new PausedExecutorService();
        // AsyncTasks wait on this executor until runAll is called.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        chooseFromContextMenu(0, R.string.audio_context_menu_track_info);
        // Re-created while the metadata task is still pending.
        controller.recreate();
        screen = controller.get();
        // The system shows the saved progress dialog again on the new screen
        screen.showDialog(3);
        // The task finishes only after re-creation, so its result has to reach the new screen's
        // dialog.
        tasks.runAll();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titles()[0], text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void aScreenReCreatedWhileItsPlaylistIsExpandingShowsTheManagersPlaylist() throws Exception {
        // Row count taken before the re-creation, to compare with afterwards.
        int tracks = list().getAdapter().getItemCount();
        if (name.equals("Audio43246")) {
            // Only Audio43246's manager is given the service's playlist as current before
            // re-creating.
            Audio43246_PlaylistManager.setCurrentPlaylist(audio.get().getPlaylist());
        }
        // The preferences name is the package, the screen name and ".PlaylistManager"; commit
        // writes synchronously, so the EXPANDING status is stored before re-creation.
        app.getSharedPreferences(getClass().getPackage().getName() + "." + name + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        controller.recreate();
        screen = controller.get();
        assertEquals(tracks, list().getAdapter().getItemCount());
    }

    @Test
    public void trackInfoOfAStreamShowsThe7htmlFigures() throws Exception {
        // Index 3 is the stream, whose info makes the screen fetch /7.html from the local server.
        AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(3);
        Dialog dialog = trackInfo(3);
        String newline = System.getProperty("line.separator");
        // The title is the stream's title, two line separators, then the song name from the page's
        // last field.
        assertEquals(stream.title + newline + newline + "Night Song", text(dialog, R.id.title_text));
        String figures = text(dialog, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(screen.getString(R.string.metadata_status_online)));
        // The page's 12 and 9 fill the listeners string, and its 128 fills the bitrate.
        assertTrue(figures, figures.contains(screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(figures, figures.endsWith(screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void aStreamWithoutA7htmlShowsItsInfoWithoutFiguresAndIsNotAskedAgain() throws Exception {
        // With no page the server answers 404 for /7.html.
        streamPage = null;
        AudioItem stream = ((PlaylistAdapter) list().getAdapter()).getItem(3);
        Dialog dialog = trackInfo(3);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        assertEquals("", text(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        dialog = trackInfo(3);
        assertEquals(stream.title, text(dialog, R.id.title_text));
        // One request over both dialogs shows the failed fetch is remembered for the stream.
        assertEquals(1, streamPageRequests.get());
    }

    private void allowWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this app's uid and package.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionsToSetRingtoneService() throws Exception {
        // Storage is marked mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MODE_ERRORED makes the screen see write-settings as not allowed, so it asks.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        chooseFromContextMenu(0, R.string.audio_context_menu_ringtone);
        // The screen asks to change the system settings and opens their page
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The settings page must be started for a result so the screen can continue when it
        // returns.
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Allowed before the result is delivered, so the screen's check on return passes.
        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        // Then it asks for the storage permission
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered to the screen by a direct call.
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
        runServices();
        assertSoundIsTheTrack(RingtoneManager.TYPE_RINGTONE);
        // With both permissions in place, the later choices reach the sound without asking again.
        chooseFromContextMenu(0, R.string.audio_context_menu_notification_sound);
        assertSoundIsTheTrack(RingtoneManager.TYPE_NOTIFICATION);
        chooseFromContextMenu(0, R.string.audio_context_menu_alarm_sound);
        assertSoundIsTheTrack(RingtoneManager.TYPE_ALARM);
    }

    private void assertSoundIsTheTrack(int type) throws IOException {
        AudioItem track = ((PlaylistAdapter) list().getAdapter()).getItem(0);
        // Reads the default sound URI for the type and compares its bytes with the track's asset
        // file, one byte at a time.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open(name + "/" + track.uri)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refreshReExpandsAnExpandablePlaylist() throws Exception {
        // A fresh menu is filled by the screen so its items can be inspected directly.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        if (name.equals("Audio43246")) {
            // Its tracks name no remote playlist: nothing to refresh
            assertNull(menu.findItem(R.id.refresh));
            return;
        }
        // A plain list of two URLs with no #EXTM3U header, served for the refresh.
        playlistFile = "http://127.0.0.1:" + port + "/one\nhttp://127.0.0.1:" + port + "/two\n";
        shadowOf(screen).clickMenuItem(R.id.refresh);
        runServices();
        // Five rows, with the second new URL last at index 4, show the refreshed playlist's
        // entries reached the list.
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("http://127.0.0.1:" + port + "/two", ((PlaylistAdapter) list().getAdapter()).getItem(4).uri);
    }

    private void chooseCacheAction(int group, int position) throws Exception {
        // The item id is the track position and the group id picks the action.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        // True means the screen handled the item.
        assertTrue(screen.onContextItemSelected(item));
    }

    @Test
    public void cacheActionsSendTheirIntents() throws Exception {
        String url = ((PlaylistAdapter) list().getAdapter()).getItem(2).uri;
        chooseCacheAction(11, 2);
        // Services are inspected here, not run; getNextStartedService removes the intent from the
        // queue.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(url, download.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"));
        assertTrue(download.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false));
        // The autoplay pending intent asks AudioService to play track 2 once the download ends.
        Intent autoplay = shadowOf((PendingIntent) download.getParcelableExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(AudioService.ACTION_PLAY, autoplay.getAction());
        assertEquals(2, autoplay.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));

        chooseCacheAction(12, 2);
        download = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD", download.getAction());
        // The default is true, so reading false proves the extra was set to false.
        assertFalse(download.getBooleanExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", true));

        chooseCacheAction(19, 2);
        Intent delete = shadowOf(app).getNextStartedService();
        assertEquals("com.mivorio.dev385961.app363563.AudioCache.action.DELETE", delete.getAction());
        assertEquals(url, delete.getStringExtra("com.mivorio.dev385961.app363563.extra.FROM_URI"));

        // Play, pause and stop the track from its cache menu
        chooseCacheAction(14, 0);
        // Peeking leaves the intent queued, so the following runServices executes it.
        assertEquals(AudioService.ACTION_PLAY, shadowOf(app).peekNextStartedService().getAction());
        runServices();
        chooseCacheAction(16, 0);
        assertEquals(AudioService.ACTION_PAUSE, shadowOf(app).peekNextStartedService().getAction());
        runServices();
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        chooseCacheAction(17, 0);
        // This stop intent is checked but never run.
        assertEquals(AudioService.ACTION_STOP, shadowOf(app).peekNextStartedService().getAction());
    }
}

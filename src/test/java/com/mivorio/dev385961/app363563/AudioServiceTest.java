/*
 * Exercises AudioService under Robolectric as a started service. Each test builds the service,
 * gives it a playlist (directly or through a playlist manager), and sends it action intents as
 * start commands. It then checks the service's getters, the shadow media player's state and the
 * local broadcasts the service sent. setUp registers one receiver for five broadcast actions and
 * appends each intent to a shared list, which states() and trackChanges() filter by action.
 * Broadcasts and player callbacks run on the main looper, so the helpers idle that looper after
 * each command before anything is asserted.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * JUnit builds a new instance for each test, so the broadcasts list and the receiver registered in
 * setUp start empty every time.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** The length of each sample tone in assets/playback (soxi -D). */
    private static final int DURATION = 500;

    /**
     * Every local broadcast the receiver gets, in delivery order and with duplicates kept; the
     * tests read positions in it, such as get(0) for the first one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Any data source the shadow player is given reports a length of DURATION ms and a
        // preparation delay of 0, so getDuration() is 500 and playToTheEnd only has to advance the
        // clock by that much.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent with no categories still matches this filter; adding the default category also
        // lets through broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager.sendBroadcast delivers through a handler on the main looper, so
        // nothing lands in broadcasts until that looper is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Builds the sample playlist from four parallel string arrays under one asset path. The tests
     * rely on it having three tracks, with index 1 titled "Tone B": going back from index 0 wraps
     * to index 2, and a shuffled run visits three distinct indexes.
     */
    static Playlist samplePlaylist(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.path = "playback/sample";
        builder.loadResources(context, R.array.playback_sample_track_files, R.array.playback_sample_track_titles,
                R.array.playback_sample_track_descriptions, R.array.playback_sample_track_types);
        return builder.build();
    }

    private static void idle() {
        // Runs every task already queued on the main looper without moving its clock, so posted
        // player callbacks and pending local broadcasts complete.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the EXTRA_STATE names of the state-changed broadcasts in the order sent, such as
     * Preparing then Playing for a fresh start.
     */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }
        return states;
    }

    /**
     * Sets the playlist on the created service before the first ACTION_PLAY, so the index in that
     * intent is resolved against it; start id 1 marks that first command.
     */
    private ServiceController<AudioService> playing(Playlist playlist, int trackIndex) {
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        controller.get().setPlaylist(playlist);
        controller.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex)).startCommand(0, 1);
        idle();
        return controller;
    }

    private static void send(ServiceController<AudioService> controller, Intent intent) {
        // Each later command reuses start id 2.
        controller.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void playsTheChosenTrackOfThePlaylistFromTheAssets() {
        Playlist playlist = samplePlaylist(context);
        AudioService service = playing(playlist, 1).get();

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals(DURATION, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("Tone B", service.getTrackTitle());
        // Starting from nothing broadcasts exactly two states, Preparing then Playing, and the
        // foreground notification's text is the track title.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertEquals("Tone B", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    /**
     * Returns the EXTRA_TRACK_INDEX of each track-changed broadcast in order, or -1 for one that
     * lacks it; repeating a track adds the same index again.
     */
    private List<Integer> trackChanges() {
        List<Integer> indexes = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_TRACK_CHANGED.equals(intent.getAction())) {
                indexes.add(intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
            }
        }
        return indexes;
    }

    @Test
    public void pausesAndResumesTheSameTrack() {
        ServiceController<AudioService> controller = playing(samplePlaylist(context), 0);
        AudioService service = controller.get();
        AudioPlayer player = service.player;

        send(controller, new Intent(AudioService.ACTION_PAUSE));
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());

        // Playing the index that is already loaded resumes the paused player: the same AudioPlayer
        // object stays in the field and returns to STARTED.
        send(controller, new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertTrue(player == service.player);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
    }

    @Test
    public void movesToTheNextAndPreviousTracks() {
        Playlist playlist = samplePlaylist(context);
        ServiceController<AudioService> controller = playing(playlist, 0);

        // Skip moves from 0 to 1, then the two previous commands go 1 to 0 and wrap from 0 to the
        // last index, 2, which gives the track changes 0, 1, 0, 2.
        send(controller, new Intent(AudioService.ACTION_SKIP));
        assertEquals("Tone B", controller.get().getTrackTitle());
        send(controller, new Intent(AudioService.ACTION_PREVIOUS));
        send(controller, new Intent(AudioService.ACTION_PREVIOUS));

        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, controller.get().getPlaybackState());
        assertEquals(List.of(0, 1, 0, 2), trackChanges());
    }

    @Test
    public void stopsAndLeavesTheForeground() {
        ServiceController<AudioService> controller = playing(samplePlaylist(context), 0);
        AudioPlayer player = controller.get().player;

        // Stop releases the player (its shadow reaches END and the field becomes null), leaves the
        // foreground and stops the service itself; Stopped is the last state broadcast.
        send(controller, new Intent(AudioService.ACTION_STOP));

        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());
        assertNull(controller.get().player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void seeksAndRewinds() {
        ServiceController<AudioService> controller = playing(samplePlaylist(context), 0);

        // seekTo is called directly rather than through an intent, so idle() is needed here for
        // the position broadcast of 300 to arrive.
        controller.get().seekTo(300);
        idle();
        assertEquals(300, controller.get().getCurrentPosition());
        send(controller, new Intent(AudioService.ACTION_REWIND));

        assertEquals(0, controller.get().getCurrentPosition());
        List<Integer> positions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())) {
                positions.add(intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
            }
        }
        // Only the seek and the rewind broadcast positions, 300 then 0; starting playback adds no
        // position broadcast.
        assertEquals(List.of(300, 0), positions);
    }

    /**
     * Moves the main looper clock forward by one track length, so a started track reaches its end,
     * then runs whatever that end queued, such as the start of the next track.
     */
    private static void playToTheEnd() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        idle();
    }

    @Test
    public void theEndOfATrackMovesOnByTheRepeatMode() {
        Playlist playlist = samplePlaylist(context);
        ServiceController<AudioService> controller = playing(playlist, 1);

        // ONE_TRACK replays index 1, OFF then advances 1 to 2, and ALL_TRACKS wraps 2 to 0. Each
        // end adds one track change, so with the first play the list reads 1, 1, 2, 0.
        controller.get().setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        playToTheEnd();
        assertEquals(1, playlist.getCurrentIndex());
        controller.get().setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        assertEquals(2, playlist.getCurrentIndex());
        controller.get().setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToTheEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(List.of(1, 1, 2, 0), trackChanges());

        // With repeat OFF, the end of the last track (index 2) stops playback instead of wrapping.
        send(controller, new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        controller.get().setRepeatMode(Playlist.RepeatMode.OFF);
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());
    }

    @Test
    public void theEndOfATrackFollowsTheShuffledOrder() {
        Playlist playlist = samplePlaylist(context);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        ServiceController<AudioService> controller = playing(playlist, 1);
        // The order is shuffled after track 1 has started. The next two ends must reach the other
        // two indexes, since the set of all three has size 3, and the third end finishes the order
        // and stops.
        playlist.shuffle();

        playToTheEnd();
        int second = playlist.getCurrentIndex();
        playToTheEnd();
        int third = playlist.getCurrentIndex();
        playToTheEnd();

        assertEquals(3, new java.util.HashSet<>(List.of(1, second, third)).size());
        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());
    }

    @Test
    public void playsATrackOfAPlaylistThatItsManagerLoads() throws Exception {
        Playlist saved = samplePlaylist(context);
        // The playlist is saved to a file so the manager can load it later by the name inside the
        // load intent.
        new Playlist.Serializer(saved).save(context, "Audio43246_playlist.json");
        // This intent carries no playlist, only its id, the manager's action prefix and a
        // PendingIntent that starts the manager's load of the saved file.
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, saved.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio43246_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                        Audio43246_PlaylistManager.createLoadIntent(context, "Audio43246_playlist.json"), 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        idle();
        // Without the playlist the service stays Stopped; it has fired the pending intent, which
        // Robolectric records as a started service.
        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());

        Intent load = shadowOf(context).getNextStartedService();
        assertEquals(Audio43246_PlaylistManager.ACTION_LOAD, load.getAction());
        // Running the manager's IntentService with the recorded load intent loads the file and
        // hands the playlist back, after which the service plays the requested index 2.
        Robolectric.buildIntentService(Audio43246_PlaylistManager.class, load).create().handleIntent();
        idle();

        assertEquals(saved.id, controller.get().getPlaylist().id);
        assertEquals(2, controller.get().getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, controller.get().getPlaybackState());
    }

    @Test
    public void aPlaylistErrorEndsTheWaitForThePlaylist() {
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "playback/sample")
                .putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio43246_PlaylistManager.getActionPrefix())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(context, 1,
                        Audio43246_PlaylistManager.createLoadIntent(context, "Audio43246_playlist.json"), 0));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class, play).create().startCommand(0, 1);
        // With no current playlist, the manager's ACTION_EXPAND cannot produce one, and the
        // service is expected to report the first broadcast as a load error.
        Audio43246_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildIntentService(Audio43246_PlaylistManager.class,
                new Intent(Audio43246_PlaylistManager.ACTION_EXPAND)).create().handleIntent();
        idle();
        // A playlist that arrives after that error does not restart the wait: the service stays
        // Stopped.
        AudioService.onPlaylistLoaded(samplePlaylist(context));
        idle();

        assertEquals("Unable to load the playlist", broadcasts.get(0).getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());
    }

    @Test
    public void aTrackThatCannotPlayIsReportedAndSkipped() {
        // The tracks are given directly with no descriptions. Track 0 is expected to fail, so
        // starting at 0 reports an error and moves on to index 1.
        Playlist.Builder builder = new Playlist.Builder("playback/broken", "Broken");
        Playlist playlist = builder.addTracks(new String[]{"missing.wav", "tone_b.wav", "gone.wav"},
                new String[]{"Missing", "Tone B", "Gone"}, null, new String[]{"asset", "asset", "asset"}).build();
        ServiceController<AudioService> controller = playing(playlist, 0);

        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, controller.get().getPlaybackState());
        Intent error = null;
        // Keeps the last error broadcast, so an error sent later would replace the one for track
        // 0.
        for (Intent intent : broadcasts) {
            if (AudioService.BROADCAST_ERROR.equals(intent.getAction())) {
                error = intent;
            }
        }
        assertEquals("Unable to play Missing", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));

        // Once index 1, the only track that plays, reaches its end, the service is stopped rather
        // than playing index 2.
        playToTheEnd();
        assertEquals(AudioService.PlaybackState.Stopped, controller.get().getPlaybackState());
    }
}

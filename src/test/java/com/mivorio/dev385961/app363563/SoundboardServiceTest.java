/*
 * Tests SoundboardService, a started service driven by actions under the "soundboard.action."
 * prefix. It plays a URL or a playlist track, pauses or resumes depending on state, skips,
 * rewinds, stops, and reacts to audio focus changes. One ServiceController per test creates the
 * service. send delivers each command through startCommand on that same instance and idles the
 * main looper so player callbacks run before the checks. AudioService.BROADCAST_STATE_CHANGED
 * local broadcasts are collected, and ShadowMediaPlayer reports a 500 ms clip for any source so
 * playback can be prepared without real media.
 */
package com.mivorio.dev385961.app363563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    /**
     * Prefix of the soundboard's actions. AudioService.ACTION_PLAY is not built from it.
     */
    private static final String ACTION = "com.mivorio.dev385961.app363563.soundboard.action.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application context;
    private ServiceController<SoundboardService> controller;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // MediaInfo(500, 0) means a duration of 500 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create runs here. Each later send calls onStartCommand on this instance, so player
        // and playlist state carry from one send to the next.
        controller = Robolectric.buildService(SoundboardService.class).create();
    }

    private SoundboardService send(String action) {
        return send(new Intent(ACTION + action));
    }

    private SoundboardService send(Intent intent) {
        // Every command uses flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void urlPlaysTheClipAndShowsItPlaying() {
        // The URL action takes the clip from the intent's data Uri and the title from EXTRA_TITLE.
        SoundboardService service = send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/clip.mp3"))
                .putExtra(AudioService.EXTRA_TITLE, "Clip"));

        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        // "android.text" is the notification's text extra, which is expected to read the title
        // followed by " (playing)".
        assertEquals("Clip (playing)", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
        // The last state broadcast is expected to carry EXTRA_PLAYER_TYPE 1 for this URL playback.
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausesAndResumesOnlyFromTheRightState() {
        send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/clip.mp3")));
        // PLAY_IF_PAUSED while playing leaves it Playing, and PAUSE_IF_PLAYING while already
        // paused leaves it Paused. Plain PAUSE pauses without that condition.
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED").getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING").getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE_IF_PLAYING").getPlaybackState());
        assertEquals(AudioService.PlaybackState.Playing, send("PLAY_IF_PAUSED").getPlaybackState());
        assertEquals(AudioService.PlaybackState.Paused, send("PAUSE").getPlaybackState());
    }

    @Test
    public void playRestartsAPlayingClipFromTheStart() {
        // The playlist must be set before PLAY, whose EXTRA_TRACK_INDEX 0 selects the first track.
        controller.get().setPlaylist(AudioServiceTest.samplePlaylist(context));
        Intent play = new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0);
        SoundboardService service = send(play);
        AudioPlayer player = service.player;
        // Seeks to 300 ms inside the 500 ms clip, and idling lets the seek complete.
        service.seekTo(300);
        shadowOf(Looper.getMainLooper()).idle();

        send(play);

        // A reference comparison: replaying the playing track keeps the same player and only
        // returns it to position 0.
        assertTrue(player == service.player);
        assertEquals(0, service.getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
    }

    @Test
    public void skipsRewindsAndStops() {
        Playlist playlist = AudioServiceTest.samplePlaylist(context);
        controller.get().setPlaylist(playlist);
        send(new Intent(ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 0));

        SoundboardService service = send("SKIP");
        // SKIP moves the shared playlist's index from 0 to 1.
        assertEquals(1, playlist.getCurrentIndex());
        service.seekTo(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, send("REWIND").getCurrentPosition());
        assertEquals(AudioService.PlaybackState.Stopped, send("STOP").getPlaybackState());
        // After STOP the service's player field is null.
        assertNull(service.player);
    }

    @Test
    public void aNullOrUnknownActionDoesNothing() {
        SoundboardService service = controller.get();
        // A null intent returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        service.setPlaylist(AudioServiceTest.samplePlaylist(context));
        // Neither this action nor the next is one the service acts on, so playback stays Stopped
        // and no state broadcast is sent.
        send(new Intent(AudioService.ACTION_PLAY));
        send(ACTION + "FORWARD");

        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void aPassingLossOfFocusPausesUntilItReturns() {
        SoundboardService service = send(new Intent(ACTION + "URL", Uri.parse("http://127.0.0.1/clip.mp3")));
        // Starting a URL requests audio focus, leaving focusState Focused.
        assertEquals(FocusState.Focused, service.focusState);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Robolectric records the last focus request, which gives the listener to call directly
        // and the requested gain, AUDIOFOCUS_GAIN.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest.getFocusGain());

        // A transient loss pauses, and a later gain resumes.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());

        // After a permanent loss, a later gain does not resume playback.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
    }
}

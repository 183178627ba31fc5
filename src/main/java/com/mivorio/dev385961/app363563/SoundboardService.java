/*
 * Plays soundboard clips as an AudioService whose start intents carry action strings that select
 * play, pause, skip, stop, rewind, URL playback, or a conditional pause or resume. The track and
 * pause/stop callbacks are empty, so the base class drives playback. This subclass adds three
 * things: restarting a playing clip from the beginning, audio focus handling, and a notification
 * update once the player is prepared. On API 26 and later, focus goes through one cached
 * AudioFocusRequest used by both request and abandon; older versions use stream focus on
 * STREAM_MUSIC.
 */
package com.mivorio.dev385961.app363563;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest audioFocusRequest = null;

    @Override
    final int getPlayerType() { return 1; }
    @Override
    final int getStartMode() { return START_NOT_STICKY; }

    @Override
    protected final void onTrackChanged(String audioUrl) { }
    @Override
    protected final void onTrackProgress(String audioUrl, long progress) {}
    @Override
    protected final void onPlaybackPaused() { }
    @Override
    protected final void onPlaybackStopped() { }
    @Override
    protected final void onPlaybackSkipped() { }
    @Override
    protected final void onPlaybackRewound() { }

    @Override
    final void restartTrack(Intent intent) {
        // Rewinds a clip that is already playing before the base restart runs, so pressing play
        // again replays it from the start; the seek is skipped when the player cannot seek.
        if (playbackState == PlaybackState.Playing && player != null && player.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
            player.seekTo(0);
        }
        super.restartTrack(intent);
    }

    @Override
    public final String getPlayAction() { return "com.mivorio.dev385961.app363563.soundboard.action.PLAY"; }
    @Override
    public final String getPauseAction() { return "com.mivorio.dev385961.app363563.soundboard.action.PAUSE"; }
    @Override
    public final String getStopAction() { return "com.mivorio.dev385961.app363563.soundboard.action.STOP"; }
    @Override
    public final String getSkipAction() { return "com.mivorio.dev385961.app363563.soundboard.action.SKIP"; }
    @Override
    public final String getRewindAction() { return "com.mivorio.dev385961.app363563.soundboard.action.REWIND"; }

    /** Requests audio focus. */
    @Override
    final void requestAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The focusState check makes a repeated request a no-op, and the state becomes Focused
            // only when the manager reports success.
            if (focusState != FocusState.Focused && focusManager != null && focusManager.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else {
            if (focusState != FocusState.Focused && focusManager != null && focusManager.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
                focusState = FocusState.Focused;
            }
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // Built once and reused, so abandonAudioFocus passes the same request object that gained
        // focus; it registers focusManager as listener and accepts delayed gain.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(focusManager)
                    .build();
        }
        return audioFocusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Focus is released only if it is held, and the state drops to NoFocusNoDuck only when
            // the manager confirms the release.
            if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NoFocusNoDuck;
            }
        } else {
            if (focusState == FocusState.Focused && focusManager != null && focusManager.abandonStreamFocus()) {
                focusState = FocusState.NoFocusNoDuck;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once the MediaPlayer has finished preparing, so the state turns to Playing here
        // rather than when play was requested; the notification shows the track title with the
        // localized playing label.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");

        // Update the media session
        updateMediaSession();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // These strings match the get...Action getters, plus URL, PAUSE_IF_PLAYING and
            // PLAY_IF_PAUSED, which have no getter; a null intent or an unknown action does
            // nothing.
            if ("com.mivorio.dev385961.app363563.soundboard.action.PLAY".equals(action)) {
                restartTrack(intent);
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.SKIP".equals(action)) {
                skipTrack();
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.STOP".equals(action)) {
                stopPlayback();
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.REWIND".equals(action)) {
                rewindTrack();
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev385961.app363563.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return START_NOT_STICKY; // Means we started the service, but don't want it to restart in case it's killed.
    }
}

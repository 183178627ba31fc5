/*
 * Plays a Playlist's tracks in an AudioPlayer on the main thread. onStartCommand sends each action
 * to restartTrack, pause, stopPlayback or the skip, previous and rewind methods. startTrack
 * releases the old player and prepares a new one asynchronously, then the Starter, onCompletion
 * and onError callbacks move the playlist on. A play request for another playlist waits in
 * pendingPlaylistId until a PlaylistManager thread calls onPlaylistLoaded, whose posted
 * PlaylistArrival resumes it on the main thread.
 */
package com.mivorio.dev385961.app363563;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist (asset files or URLs) with a MediaPlayer, started by action
 * intents (play a track, pause, stop, skip to the next, go to the previous, rewind) and bound by
 * the audio screens. At the end of a track it moves on by the playlist's repeat and shuffle modes.
 * Each change goes out as a local broadcast; a notification shows the track while the service
 * plays. A PLAY intent for a playlist that the service doesn't hold sends the PlaylistManager's
 * load intent and plays the track once the manager has loaded (or expanded) the playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Mirrored into playlist.playerState and sent by name in STATE_CHANGED broadcasts. Preparing
     * lasts from startTrack until the player reports it is prepared.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * onStartCommand matches actions through the get...Action() methods, so a subclass that
     * overrides them answers to its own strings.
     */
    static final String ACTION_START = "com.mivorio.dev385961.app363563.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev385961.app363563.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev385961.app363563.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev385961.app363563.audio.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev385961.app363563.audio.action.SKIP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev385961.app363563.audio.action.PREVIOUS";
    static final String ACTION_REWIND = "com.mivorio.dev385961.app363563.audio.action.REWIND";

    /**
     * PLAYLIST_ID, PLAYLIST_LOAD_INTENT and PLAYLIST_MANAGER_PREFIX together let a PLAY request
     * wait for another playlist to load.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev385961.app363563.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev385961.app363563.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app363563.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev385961.app363563.extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev385961.app363563.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev385961.app363563.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev385961.app363563.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev385961.app363563.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev385961.app363563.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE";

    /**
     * Every broadcast is local and carries CATEGORY_DEFAULT, so a receiver's filter needs that
     * category to match.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev385961.app363563.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev385961.app363563.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev385961.app363563.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev385961.app363563.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev385961.app363563.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL = "playback";
    /**
     * Every updateNotification call reuses this id, so each track's notification replaces the
     * last.
     */
    private static final int NOTIFICATION_ID = 43097;

    /** The running service, which the PlaylistManagers tell of loaded playlists. */
    static volatile AudioService instance;
    /** The playlist that a PlaylistManager loaded or expanded last. */
    private static volatile Playlist offeredPlaylist;

    /**
     * Assigned only in setPlaybackState, so every change is broadcast.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null while no track is loaded; startTrack makes a new one for each track, and
     * AudioFocusManager changes its volume.
     */
    AudioPlayer player;
    /**
     * Written both here and by AudioFocusManager; the service asks the system for focus only when
     * this is not Focused.
     */
    FocusState focusState = FocusState.NoFocusNoDuck;
    AudioFocusManager focusManager;
    /** Tracks skipped in a row because they could not be played. */
    int skipCount;
    /**
     * pause sets it to !byUser; stopPlayback clears it, and so does the resume it triggers.
     */
    private boolean autoResume;
    private Playlist playlist;
    private AudioItem currentItem;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaSession mediaSession;
    /**
     * The playlist id and track index of a PLAY request that waits for its playlist to load; they
     * are null and -1 when nothing waits.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Registered only while a waiting start has a manager prefix; cancelPendingStart unregisters
     * it.
     */
    private PlaylistErrorReceiver playlistErrorReceiver;

    /** Hears a PlaylistManager's errors while the service waits for its playlist. */
    class PlaylistErrorReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // STATUS must name an AudioState constant, because valueOf throws for any other text.
            final String status = intent.getStringExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.STATUS");
            if (status != null) {
                onPlaylistError(AudioState.valueOf(status));
            }
        }
    }

    /** Hands a playlist that has come to the service's own thread. */
    static final class PlaylistArrival implements Runnable {
        final AudioService service;
        final String playlistId;

        PlaylistArrival(final AudioService service, final String playlistId) {
            super();
            this.service = service;
            this.playlistId = playlistId;
        }

        @Override
        public final void run() {
            service.onPlaylistArrived(playlistId);
        }
    }

    /** Case numbers of the playlist errors that {@link #onPlaylistError} tells apart. */
    static final int[] PLAYLIST_ERROR_CASES = new int[AudioState.values().length];

    static {
        // Each constant's ordinal maps to a case number. A constant missing at run time throws
        // NoSuchFieldError, which is caught, so its slot stays 0 and onPlaylistError takes the
        // default branch.
        try {
            PLAYLIST_ERROR_CASES[AudioState.ERROR_SAVING.ordinal()] = 1;
        } catch (NoSuchFieldError ex) {
        }
        try {
            PLAYLIST_ERROR_CASES[AudioState.ERROR_LOADING.ordinal()] = 2;
        } catch (NoSuchFieldError ex) {
        }
        try {
            PLAYLIST_ERROR_CASES[AudioState.ERROR_EXPANDING.ordinal()] = 3;
        } catch (NoSuchFieldError ex) {
        }
    }

    /** Called by a PlaylistManager's thread when it has loaded a playlist. */
    static void onPlaylistLoaded(Playlist playlist) {
        // The volatile instance is read once, so an onDestroy on another thread can't null it
        // between the check and the post.
        final AudioService service = instance;
        if (playlist != null) {
            // Only the latest offer is kept. Each posted arrival checks its id against that offer,
            // so an arrival whose playlist was replaced since finds no match and does nothing.
            offeredPlaylist = playlist;
            if (service != null) {
                // The post goes to the handler made in onCreate, so onPlaylistArrived runs on the
                // main thread like the other playback calls.
                service.handler.post(new PlaylistArrival(service, playlist.id));
            }
        }
    }

    /** Called by a PlaylistManager's thread when it has expanded a playlist. */
    static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /** Plays the track that waits for the playlist with this id, now that it has come. */
    void onPlaylistArrived(String playlistId) {
        final Playlist loaded = offeredPlaylist;
        // Plays only when a start waits, it waits for this id, and the offered playlist is still
        // this one.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(playlistId) && loaded != null && playlistId.equals(loaded.id)) {
            // The index is read before cancelPendingStart resets it to -1.
            final int trackIndex = pendingTrackIndex;
            cancelPendingStart();
            setPlaylist(loaded);
            skipCount = 0;
            // An index of -1 lets playTrack fall back to the playlist's current track or track 0.
            playTrack(trackIndex);
        }
    }

    int getPlayerType() {
        // Sent as PLAYER_TYPE with each state broadcast; a subclass in the package can override
        // it.
        return 0;
    }

    int getStartMode() {
        // START_STICKY lets the system restart the service with a null intent, which
        // onStartCommand ignores.
        return START_STICKY;
    }

    /**
     * Each action getter feeds the matching in onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getSkipAction() {
        return ACTION_SKIP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getRewindAction() {
        return ACTION_REWIND;
    }

    /** Hooks for subclasses. */
    protected void onTrackChanged(String audioUrl) {
    }

    /**
     * Called only from seekTo, with the new position.
     */
    protected void onTrackProgress(String audioUrl, long progress) {
    }

    /**
     * Called after each pause from Playing, whether the user or a focus loss caused it.
     */
    protected void onPlaybackPaused() {
    }

    /**
     * Called on every stopPlayback, even when playback had already stopped.
     */
    protected void onPlaybackStopped() {
    }

    /**
     * Called only when the playlist moved to another track.
     */
    protected void onPlaybackSkipped() {
    }

    /**
     * Called after each rewind, even when seekTo changed nothing.
     */
    protected void onPlaybackRewound() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler binds to the looper of the thread running onCreate, and the PlaylistArrival
        // posts run there.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        focusManager = new AudioFocusManager(this);
        // The instance is published last, once the handler that onPlaylistLoaded posts to exists.
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as a sticky restart gives, or an unknown action changes nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                restartTrack(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getSkipAction().equals(action)) {
                skipTrack();
            } else if (getPreviousAction().equals(action)) {
                previousTrack();
            } else if (getRewindAction().equals(action)) {
                rewindTrack();
            }
        }
        return getStartMode();
    }

    @Override
    public void onDestroy() {
        // The playlist error receiver is unregistered first; then the player, focus and media
        // session are released.
        cancelPendingStart();
        releasePlayer();
        abandonAudioFocus();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        stopForeground(true);
        // Clears the static field only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the current track comes from the web rather than from the app. */
    public boolean isStreaming() {
        return currentItem != null && currentItem.hasWebUri();
    }

    /** Whether a track is prepared, so it has a position and a duration. */
    public boolean isTrackLoaded() {
        // Preparing counts as not loaded, since a MediaPlayer has no duration before it is
        // prepared.
        return player != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused);
    }

    public int getCurrentPosition() {
        // Both return -1 when no track is loaded.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    /** The current track's title, or its URI when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            return "";
        }
        // A null or empty title falls back to the URI.
        return (currentItem.title != null && currentItem.title.length() > 0) ? currentItem.title : currentItem.uri;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the getters report OFF and SEQUENTIAL, and setRepeatMode does
        // nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Whether playback paused by a passing loss of the audio focus resumes when it returns. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    void resumeIfAutoResume() {
        // The flag is cleared before resuming, so one focus gain resumes one pause.
        if (autoResume && playbackState == PlaybackState.Paused) {
            autoResume = false;
            resume();
        }
    }

    /**
     * Plays the intent's track (TRACK_INDEX, else the current one). When the intent names another
     * playlist than the service's and carries its PlaylistManager's load intent, the track plays
     * once that playlist is loaded.
     */
    void restartTrack(Intent intent) {
        // The index is -1 when the intent has no TRACK_INDEX, and playTrack then picks the current
        // track.
        final int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Waiting needs both the id and the load intent, plus a playlist other than the one held.
        // For example, while holding "a", a request for "b" waits but a request for "a" plays at
        // once.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Drops an earlier waiting start and its receiver, so only the newest request waits.
            cancelPendingStart();
            pendingPlaylistId = playlistId;
            pendingTrackIndex = trackIndex;
            final String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (prefix != null) {
                playlistErrorReceiver = new PlaylistErrorReceiver();
                // The manager's error action is its prefix plus "broadcast.ERROR"; adding DEFAULT
                // to the filter lets intents that carry that category match.
                final IntentFilter filter = new IntentFilter(prefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(playlistErrorReceiver, filter);
            }
            try {
                // The wait ends in onPlaylistArrived or onPlaylistError, or here at once when the
                // PendingIntent was cancelled.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                cancelPendingStart();
                broadcastError(getString(R.string.audio_error_playlist));
            }
            return;
        }
        playTrack(trackIndex);
    }

    void playTrack(int trackIndex) {
        // A missing or empty playlist is reported, and nothing plays.
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(trackIndex)) {
            // For example, index 7 in a five-track list whose current index is 2 plays track 2;
            // with no valid current index it plays track 0.
            trackIndex = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        // A request for the track already in the player resumes it if paused and is ignored while
        // playing or preparing. A stopped track starts over.
        if (player != null && playlist.isCurrentIndex(trackIndex) && AudioItem.areSame(currentItem, playlist.getItem(trackIndex))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
                return;
            }
            if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
                return;
            }
        }
        playlist.setCurrentIndex(trackIndex);
        startTrack();
    }

    /** Plays the URL of the intent's data (titled by its TITLE extra) as a playlist of its own. */
    void playUrl(Intent intent) {
        final String url = intent.getDataString();
        if (url == null) {
            return;
        }
        final String title = intent.getStringExtra(EXTRA_TITLE);
        // The URL and title become a one-track playlist that replaces the current one. skipCount
        // resets because a new list starts.
        final Playlist.Builder builder = new Playlist.Builder(url, title);
        builder.typeMode = Playlist.TypeMode.AUTOMATIC;
        setPlaylist(builder.addTracks(new String[]{url}, new String[]{title}, null, null).build());
        skipCount = 0;
        playTrack(0);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // Counts as a user pause, so a later focus gain won't resume it.
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Plays the intent's track only when paused; playing or stopped playback is left
            // alone.
            restartTrack(intent);
        }
    }

    /** Pauses playback; a pause that the user didn't ask for resumes when the audio focus returns. */
    void pause(boolean byUser) {
        // Pausing while Preparing or Stopped has no effect.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            // A focus loss passes false, so autoResume lets AudioFocusManager resume on GAIN.
            autoResume = !byUser;
            setPlaybackState(PlaybackState.Paused);
            updateMediaSession();
            onPlaybackPaused();
        }
    }

    void stopPlayback() {
        // The player is released before the state change, so the media session gets no position
        // and a duration of -1. Focus and the foreground are dropped after that, and the service
        // stops itself.
        cancelPendingStart();
        releasePlayer();
        autoResume = false;
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            updateMediaSession();
        }
        abandonAudioFocus();
        stopForeground(true);
        onPlaybackStopped();
        stopSelf();
    }

    void skipTrack() {
        // When next(MANUAL) returns false, the current track keeps playing.
        if (playlist != null && playlist.next(Playlist.MoveReason.MANUAL)) {
            skipCount = 0;
            startTrack();
            onPlaybackSkipped();
        }
    }

    void previousTrack() {
        if (playlist != null && playlist.size() > 0) {
            // startTrack runs after previous() whatever that moved to, so the playlist's current
            // track always starts afresh.
            playlist.previous();
            skipCount = 0;
            startTrack();
        }
    }

    void rewindTrack() {
        seekTo(0);
        onPlaybackRewound();
    }

    public void seekTo(int position) {
        // Seeking is ignored while no track is loaded, and for live streams, whose AudioPlayer
        // refuses SEEK_TO.
        if (isTrackLoaded() && player.isCommandSupported(PlayerCommand.Command.SEEK_TO)) {
            player.seekTo(position);
            final Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(broadcast);
            onTrackProgress(currentItem.uri, position);
        }
    }

    void setPlaybackState(PlaybackState state) {
        // There is no check for an unchanged state, so callers that care, like stopPlayback, check
        // first.
        playbackState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        final Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATE, state.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, getPlayerType());
        broadcastManager.sendBroadcast(broadcast);
    }

    /** Prepares the playlist's current track; it starts playing once prepared. */
    private void startTrack() {
        // The old player is released before a new one replaces the field, so only one player
        // exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // Focus is requested before preparing, but the track prepares and plays even if the
        // request is denied.
        requestAudioFocus();
        player = new AudioPlayer(currentItem.type.isStream());
        // Starter, not this service, receives the prepare callback, so start() runs before the
        // Playing state is set.
        player.setOnPreparedListener(new Starter());
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // From API 21 the player takes audio attributes; older versions get only the music stream
        // type.
        if (Build.VERSION.SDK_INT >= 21) {
            player.setAudioAttributes(getAudioAttributes());
        } else {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Listeners hear Preparing, the new index and the title before the data source is set.
        setPlaybackState(PlaybackState.Preparing);
        final Intent trackChanged = new Intent(BROADCAST_TRACK_CHANGED);
        trackChanged.addCategory(Intent.CATEGORY_DEFAULT);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
        broadcastManager.sendBroadcast(trackChanged);
        final Intent textChanged = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.addCategory(Intent.CATEGORY_DEFAULT);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle());
        broadcastManager.sendBroadcast(textChanged);
        onTrackChanged(currentItem.uri);
        // The notification also keeps the service in the foreground for each track.
        updateNotification(getTrackTitle());
        try {
            if (currentItem.isAsset()) {
                // Asset names are relative to the playlist's folder. For example, folder "music"
                // and uri "a.mp3" open "music/a.mp3", while an empty folder opens "a.mp3".
                final String path = playlist.folder.length() > 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                final AssetFileDescriptor descriptor = getAssets().openFd(path);
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The descriptor is closed once the player has taken it as its data source.
                descriptor.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // A source that can't be opened goes through onError, so it counts toward skipCount
            // and moves on like a playback failure.
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /** Starts the prepared player, then lets onPrepared record it. */
    class Starter implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            // A successful prepare ends the run of failed tracks.
            skipCount = 0;
            mediaPlayer.start();
            AudioService.this.onPrepared(mediaPlayer);
        }
    }

    private void resume() {
        // Focus is requested again, since it may have been lost while paused.
        requestAudioFocus();
        player.start();
        setPlaybackState(PlaybackState.Playing);
        updateMediaSession();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        updateMediaSession();
    }

    /** The track has played to its end: the playlist moves on by its repeat mode, or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // next(COMPLETED) decides by the repeat and shuffle modes; false stops the service.
        if (playlist != null && playlist.next(Playlist.MoveReason.COMPLETED)) {
            startTrack();
        } else {
            stopPlayback();
        }
    }

    /** A track that can't be played is reported and passed over like a finished one, until every track has failed in a row. */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // For example, in a three-track list where every track fails, skipCount reaches 1 and then
        // 2 with a move on each time. At 3 it is no longer below the size, so playback stops.
        skipCount++;
        broadcastError(getString(R.string.audio_error_playing, getTrackTitle()));
        if (playlist != null && skipCount < playlist.size() && playlist.next(Playlist.MoveReason.COMPLETED)) {
            startTrack();
        } else {
            stopPlayback();
        }
        // Returning true tells MediaPlayer the error is handled, so it doesn't call onCompletion
        // as well.
        return true;
    }

    void requestAudioFocus() {
        // From API 26 focus uses an AudioFocusRequest; older versions request the music stream
        // with AudioFocusManager as listener. Either way a ducked state asks again.
        if (Build.VERSION.SDK_INT >= 26) {
            if (focusState != FocusState.Focused && focusManager.requestFocus(getAudioFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusManager.requestStreamFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    AudioFocusRequest getAudioFocusRequest() {
        // A new request is built on each call; its listener is the focus manager, so changes reach
        // onAudioFocusChange.
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(getAudioAttributes())
                .setOnAudioFocusChangeListener(focusManager)
                .build();
    }

    void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Only a Focused state is abandoned, and if the system refuses, focusState stays
            // Focused.
            if (focusState == FocusState.Focused && focusManager.abandonFocus(getAudioFocusRequest())) {
                focusState = FocusState.NoFocusNoDuck;
            }
        } else if (focusState == FocusState.Focused && focusManager.abandonStreamFocus()) {
            focusState = FocusState.NoFocusNoDuck;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Shows the playback notification with this text and keeps the service in the foreground. */
    void updateNotification(String text) {
        final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From API 26 the low-importance channel is created on first use.
        if (Build.VERSION.SDK_INT >= 26 && notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null) {
            notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        Intent screen = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // A tap opens the playlist's activity class when it names one, and the app's launch
        // activity otherwise.
        if (playlist != null && playlist.activityClass != null) {
            screen = new Intent().setClassName(this, playlist.activityClass);
        }
        final Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(PendingIntent.getActivity(this, 0, screen, 0))
                .setOngoing(true)
                .build();
        // Each call refreshes the foreground notification under the same id.
        startForeground(NOTIFICATION_ID, notification);
    }

    /** Tells the media session of the current track and the playback state. */
    void updateMediaSession() {
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        // The session is created and activated on first use and released in onDestroy.
        if (mediaSession == null) {
            mediaSession = new MediaSession(this, "AudioService");
            mediaSession.setActive(true);
        }
        // The duration is -1 when no track is loaded, while the position below is clamped to 0.
        mediaSession.setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, getTrackTitle())
                .putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration())
                .build());
        // Preparing shows as buffering, and Stopped or any unmatched state shows as stopped.
        int state = android.media.session.PlaybackState.STATE_STOPPED;
        if (playbackState == PlaybackState.Playing) {
            state = android.media.session.PlaybackState.STATE_PLAYING;
        } else if (playbackState == PlaybackState.Paused) {
            state = android.media.session.PlaybackState.STATE_PAUSED;
        } else if (playbackState == PlaybackState.Preparing) {
            state = android.media.session.PlaybackState.STATE_BUFFERING;
        }
        mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
                .setState(state, Math.max(getCurrentPosition(), 0), 1.0f)
                .build());
    }

    private void onPlaylistError(AudioState state) {
        // For example, the status ERROR_EXPANDING maps to 3 and ends the wait with an error
        // broadcast; a status with no case number ends the wait silently.
        switch (PLAYLIST_ERROR_CASES[state.ordinal()]) {
            case 1:
                // A failed save leaves the playlist to load
                break;
            case 2:
            case 3:
                cancelPendingStart();
                broadcastError(getString(R.string.audio_error_playlist));
                break;
            default:
                cancelPendingStart();
                break;
        }
    }

    /**
     * With nothing pending it only resets the fields; clearing the receiver field means it is
     * unregistered only once.
     */
    private void cancelPendingStart() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (playlistErrorReceiver != null) {
            broadcastManager.unregisterReceiver(playlistErrorReceiver);
            playlistErrorReceiver = null;
        }
    }

    /**
     * Carries a display message in ERROR_MESSAGE for the screens to show.
     */
    private void broadcastError(String message) {
        final Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcast);
    }
}

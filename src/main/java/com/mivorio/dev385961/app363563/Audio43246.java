/*
 * Shows one fixed audio collection as a list, plays it through a bound AudioService and offers
 * per-track actions: ringtone setting, sharing, track info and cache downloads. onCreate either
 * builds the playlist straight from resource arrays or, when those arrays mark it expandable, has
 * Audio43246_PlaylistManager load, expand and save it in a service. The manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist, a refreshed adapter and an
 * updated service playlist. onStart binds the player service and registers three local receivers,
 * and onStop undoes all of it, so the service and receiver fields only mean something between
 * those two calls. Shuffle and repeat modes live in a named SharedPreferences file and are copied
 * into both the activity's playlist and the service's playlist whenever they change. Playback
 * progress reaches the screen through a self-reposting one-second runnable while playing and
 * through state and position broadcasts from the service.
 */
package com.mivorio.dev385961.app363563;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the transport and mode buttons and also receives the
 * playlist adapter's row-tap and context-menu callbacks. The context menu encodes the action in
 * the group id and the row position in the item id, and onContextItemSelected reads both back.
 */
public class Audio43246 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the string material.
     */
    private static MivorioActivity.ParentReachability parentChecker = new MivorioActivity.ParentReachability();
    /**
     * Toolbar color received in onToolbarSwatchReady; it becomes the background of the music
     * controls layout, and a reported value of -1 leaves it unchanged.
     */
    private int toolbarColor;
    /**
     * Theme color used only to build the fallback share text; -1 means not looked up yet, and
     * onCreate fills it from AppColors on the first creation.
     */
    int themeColor = -1;
    /**
     * Pending ringtone request: 1 ringtone, 2 notification sound, 3 alarm sound, or -1 for none.
     * It is kept in a field because the answer arrives later, in a dialog click,
     * onRequestPermissionsResult or onActivityResult, and each of those paths resets it to -1 once
     * it has acted.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist index of the track the pending ringtone request is for, or -1; it is set and
     * cleared together with permissionRequestCode.
     */
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text handed to setTitleText, kept even when the title view is missing. Several places
     * compare it with the no_track string to decide whether a title may be overwritten, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * A single Toast is created on first use and reused, with its text replaced for each message,
     * so repeated calls to showToast reuse one toast object.
     */
    private Toast toast = null;
    /**
     * Tint for active controls: play, pause, previous, next, the title and time labels, and the
     * shuffle or repeat icon while that mode is on. applyThemeColors replaces the initial value.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat icons while their mode is off. applyThemeColors derives it
     * from the toolbar theme and primaryColor, or copies primaryColor when there is no toolbar
     * theme.
     */
    private int secondaryColor = -536870913;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds on its
     * own only when this is false.
     */
    private boolean serviceBound = false;
    /**
     * True once bindService has been called and until onStop. onStart checks both flags so a
     * second start before the connection arrives does not bind again, and onStop unbinds when
     * either flag is set.
     */
    private boolean serviceBinding = false;
    /**
     * Player service, null until playerConnection connects and again after onDestroy. Callers
     * check it for null first; onServiceDisconnected clears only the bound flag, not this
     * reference.
     */
    private AudioService audioService;
    /**
     * Non-null exactly while registered with the local broadcast manager: created and registered
     * in onStart, unregistered and cleared in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set true by cacheConnection when the cache service connects and false when it disconnects.
     */
    private boolean cacheBound;
    /**
     * Cache service reference. When it is null, the context menu actions start AudioCacheService
     * with DOWNLOAD or DELETE intents instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * Background pass that brings each cache entry of the activity's playlist in line with the
     * files on disk and, when the player is bound, with what the player is doing. doInBackground
     * returns a Boolean saying whether any entry was written, and onPostExecute redraws the
     * playlist adapter only in that case. The activity field has to be assigned before execute,
     * since the task reaches the playlist and both services only through it.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Owning activity; read on the worker thread for its playlist, audioService and
         * cacheService, and on the UI thread for playlistView.
         */
        Audio43246 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            // Set by any write to the cache service below; it becomes the task's result and is the
            // only thing that triggers a redraw.
            boolean changed = false;
            Playlist playlist = this.activity.playlist;
            // Without a playlist or a connected cache service there is nothing to reconcile, so
            // the pass returns false.
            if ((playlist == null) || (this.activity.cacheService == null)) {
                if (this.activity.playlist != null) {
                    AudioCacheService cacheService = this.activity.cacheService;
                }
            } else {
                // Get the network conditions
                boolean canPlaySetting = NetworkChecker.isWifi();
                // canPlaySetting comes from isWifi and is ANDed into every file-exists check
                // below, so when isWifi() is false every playable entry loses its playable flag
                // and every DOWNLOADED entry falls back to NONE, even when its file is present.
                // canDownloadSetting only decides whether QUEUED entries are passed to
                // queueDownload.
                boolean canDownloadSetting = NetworkChecker.isConnected();

                // If the audio service is running and the current play list is the activity's play list
                // get the current track
                if (this.activity.audioService != null) {
                    // isCurrent tells whether the player holds this same playlist. When it does
                    // not, AudioItem.empty() is used as currentItem, and the playing-status
                    // updates at the end of each iteration are skipped because they require
                    // isCurrent as well.
                    boolean isCurrent = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate over all the tracks in the playlist
                    int trackCount = this.activity.playlist.size();
                    // Tracks are visited by index and cancellation is checked at the top of each
                    // iteration, so cancel(true) from onStop ends the walk between two tracks
                    // rather than halfway through one track's updates.
                    for (int i = 0; i < trackCount; i++) {
                        // Exit if we've been cancelled
                        if (this.isCancelled()) {
                            break;
                        }

                        // Get the track's URI
                        AudioItem item = this.activity.playlist.getItem(i);
                        // An index that yields no item is skipped rather than ending the pass.
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;
                        // Computed before the cache check because the player-status block at the
                        // end of the iteration needs it even for tracks with no cache entry.
                        boolean isCurrentTrack = item.isSameItem(currentItem);

                        // If the cache contains the track
                        if (this.activity.cacheService.isItemDownloaded(trackUri)) {
                            // Get the cache item info
                            CacheItem cacheItem = this.activity.cacheService.getItem(trackUri);
                            // Only tracks reported by isItemDownloaded are reconciled here. A
                            // playable entry keeps its flag only if its stored path is non-empty,
                            // getItemPath resolves it to an existing file and canPlaySetting is
                            // true; otherwise the flag is cleared and the pass counts as changed.
                            // For example, an entry whose file was deleted loses its playable
                            // flag.
                            if (cacheItem.playable) {
                                // Can we still play it and do we still have the file?
                                boolean fileExists = canPlaySetting && ((this.activity.cacheService == null) ? false : ((cacheItem.path == null) || (cacheItem.path.length() <= 0)) ? false : new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists());
                                if (fileExists == false) {
                                    this.activity.cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.TransferStatus.DOWNLOADED) {
                                boolean fileExists = canPlaySetting && ((this.activity.cacheService == null) ? false : ((cacheItem.path == null) || (cacheItem.path.length() <= 0)) ? false : new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists());
                                if (fileExists) {
                                    this.activity.cacheService.setItemFlag(trackUri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.NONE);
                                }
                                changed = true;
                            }

                            // Get our updated status
                            CacheItem.TransferStatus transferStatus = cacheItem.status;

                            // If downloads are allowed and we have a queued item, start downloading it
                            if (canDownloadSetting && (transferStatus == CacheItem.TransferStatus.QUEUED)) {
                                // A queued entry only starts downloading while connected, and only
                                // for items that are cacheable and not streams; nothing is written
                                // to the entry's status here, so changed stays as it was.
                                if (item.isCacheable() && !item.type.isStream()) {
                                    this.activity.cacheService.queueDownload(item.uri);
                                }
                            }
                            // If the item is marked as Playing or Streaming, but playback is not current,
                            // set it to Stopped
                            else if ((transferStatus == CacheItem.TransferStatus.PLAYING) || (transferStatus == CacheItem.TransferStatus.STREAMING)) {
                                // An entry showing PLAYING or STREAMING is set to STOPPED unless
                                // this playlist is loaded in the player and this row is its
                                // current track, so only the track actually in the player keeps a
                                // playing status.
                                if ((isCurrent == false) || (isCurrentTrack == false)) {
                                    this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // If playback is current, and this is the current track
                        if (isCurrent && isCurrentTrack) {
                            // If the player is playing, set the status to Streaming or Playing
                            if (this.activity.audioService.isPlaying()) {
                                // For the player's current track the status is overwritten from
                                // the live service state: STREAMING or PLAYING while it plays,
                                // depending on isStreaming, and PAUSED while paused. Any other
                                // player state leaves the entry untouched.
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.STREAMING);
                                } else {
                                    this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.PLAYING);
                                }
                                changed = true;
                            }
                            // If the player is paused, set the status to Paused
                            else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Iterate over all the tracks in the playlist
                    int trackCount = this.activity.playlist.size();
                    // With no player bound the pass only repeats the file checks; queued downloads
                    // and playing statuses are left as they are.
                    for (int i = 0; i < trackCount; i++) {
                        // Exit if we've been cancelled
                        if (this.isCancelled()) {
                            break;
                        }

                        // Get the track's URI
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String trackUri = item.uri;

                        // If the cache contains the track
                        if (this.activity.cacheService.isItemDownloaded(trackUri)) {
                            // Get the cache item info
                            CacheItem cacheItem = this.activity.cacheService.getItem(trackUri);
                            if (cacheItem.playable) {
                                // Can we still play it and do we still have the file?
                                boolean fileExists = canPlaySetting && ((this.activity.cacheService == null) ? false : ((cacheItem.path == null) || (cacheItem.path.length() <= 0)) ? false : new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists());
                                if (fileExists == false) {
                                    this.activity.cacheService.setItemFlag(trackUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.TransferStatus.DOWNLOADED) {
                                boolean fileExists = canPlaySetting && ((this.activity.cacheService == null) ? false : ((cacheItem.path == null) || (cacheItem.path.length() <= 0)) ? false : new File(this.activity.cacheService.getItemPath(cacheItem.path)).exists());
                                if (fileExists) {
                                    this.activity.cacheService.setItemFlag(trackUri, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(trackUri, CacheItem.TransferStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Return whether or not we changed anything (needs UI update)
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread with the Boolean returned by doInBackground; a cancelled task, an
         * unchanged cache or a missing list view leaves the adapter alone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // Get the change indication
            boolean changed = (Boolean) result;

            // If we weren't cancelled and something changed, we have a UI to update, and we have an adapter,
            // update the adapter
            if ((!this.isCancelled()) && changed && (this.activity.playlistView != null)) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Nothing to release here; after cancel, AsyncTask calls this instead of onPostExecute, so
         * a cancelled pass causes no redraw.
         */
        @Override
        protected final void onCancelled() {

        }

    }

    /**
     * Cache reconciliation task, if one has been started; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Receiver for SetRingtoneService broadcasts; registered in onStart, unregistered and set to
     * null in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receiver for the playlist manager's loaded, not-loaded, saved, expanded and error
     * broadcasts; registered in onStart, unregistered and set to null in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager obtained in onCreate, so the three receivers only get broadcasts
     * sent within this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Content view of the track info dialog, inflated when dialog 2 is first created.
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text; saved across recreation, applied by
     * onPrepareDialog and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track info dialog, set by showTrackInfo and restored in onCreate; a null
     * or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch for it, and
     * it is saved to the instance state so the fetch can restart after recreation. It is cleared
     * when the result is shown, when opening an asset fails, or when the progress dialog is
     * cancelled.
     */
    AudioItem gettingTrackItem;
    /**
     * The running info fetch, one of the remote, asset or file loaders; it is cancelled when the
     * progress dialog is cancelled and again in onDestroy.
     */
    TrackInfoLoader trackInfoTask;
    /**
     * Stream URL for which isNewHtml returns false, so onPrepareDialog shows basic info for that
     * stream instead of fetching it again. Declared volatile so the latest write from any thread
     * is visible; saved and restored across recreation.
     */
    volatile String lastBadHtmlStreamUrl;
    /**
     * These four flags gate both the context menu entries added by onCreatePlaylistItemContextMenu
     * and the matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Whether the resource arrays describe a playlist that needs expanding. When true the playlist
     * comes from the playlist manager, onRestart reloads or re-expands it, and onStop saves it if
     * the manager has not.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Visibility the blinker applies on its next tick; it flips on every tick.
     */
    private boolean labelVisible = false;
    /**
     * Request to start the first track once both a playlist and the player are available. onCreate
     * resets it to false, and each place that acts on it clears it afterwards.
     */
    private boolean pendingAutoPlay;
    /**
     * Track list view. onCreate sets it from the layout, and several methods call getAdapter on it
     * without a null check, so it must exist from onCreate onward.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, or null while the menu has not been created or when refresh is not
     * needed.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh progress indicator was requested before the menu item existed, so that
     * onCreateOptionsMenu starts it later. Saved across recreation so a rotation during expansion
     * keeps the indicator.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate ties it to whether the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be up; cleared by its OK button or by cancelling it,
     * and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. It is replaced by the service's instance when both are the same
     * playlist, and by the manager's playlist when a load or expansion finishes.
     */
    private Playlist playlist;
    /**
     * Keys in the getPrefs file that hold the enum names of the shuffle and repeat modes.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingTask pendingBinding;
    /**
     * Views cached after the first lookup. onStop drops titleView and seekBar so they are looked
     * up again, and playTrack drops titleView as well.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as the track
     * info result, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotationValue = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
     * once, by onServiceConnected or refreshPlaylistView, whichever first runs with both a
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when the activity hands over a non-configuration instance and reset in onPause.
     */
    private boolean retainingConfig;
    /**
     * Connection for AudioService: on connect it syncs the controls, reconciles the two playlists
     * and starts any pending autoplay; on disconnect it only clears serviceBound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef; the null checks further down
            // cover a null reference from it.
            Audio43246.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio43246.this.serviceBound = true;
            // Controls are updated before any playlist work, so the seek bar reflects whatever the
            // service is doing at the moment of connection.
            Audio43246.this.updateSeekBarState();
            // If the service is paused on the current playlist, start blinking
            if ((Audio43246.this.audioService != null) && isPlayingCurrentPlaylist()) {
                if (Audio43246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio43246.this.blinker != null) {
                    Audio43246.this.blinker.start();
                }
            }

            // If we're bound and we've got a playlist to apply
            if ((Audio43246.this.playlist != null) && (Audio43246.this.audioService != null)) {
                // Get the service's current play list if any
                Playlist servicePlaylist = Audio43246.this.audioService.getPlaylist();
                // If the service doesn't have a valid playlist
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Set the playlist
                    Audio43246.this.audioService.setPlaylist(Audio43246.this.playlist);
                    // A service with no playlist, or an empty one, takes the activity's playlist.
                    // As everywhere this screen hands over a playlist, the skip counter is reset
                    // and auto-resume turned off. A service already on a different playlist is
                    // left alone.
                    Audio43246.this.audioService.skipCount = 0;
                    Audio43246.this.audioService.setAutoResume(false);
                }
                // Else if the service has the same playlist
                else if (Audio43246.this.playlist.isSamePlaylist(servicePlaylist)) {
                    // Set the play list from the service
                    Audio43246.this.playlist = servicePlaylist;
                    // The service already holds the same playlist, so the activity adopts the
                    // service's instance, and both sides then share one current index and player
                    // state.
                    Audio43246.this.audioService.skipCount = 0;
                    Audio43246.this.audioService.setAutoResume(false);
                    // If the playlist view has an adapter
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio43246.this.playlistView.getAdapter();
                    // The adapter is switched to the same instance so the rows show the service's
                    // state.
                    if (adapter != null) {
                        // Tell the adapter
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // If we're to autoplay on reconnect
                if (Audio43246.this.autoPlayTrack >= 0) {
                    // Auto start the track
                    Audio43246.this.playTrack(Audio43246.this.autoPlayTrack);
                    // An explicit track from the launch intent wins over the request to start at
                    // track 0. Either request is cleared once used, so a later reconnect does not
                    // restart playback.
                    Audio43246.this.autoPlayTrack = -1;
                    Audio43246.this.pendingAutoPlay = false;
                }
                // Else if we've got a pending auto play request
                else if (Audio43246.this.pendingAutoPlay) {
                    // Auto start the first track
                    Audio43246.this.playTrack(0);
                    Audio43246.this.pendingAutoPlay = false;
                }
            }
            // Indicators are redrawn from the stored modes on each connection, after
            // applyThemeColors has tinted both icons with the secondary color.
            Audio43246.this.updateShuffleIndicator(Audio43246.this.getShuffleMode());
            Audio43246.this.updateRepeatIndicator(Audio43246.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio43246.this.serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService: on connect it switches the service to the shared cache
     * data file and then merges this activity's own cache file into it, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Audio43246.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio43246.this.cacheBound = true;
            Audio43246.this.cacheService.switchToFile("audio_cache.dat");
            Audio43246.this.cacheService.loadAndMerge("Audio43246_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio43246.this.cacheBound = false;
            // A binding that was in progress is dropped together with the connection.
            Audio43246.this.pendingBinding = null;
        }
    };
    /**
     * Runnable driven by Blinker; each tick shows or hides the current time label and flips
     * labelVisible, so the label blinks while playback is paused. stopBlink ends the blinking with
     * the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Audio43246.this.currentTimeView != null) {
                Audio43246.this.currentTimeView.setVisibility(Audio43246.this.labelVisible ? View.VISIBLE : View.INVISIBLE);
                Audio43246.this.labelVisible = !Audio43246.this.labelVisible;
            }
        }
    });
    /**
     * Progress loop: copies the service position into the seek bar and time label, then reposts
     * itself one second later only while the service is playing, so the loop ends by itself once
     * playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio43246.this.audioService != null) {
                if (Audio43246.this.seekBar != null) {
                    int playPos = Audio43246.this.audioService.getCurrentPosition();
                    if (playPos != -1) {
                        Audio43246.this.seekBar.setProgress(playPos);
                        Audio43246.this.setCurrentTimeText(TimeFormat.format(playPos));
                    } else {
                        Audio43246.this.seekBar.setProgress(playPos);
                        Audio43246.this.setCurrentTimeText("0:00");
                    }
                    if (Audio43246.this.audioService.isPlaying()) {
                        Audio43246.this.seekBar.postDelayed(Audio43246.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. Without a title it uses the URI; with one, the non-empty
     * artist, album and year follow in brackets in that order, and a web URI is added after a
     * space. For example, title Song, artist Band and year 1999 give Song (Band, 1999); a lone
     * album Live gives Song (Live). The result is formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title == null) || (item.title.length() <= 0)) {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            } else {
                text = item.title;
                boolean hasArtist = (item.artist == null) || (item.artist.length() <= 0) ? false : true;
                boolean hasAlbum = (item.album == null) || (item.album.length() <= 0) ? false : true;
                boolean hasYear = (item.year == null) || (item.year.length() <= 0) ? false : true;
                if (hasArtist || hasAlbum || hasYear) {
                    text = text + " (";
                    if (hasArtist) {
                        text = text + item.artist;
                        if (hasAlbum) {
                            text = text + ", " + item.album;
                        }
                        if (hasYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        text = text + item.album;
                        if (hasYear) {
                            text = text + ", " + item.year;
                        }
                    } else if (hasYear) {
                        text = text + item.year;
                    }
                    text = text + ")";
                }
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Sets a track as ringtone, notification or alarm sound once settings may be written: stores
     * the request, then either asks for the storage permission, first through a rationale dialog
     * when the system says one should be shown, or sets the sound right away if the permission is
     * already held.
     */
    private void checkRingtonePermission(int requestCode, final int trackIndex) {
        // Save the request code and track index
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // If we don't already have the external storage write permission
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // Should we show the request rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show the confirmation dialog
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            // The OK button requests the permission; the answer reaches
                            // onRequestPermissionsResult, which reads the stored track index.
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    // Uses the stored code rather than the requestCode parameter;
                                    // both hold the same value at this point.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio43246.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio43246.this.permissionRequestCode);
                                        break;
                                    // Any answer other than OK drops the pending request, so a
                                    // later permission result cannot act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Cancel the request
                                        Audio43246.this.permissionRequestCode = -1;
                                        Audio43246.this.permissionTrackIndex = -1;
                                        break;
                                    default:
                                        Audio43246.this.permissionRequestCode = -1;
                                        Audio43246.this.permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog without a button also drops the pending
                            // request.
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel the request
                                Audio43246.this.permissionRequestCode = -1;
                                Audio43246.this.permissionTrackIndex = -1;
                            }
                        });
            }
            // Else request the permission right away
            else {
                // No rationale needed, so the permission is requested straight away with the same
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        // Else if we already have the permission
        else {
            // Set the ringtone
            switch (requestCode) {
                // Permission already held: codes 1, 2 and 3 map to the ringtone, notification and
                // alarm types, any other code does nothing, and the pending request is cleared
                // either way.
                case 1:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Reset the permission request code and track index
            this.permissionRequestCode = -1;
            this.permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file; it answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by PlaylistManagerReceiver. maxAgeMillis
     * travels as an extra; callers pass 24 hours, which is 86,400,000 ms, or 0.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        // Start the playlist manager service to load the playlist
        Intent intent = new Intent("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.action.LOAD", null, this, Audio43246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio43246_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Result callback for the track info loaders, which may call it off the UI thread. It clears
     * the fetch state at once, then on the UI thread closes the progress dialog, fills the dialog
     * fields and shows dialog 2, whose views onPrepareDialog fills. Artist, album and year are
     * emptied here, so on this path the dialog shows only title, stream details and description.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio43246.this.removeDialog(3);
                    if ((streamInfo == null) || (streamInfo == StreamInfo.empty())) {
                        // StreamInfo is compared by identity with StreamInfo.empty(); in that case
                        // only the item title is used and the stream section stays hidden.
                        Audio43246.this.trackInfoTitle = item.title;
                        Audio43246.this.trackInfoShoutcast = "";
                    } else {
                        // Set the title
                        String separator = System.getProperty("line.separator");
                        // With a non-empty stream title the dialog title becomes the item title, a
                        // blank line, then the stream title; for example Radio and Song give
                        // Radio, two line separators, Song.
                        Audio43246.this.trackInfoTitle = streamInfo.getTitle().length() > 0 ? item.title + separator + separator + streamInfo.getTitle() : item.title;
                        // Set the shoutcast info string
                        String status = Audio43246.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
                        // Stream details are built one line each: online or offline from status,
                        // where any non-zero value counts as online, then current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        status = status + Audio43246.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)}) + separator;
                        status = status + Audio43246.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(streamInfo.peakListeners)}) + separator;
                        status = status + Audio43246.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(streamInfo.maxListeners)}) + separator;
                        Audio43246.this.trackInfoShoutcast = status + Audio43246.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(streamInfo.bitrate)});
                    }
                    Audio43246.this.trackInfoArtist = "";
                    Audio43246.this.trackInfoAlbum = "";
                    Audio43246.this.trackInfoYear = "";
                    Audio43246.this.trackInfoDescription = item.description;
                    Audio43246.this.trackInfoScrollY = 0;
                    Audio43246.this.showingTrackInfo = true;
                    Audio43246.this.showDialog(2);
                    // The analytics label depends on whether the item URL is the one recorded in
                    // lastBadHtmlStreamUrl.
                    Analytics.logEvent("Audio", "Show Track Info", Audio43246.this.isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's and the service's playlist, redraws the
     * indicator, stores the mode and shows a toast when a message is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when its order differs from the activity's
            // playlist after that one was shuffled. When the service holds the very same instance,
            // as after onServiceConnected adopts it, hasSameOrder is true and the list is not
            // shuffled a second time.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleChanged = true;
                if (this.playlist != null) {
                    shuffleChanged = !servicePlaylist.hasSameOrder(this.playlist);
                }
                if (shuffleChanged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // commit writes synchronously, so the next getShuffleMode call already reads the
                // new value.
                prefsEditor.putString(PLAYLIST_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with primaryColor; SEQUENTIAL and any other
     * mode reset the shuffle drawable and tint it with secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in primaryColor
     * and ALL_TRACKS the repeat icon in primaryColor; any other mode looks like OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the repeat mode to the service if bound and to the activity's playlist, redraws the
     * indicator, stores the mode with a synchronous commit and shows the toast if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(REPEAT_MODE_KEY, mode.name());
                prefsEditor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers dismissal without pressing a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * holds this playlist, play in every other case. Buttons are looked up lazily and skipped if
     * the layout lacks them.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isTrackPlaying = (isPlaying && isPlayingCurrentPlaylist()) ? true : false;
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(isTrackPlaying ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isTrackPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL stored in lastBadHtmlStreamUrl; true for every other
     * URL.
     */
    private boolean isNewHtml(String streamUrl) {
        return (streamUrl != null) && (streamUrl.equals(this.lastBadHtmlStreamUrl) != true);
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system screen for this package
     * with request code 50, and onActivityResult then resumes the stored ringtone request; any
     * other answer or a dismissal clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        // Save the request code and track index
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        // Show the confirmation dialog
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch the permission handler
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev385961.app363563"));
                                Audio43246.this.startActivityForResult(permissionIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel the permission request
                                Audio43246.this.permissionRequestCode = -1;
                                Audio43246.this.permissionTrackIndex = -1;
                                break;
                            default:
                                Audio43246.this.permissionRequestCode = -1;
                                Audio43246.this.permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancel the permission request
                        Audio43246.this.permissionRequestCode = -1;
                        Audio43246.this.permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Looks up the total time label on first use and does nothing if the layout has none.
     */
    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }
    }

    /**
     * Decides both tint colors and applies them to the control views. An argument of -1 means take
     * primaryColor from the toolbar theme; with no toolbar theme, primaryColor keeps its previous
     * value. secondaryColor starts as primaryColor and is replaced by the theme's secondary color
     * for it when a toolbar theme exists.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int primaryColorFromTheme = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, toolbarTheme));
                this.primaryColor = primaryColorFromTheme;
                primaryColor = primaryColorFromTheme;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.primaryColor);
        }

        // Apply the colors
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleLabel = findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(this.primaryColor);
        }
        TextView currentTimeLabel = findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(this.primaryColor);
        }
        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat icons get secondaryColor here; updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode when they next run.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeLabel = findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid item, a non-stream item and,
     * for the ringtone type, phone service. Each failure shows a toast and stops. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneForItem(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem trackItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
            if (trackItem == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (trackItem.type.isStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs phone service; notification and alarm sounds are
            // allowed on devices without telephony.
            if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_ITEM", trackItem);
            intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns audio_event, built from the literal Audio.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers pass only the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Records the text in statusText even when no title view exists, so later comparisons and the
     * saved state still see it.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Re-expands the playlist: the manager first gets a fresh playlist built with the current
     * shuffle and repeat modes, then an EXPAND intent naming the resource arrays and asking for a
     * save once done. PLAYLIST_EXPANDED or ERROR comes back to PlaylistManagerReceiver, which
     * hides the refresh progress started here.
     */
    private void expandPlaylist() {
        // Start the playlist manager service to expand the playlist
        Intent intent = new Intent("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio43246_PlaylistManager.class);

        // Get the default playlist values to use
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.path = "Audio43246/playlist_363563_385961_43246";
        playlistBuilder.typeMode = Playlist.TypeMode.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClass = this.getClass().getName();
        // Set the playlist by passing it to the PlaylistManager
        Audio43246_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Post an intent to expand and save the playlist
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio43246_track_files);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio43246_track_titles);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio43246_track_descriptions);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio43246_track_types);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio43246_playlist.json");
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshItem();
    }

    /**
     * Points the list at the current playlist, restores the scroll position saved by
     * savePlaylistState and serves any autoplay request. Does nothing until onCreate has set the
     * list view.
     */
    private void refreshPlaylistView() {
        if (this.playlistView == null) {
            return;
        }

        // If the playlist view has no adapter, create one and hook it up to the list view
        if (this.playlistView.getAdapter() == null) {
            this.playlistView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio43246));
        }
        // Else get the list adapter and change it over to the new playlist
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Restore the list position
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        // Scroll position comes from the activity's own preferences, not from the getPrefs file
        // used for shuffle and repeat; 0 when nothing was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // If we have a playlist,
        if ((this.playlist != null) && (this.audioService != null)) {
            // If we're to autoplay an item on startup
            if (this.autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so playback the user already has on this playlist is not restarted.
                // The request is consumed whether or not it started anything.
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    // Auto start the track
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
                this.pendingAutoPlay = false;
            }
            // Else if we've got a pending auto play request
            else if (this.pendingAutoPlay) {
                // Auto start the first track
                boolean sameList = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameList)) {
                    this.playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Named private preferences file holding the shuffle and repeat modes; listIndex and the
     * player state go to getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev385961.app363563.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode by enum name, OFF when none is stored; the playlist, service
     * and OFF fallbacks apply only when no preferences object is returned. A stored name that is
     * not a RepeatMode constant makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Moves the playlist cursor to trackIndex, then, if the adapter has that row and the service
     * is bound, hands the service this playlist and starts its play action for that index. When
     * not yet bound it also binds with the play intent and leaves the seek bar update to
     * onServiceConnected.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if ((item != null) && (this.audioService != null)) {
            // Start playback of the track
            this.audioService.setPlaylist(this.playlist);
            this.audioService.skipCount = 0;
            this.audioService.setAutoResume(false);
            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX", trackIndex);
            this.startService(playIntent);
            // Dropping the cached title view makes the next setTitleText look it up again.
            this.titleView = null;

            // If the service is not bound
            if (this.serviceBound == false) {
                // Bind to the audio service
                this.serviceBinding = true;
                this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Update the seek bar
            this.updateSeekBarState();
        }
    }

    /**
     * Looks up the current time label on first use and does nothing if the layout has none.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, together with the player
     * state name and current track index. Nothing is stored before the layout manager exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int itemIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", itemIndex);
                    // Save the player state
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same playlist; the controls and the service receiver depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null) && ((this.playlist != null) && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than NONE does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists; otherwise
     * records the request so onCreateOptionsMenu starts it later.
     */
    private void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Collapses the refresh action view if present and drops any deferred request.
     */
    private void hideRefreshProgress() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Central refresh of the transport controls. When the service plays this playlist it enables
     * the seek bar, copies duration, position and title, starts the progress loop while playing
     * and hooks up seeking; otherwise it resets every control to the no-track state. The seek bar
     * is looked up again on each call.
     */
    private void updateSeekBarState() {
        // Get the seek bar
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // If the service is bound and it's playing the current playlist
            if ((this.audioService != null) && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);

                // Until a track is loaded only the position is reset; the duration and the time
                // labels keep their previous text.
                if (this.audioService.isTrackLoaded()) {
                    // Set the seek bar maximum
                    this.seekBar.setMax(this.audioService.getDuration());
                    // Set the now playing text
                    if ((this.titleView == null) || (this.statusText == null) || this.statusText.equals(getString(R.string.no_track))) {
                        // The service title is written only when there is no cached title view, no
                        // status text yet or the text is no_track, so a message already shown,
                        // such as a service error, is not replaced.
                        setTitleText(this.audioService.getTrackTitle());
                    }
                    // Set the current play position
                    int playPos = this.audioService.getCurrentPosition();
                    if (playPos != -1) {
                        this.seekBar.setProgress(playPos);
                        setCurrentTimeText(TimeFormat.format(playPos));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // Set the total play time
                    int duration = this.audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormat.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // If it's playing, call again in a second
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second progressUpdater loop, which keeps reposting itself
                        // while the service plays.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service is on this playlist;
                // setProgress calls from code arrive with fromUser false and are ignored. The time
                // label follows the thumb in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (Audio43246.this.audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                Audio43246.this.audioService.seekTo(progress);
                            }
                            Audio43246.this.setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Set the play and pause buttons
                updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Not bound, or bound to another playlist: disable seeking, zero both times, show
                // play, show no_track, stop the blink and redraw the rows.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Hands the current playlist to the playlist manager and asks it to write the JSON file; the
     * manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        // Start the playlist manager service to save the playlist
        Intent intent = new Intent("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.action.SAVE", null, this, Audio43246_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio43246_playlist.json");
        Audio43246_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time label visible, whichever phase the blink was in; does
     * nothing before the label has been looked up.
     */
    private void stopBlink() {
        if ((this.blinker != null) && (this.currentTimeView != null)) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Hands the loaded playlist to the audio service, keeping the current track when it's the same playlist
    private void updateServicePlaylist(Playlist updatedPlaylist) {
        // A service on a different playlist altogether gets nothing. If the service's playlist
        // does not match this.playlist, which the receiver has already set to the update, the
        // current track is found in the update, and the service's playback state is copied to the
        // update before it is handed over.
        if ((this.audioService != null) && (updatedPlaylist != null)) {
            // Get the service's current play list if any
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncState();
                if (servicePlaylist.matches(this.playlist) == false) {
                    if (servicePlaylist.isSamePlaylist(updatedPlaylist) == false) {
                        return;
                    }
                    // Get the currently playing track - first using the index, then using the item's URI
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched by equality, then by URI. For example,
                    // a track that moved from index 3 to 5 is found at 5 and the update's cursor
                    // goes there.
                    if ((currentIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem()) != true)) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = updatedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // If we found the new index for the current item
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        // Switch to the current item
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Pass the player state
                updatedPlaylist.playerState = this.audioService.getPlaybackState();
            }
            // Set the playlist
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.skipCount = 0;
        }
    }

    /**
     * Row tap: negative positions are ignored; otherwise the track plays and a Play event is
     * logged.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();

        this.getActivityTitleForAnalytics();

        Analytics.logEvent("Audio", "Play", "Audio43246");
    }

    /**
     * Builds a row's context menu with the group id as the action, 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share, and the row position as the item id. An invalid position
     * adds nothing, a null item gets no info entry, and ringtone is offered only with phone
     * service.
     */
    @Override
    public final void onCreatePlaylistItemContextMenu(ContextMenu contextMenu, int position) {
        if ((this.playlist == null) || (this.playlist.isValidIndex(position) == false)) {
            return;
        }

        AudioItem audioItem = this.playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio43246_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Possible parent screens come from a resource array of class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If writing is now allowed and a
     * ringtone request is pending, checkRingtonePermission runs again and may go on to the storage
     * permission; if not allowed, the request is dropped. super is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the write settings activity just completed
        if (requestCode == 50) {
            // If we got the permission
            if (canWriteSettings()) {
                // If we have a pending permission request,
                if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
                    // Request the permission again for the request code and track index
                    checkRingtonePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            // Else
            else {
                // Reset the permission request code and track index
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands this playlist to the service and starts
     * its current index; pause and stop go to the service; previous and next go to the service
     * only while it plays this playlist, otherwise they move this playlist's cursor and redraw the
     * rows; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.skipCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Playback starts at the playlist's current index, or 0 without a playlist,
                    // with player type 0.
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();

                    this.getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio43246");
                }
            } else {

                // Get our audio service
                Intent musicIntent = null;
                if (id == R.id.pause) {
                    if (this.audioService != null) {
                        musicIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(musicIntent);
                    }
                } else if (id == R.id.stop) {
                    if (this.audioService != null) {
                        musicIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(musicIntent);
                    }
                } else if (id == R.id.prev) {
                    // When the service is not on this playlist, previous and next need a playlist
                    // to move; with none, an error toast is shown.
                    if (isPlayingCurrentPlaylist()) {
                        musicIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(musicIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();

                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.next) {
                    if (isPlayingCurrentPlaylist()) {
                        musicIntent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                        this.startService(musicIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.MoveReason.MANUAL);

                        final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if (id == R.id.indicator_shuffle) {
                    // Toggle the shuffle mode
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        // The toggle is decided from the stored mode, not from the playlist
                        // object.
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                if (id == R.id.indicator_repeat) {
                    // Toggle the repeat mode
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with
                    // its own toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id the action. An item id of -1 or an unknown
     * group goes to the superclass, and known groups return true whether or not their action ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                // Ringtone, notification and alarm follow one pattern: first the write-settings
                // grant, then the storage permission through checkRingtonePermission, with the
                // code and track index stored across both steps.
                case 1:
                    // If ringtone is enabled
                    if (this.ringtoneEnabled) {
                        // Check if we can write settings
                        if (canWriteSettings()) {
                            // Check the ringtone permission
                            checkRingtonePermission(1, trackIndex);
                        }
                        // Else request to write settings permission
                        else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    // If notification is enabled
                    if (this.notificationEnabled) {
                        // Check if we can write settings
                        if (canWriteSettings()) {
                            // Check the ringtone permission
                            checkRingtonePermission(2, trackIndex);
                        }
                        // Else request to write settings permission
                        else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    // If alarm is enabled
                    if (this.alarmEnabled) {
                        // Check if we can write settings
                        if (canWriteSettings()) {
                            // Check the ringtone permission
                            checkRingtonePermission(3, trackIndex);
                        }
                        // Else request to write settings permission
                        else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share sends the item's now-playing text as plain text, using the app label text
                // when it is empty, or shows an error toast when there is no playlist or item.
                case 4:
                    // If share is enabled
                    if (this.shareEnabled) {
                        Intent sendIntent = null;

                        // Get the selected item
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(trackIndex);
                            if (item != null) {
                                String nowPlayingText = buildNowPlayingText(item);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppColors.getLabel(this, themeColor)});
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // If we built an intent,
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info: the item is stored so it survives recreation and the progress dialog
                // is shown; onPrepareDialog for dialog 3 then starts the actual fetch.
                case 6:
                    // Get the item at the selected position
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            item.type.isStream();
                            // Set the gettingTrackItem in case of rotation
                            this.gettingTrackItem = item;
                            // Show the track info progress dialog
                            showDialog(3);
                        }
                    }
                    break;
                // Download then play: a pending PLAY intent for this track and playlist, carrying
                // a second pending intent that reloads the playlist file, is handed to the cache
                // so playback can start when the download completes. Only cacheable non-stream
                // items qualify.
                case 11:
                    // Download the track to the cache, and play it when the download finishes
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if ((item != null) && item.isCacheable() && (!item.type.isStream())) {
                            // Create a pending intent for the playlist index
                            final int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = this.playlist;
                            PendingIntent autoplayIntent;

                            // Post the track info to the play intent
                            Intent playIntent = new Intent("com.mivorio.dev385961.app363563.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
                            // If we have a current playlist, set the id
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_MANAGER_PREFIX", Audio43246_PlaylistManager.getActionPrefix());
                            // If there's a title,
                            if ((item.title != null) && (item.title.isEmpty() == false)) {
                                playIntent.putExtra("com.mivorio.dev385961.app363563.extra.TITLE", item.title);
                            }
                            // Set a pending intent to reload the playlist
                            Intent loadIntent = Audio43246_PlaylistManager.createLoadIntent(this, "Audio43246_playlist.json");
                            playIntent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            // If we couldn't create the pending intent, just return
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }

                            // Start the download
                            if (cacheService != null) {
                                // Just add the download request
                                cacheService.downloadItem(item.uri, false, true, autoplayIntent);
                            } else {
                                // Start the audio cache service to download the track
                                Intent cacheIntent = new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                // Without a bound cache service, AudioCacheService is started with
                                // a DOWNLOAD intent carrying the URI, autoplay true and the
                                // pending play intent; with one, downloadItem is called directly.
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();

                            Analytics.logEvent("Audio", "Play", "Audio43246");
                        }
                    }
                    break;
                // Download only: same checks as above, but queued without any autoplay intent.
                case 12:
                    // Download the item to the cache
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if ((item != null) && item.isCacheable() && (!item.type.isStream())) {
                            if (cacheService != null) {
                                cacheService.queueDownload(item.uri);
                            } else {
                                // Start the audio cache service to download the track
                                Intent cacheIntent = new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one this does
                // nothing.
                case 13:
                    if ((this.playlist != null) && (this.cacheService != null)) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both simply play the track and log it.
                case 15:
                case 14:
                    playTrack(trackIndex);
                    getEventName();
                    this.getActivityTitleForAnalytics();

                    Analytics.logEvent("Audio", "Play", "Audio43246");
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    // If we have a current playlist
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // If we have the current track in the playlist
                        if (playingCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.skipCount = 0;
                            this.audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    // If we have a current playlist
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // If we have the current track in the playlist
                        if (playingCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex)) {
                            this.audioService.skipCount = 0;
                            this.audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                // Restart: for the playing track the service seeks to 0 and the cached position is
                // reset; for any other track only the cached position is reset, which needs the
                // cache service. Rows are redrawn only when something changed.
                case 18:
                    if ((this.audioService != null) && (this.playlist != null)) {
                        boolean playingCurrentPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // If we have the current track in the playlist
                        boolean isCurrent = playingCurrentPlaylist && this.playlist.isCurrentIndex(trackIndex);
                        boolean updated = false;
                        if (isCurrent) {
                            this.audioService.skipCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            // Reset the cached position as well
                            if (this.cacheService != null) {
                                this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                            }
                            updated = true;
                        }
                        // Else just reset the cached position
                        else if (this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getItemUri(trackIndex), 0);
                            updated = true;
                        }
                        // If the player or cache service was updated, update the playlist
                        if (updated) {
                            final RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete from the cache, directly or through a DELETE intent to AudioCacheService.
                case 19:
                    // Remove the item from the cache
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(trackIndex);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item.uri);
                            } else {
                                // Start the audio cache service to delete the track
                                Intent cacheIntent = new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Builds the screen: wires the controls, sets up the list, restores saved state, reads the
     * autoplay request, then either builds the playlist from resources at once or has the playlist
     * manager load it, and finally sets the volume stream, the ad, the rotation and the tint
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Update the toolbar title
        setToolbarTitle(R.string.Audio43246_activity_title);

        // Set up the play/pause/stop buttons
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated layout keep its own id, which onToolbarSwatchReady looks up
            // as R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Create the list view
        this.playlistView = findViewById(R.id.recycler);
        // The list view is used without null checks from here on, so the layout must contain it.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);

        // Determine the app theme color
        if (this.themeColor == -1) {
            this.themeColor = AppColors.getThemeColor(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the fields written by onSaveInstanceState; a saved gettingTrackItem counts as
        // restoring track info even if the dialog itself was not showing yet.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = this.showingTrackInfo;
            // Restore bad html data
            this.lastBadHtmlStreamUrl = savedInstanceState.getString("LastBad7Html");
            // Restore the track if we were getting track info
            this.gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            // Restore the track info title, album, artist, year, shoutcast info and description
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restore the player status text
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }

            // Restore whether the refresh progress should start when the action is ready
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // Get whether or not the refresh action is needed
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Get whether or not the playlist is expandable
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we were launched to autoplay a track
        Intent intent = this.getIntent();
        // autoPlayTrack becomes -1 when the launch intent carries no AutoPlayTrack extra.
        if (intent != null) {
            // Get the track to autoplay if any
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // Initialize or restore the data
        if (Audio43246_PlaylistManager.isLoading(this) == false) {
            // No load running: an expandable playlist is loaded asynchronously and shown when
            // PLAYLIST_LOADED arrives; any other playlist is built here from the resource arrays
            // and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43246_track_types, R.array.Audio43246_track_files);
            if (this.playlistExpandable) {
                // Update the refresh action item and progress indicator
                this.needRefreshAction = true;

                // Load the playlist
                long maxAge = 24 * 60 * 60 * 1000;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                this.startPlaylistLoad(maxAge);
            } else {
                // Get the default playlist values to use
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.path = "Audio43246/playlist_363563_385961_43246";
                playlistBuilder = playlistBuilder.loadResources(this, R.array.Audio43246_track_files, R.array.Audio43246_track_titles, R.array.Audio43246_track_descriptions, R.array.Audio43246_track_types);
                playlistBuilder.typeMode = Playlist.TypeMode.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getShuffleMode();
                playlistBuilder.repeatMode = this.getRepeatMode();

                // Save our activity to identify which collection we're using
                playlistBuilder.activityClass = this.getClass().getName();

                // Set the playlist
                this.playlist = playlistBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load is already running, as after recreation: the manager's current playlist is
            // shown if it has one, and the refresh progress starts while it is expanding.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio43246_track_types, R.array.Audio43246_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            // Show the playlist that the manager already has until its load or expansion ends
            this.playlist = Audio43246_PlaylistManager.getCurrentPlaylist();
            if (this.playlist != null) {
                this.refreshPlaylistView();
            }
            // If the playlist is being expanded,
            if (Audio43246_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress indicator
                this.updateRefreshItem();
            }
        }

        // Allows volume buttons to control audio level in audio streaming mode
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request a content ad load
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);

        // Get the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationValue = display.getRotation();
        }

        // Set the current theme colors
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info alert, filled in onPrepareDialog; dialog 3 is the indeterminate
     * progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so the dialog is not brought back
                // after recreation.
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio43246.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio43246.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog(3) creates it again and onPrepareDialog starts a
                        // new fetch.
                        if (Audio43246.this.trackInfoTask != null) {
                            Audio43246.this.trackInfoTask.cancel(true);
                            Audio43246.this.trackInfoTask = null;
                            Audio43246.this.gettingTrackItem = null;
                            Audio43246.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the options menu, sets up the share action, keeps the refresh item only when needed
     * and starts a deferred refresh progress, then lets the base class add its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        // Inflate the options menu from XML
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Hide the Share option if it's disabled
        if (!shareOptionEnabled) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Always show on the action bar
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // Only show the refresh option if it's needed
        if (this.needRefreshAction) {
            // Save a reference to the refresh menu item
            this.refreshItem = menu.findItem(R.id.refresh);
            // Start a progress indicator if we were expanding and rotated
            if (this.progressWhenReady) {
                // A progress request recorded while the refresh item did not exist is started now
                // that it does.
                updateRefreshItem();
            }
        } else {
            // Save a null reference to the refresh menu item
            this.refreshItem = null;
            // Remove the menu item
            menu.removeItem(R.id.refresh);
        }

        // Get the base menu items
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Reloads the content ad when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout), AdConfig.AdPosition.NONE);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base teardown.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds the text from the loaded service track and its web URI, else from the
     * playlist's current item, else the app label fallback. Shuffle items are applied and then
     * still passed to the superclass; repeat items are handled only when a playlist exists.
     * Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if ((this.audioService != null) && this.audioService.isTrackLoaded()) {
                    String trackText = this.audioService.getTrackTitle();
                    if ((trackText != null) && (trackText.length() > 0) && (trackText.equals(getString(R.string.no_track)) == false)) {
                        nowPlayingText = getString(R.string.listening_to, new Object[]{trackText});
                    }
                    // If the item has a web URI, add it as well
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.hasWebUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + audioItem.uri;
                    }
                } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                    // Else use the playlist's current item
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, new Object[]{AppColors.getLabel(this, themeColor)});
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_on:
                // Set the shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // Set the shuffle mode
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Set the repeat mode
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                // Set the repeat mode
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                // Set the repeat mode
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // Refresh saves the list position, re-expands the playlist and logs two refresh
            // events.
            case R.id.refresh:
                // Save the playlist state
                savePlaylistState();
                // Expand and save the playlist
                this.expandPlaylist();
                // Post an analytics event for the refresh action
                getEventName();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Audio", "Refresh", "Audio43246");
                Analytics.logEvent("Audio", "Refresh", null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stop the player playing this playlist
                if (this.audioService != null) {
                    Intent audioIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(audioIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and player state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current list position
        savePlaylistState();

        this.retainingConfig = false;
    }

    /**
     * Dialog 2: fills the title and shows or hides the artist, album, year, stream and description
     * sections depending on whether each text is non-empty. Dialog 3: starts the info fetch for
     * gettingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((this.showingTrackInfo == false) || (this.trackInfoView == null)) {
                return;
            }
            // Update the title
            TextView textView = this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // A null or empty title shows track_has_no_title instead.
                textView.setText(((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            // Update the artist
            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistValue = this.trackInfoView.findViewById(R.id.artist_text);
            if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistValue != null) {
                    artistValue.setText(this.trackInfoArtist);
                    artistValue.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistValue != null) {
                    artistValue.setVisibility(View.GONE);
                }
            }
            // Update the album
            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumValue = this.trackInfoView.findViewById(R.id.album_text);
            if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumValue != null) {
                    albumValue.setText(this.trackInfoAlbum);
                    albumValue.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumValue != null) {
                    albumValue.setVisibility(View.GONE);
                }
            }
            // Update the year
            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearValue = this.trackInfoView.findViewById(R.id.year_text);
            if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearValue != null) {
                    yearValue.setText(this.trackInfoYear);
                    yearValue.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearValue != null) {
                    yearValue.setVisibility(View.GONE);
                }
            }
            // Update the Shoutcast
            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastValue = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastValue != null) {
                    shoutcastValue.setText(this.trackInfoShoutcast);
                    shoutcastValue.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastValue != null) {
                    shoutcastValue.setVisibility(View.GONE);
                }
            }
            // Update the description
            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Update the scroll position
                    final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted to the view so it runs after the description text
                        // has been set and laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio43246.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            final AudioItem audioItem = this.gettingTrackItem;
            if (audioItem != null) {
                // Streams are fetched remotely unless the URL is the one recorded as bad, in which
                // case basic info is shown directly.
                if (audioItem.type.isStream()) {
                    // If this stream hasn't already failed
                    if (isNewHtml(audioItem.uri)) {
                        // Set the gettingTrackItem in case of rotation
                        this.gettingTrackItem = audioItem;

                        // Fetch the stream info
                        Audio43246StreamInfoListener trackInfoListener = new Audio43246StreamInfoListener(this, audioItem);
                        RemoteTrackInfoTask task = new RemoteTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    // Save this item in case we rotate
                    this.gettingTrackItem = audioItem;
                    // Non-stream items read tags either from an asset file descriptor or, for
                    // other items, from the URI.
                    Audio43246TrackInfoListener trackInfoListener = new Audio43246TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTrackInfoTask;

                        // Create the asset descriptor
                        try {
                            String assetPath = audioItem.uri;
                            String fileFolder = (this.playlist != null) ? this.playlist.folder : null;
                            // Asset paths are prefixed with the playlist folder when one is set;
                            // for example folder music and URI a.mp3 give music/a.mp3.
                            if ((fileFolder != null) && (fileFolder.equals("") != true)) {
                                assetPath = fileFolder + "/" + assetPath;
                            }
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException e) {
                            // Post to reset the state and show an error
                            e.printStackTrace();
                            // Opening the asset failed, so the fetch state is cleared and the
                            // item's info is shown without tags through a posted runnable.
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio43246TrackInfoWithoutTags(this, audioItem));
                            }
                            return;
                        }
                    }
                    TrackInfoTask task = new TrackInfoTask(trackInfoListener);
                    this.trackInfoTask = task;
                    task.execute(new String[]{audioItem.uri});
                }
                return;
            }
            // No item to fetch for: a failure runnable is posted and an error event logged.
            if (this.handler != null) {
                this.handler.post(new Audio43246TrackInfoFailure(this));
            }
            Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
        }

    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes before the menu is
     * shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Get the shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the current mode
                item = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        // Get the repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the current mode
                int checkedItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(checkedItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the matching sound for the stored track index when the first permission was
     * granted; other codes go to the superclass. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the ringtone
                    setRingtoneForItem(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the notification sound
                    setRingtoneForItem(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Set the alarm sound
                    setRingtoneForItem(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the permission request code and track index
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }

    /**
     * Returning to an expandable playlist: an EXPANDED status means expand again, a SAVED status
     * means load with a 24-hour age limit; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist could be expanded
        if (this.playlistExpandable) {
            AdLoader.reset();
            // Get the playlist manager status
            PlaylistStatus status = Audio43246_PlaylistManager.readStatus(this);
            // If it's expanded, expand from there
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            // Else if it's saved, load it
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000;
                this.startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that an instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores; the track info scroll offset is read fresh from the
     * dialog view while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save the track we're getting track info on
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        // Save bad html data
        outState.putString("LastBad7Html", this.lastBadHtmlStreamUrl);
        // Save the track info dialog state
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Get the scroll view y-position if we're showing
        if (this.showingTrackInfo && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Get the new scroll position
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // Save the current track title, album, artist, year, shoutcast info and description
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        // Save whether or not the refresh progress should start when the action is ready
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        // Save whether or not the refresh action is needed
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        // Save whether or not the playlist is expandable
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        // Save the player status text
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Reads the player type, binds AudioService unless already bound or binding, registers the
     * three receivers that are not yet registered, and updates the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the app player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player if we're not already bound
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // Binding uses the START action with player type 0; BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent bindIntent = new Intent("com.mivorio.dev385961.app363563.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }

        // If we haven't got a state change receiver, create one and register it
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app363563.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev385961.app363563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev385961.app363563.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev385961.app363563.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev385961.app363563.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio43246.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        // If we haven't got a set ringtone receiver, create one and register it
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev385961.app363563.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Audio43246.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // If we haven't got a playlist receiver, create one and register it
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio43246.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Update the player state and controls
        this.updateSeekBarState();
    }

    /**
     * Saves an expandable playlist the manager has not saved, cancels the cache sync, unbinds,
     * unregisters all three receivers, drops cached views and hides the refresh progress; onStart
     * redoes the binding and registration.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist if it's expandable and not saved yet
        if (this.playlistExpandable && (!Audio43246_PlaylistManager.isSaved(this))) {
            savePlaylist();
        }

        // Cancel the cache sync task
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbind the service if it's bound or binding
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // Unregister the receiver
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        // Unregister the ringtone receiver
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        // Unregister the playlist receiver
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Clear the title text view so we update state
        this.titleView = null;
        this.seekBar = null;
        // Stop the refresh action progress bar
        hideRefreshProgress();
    }

    /**
     * Colors the controls bar with the toolbar color unless it is -1, then tints the controls with
     * the title text color; -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleTextColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout playerLayout = findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Layout the base activity installs as content.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Turns AudioService broadcasts into control updates; every broadcast is ignored unless the
     * service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If not playing the current playlist, exit
            if (Audio43246.this.isPlayingCurrentPlaylist() == false) {
                return;
            }

            // Determine what to do
            if ("com.mivorio.dev385961.app363563.broadcast.STATE_CHANGED".equals(action)) {
                // Update the state
                String playerState = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
                // The state extra is parsed with valueOf, so it must be a PlaybackState constant
                // name; after any state change the rows are redrawn.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    // Preparing: show the service's title and the pause button, stop blinking and
                    // zero the position.
                    case Preparing:
                        if (Audio43246.this.audioService != null) {
                            Audio43246.this.setTitleText(Audio43246.this.audioService.getTrackTitle());
                        }
                        Audio43246.this.updatePlayPauseButtons(true);
                        Audio43246.this.stopBlink();
                        if (Audio43246.this.seekBar != null) {
                            Audio43246.this.seekBar.setProgress(0);
                        }
                        Audio43246.this.setCurrentTimeText("0:00");
                        break;
                    // Stopped: reset position and buttons, stop blinking and clear the title
                    // unless it already shows no_track.
                    case Stopped:
                        // Reset the seek bar
                        if (Audio43246.this.seekBar == null) {
                            Audio43246.this.seekBar = findViewById(R.id.seekbar);
                        }
                        if (Audio43246.this.seekBar != null) {
                            Audio43246.this.seekBar.setProgress(0);
                        }
                        // And the time
                        Audio43246.this.setCurrentTimeText("0:00");
                        Audio43246.this.updatePlayPauseButtons(false);
                        // Stop the blink indicator
                        Audio43246.this.stopBlink();
                        // If we're not loading,
                        // reset the now playing text
                        if ((Audio43246.this.statusText != null) && (Audio43246.this.statusText.equals(getString(R.string.no_track)) == false)) {
                            Audio43246.this.setTitleText("");
                        }
                        break;
                    // Playing: updateSeekBarState reloads duration and title and restarts the
                    // progress loop.
                    case Playing:
                        // Update the now playing text
                        Audio43246.this.updateSeekBarState();
                        Audio43246.this.updatePlayPauseButtons(true);
                        Audio43246.this.stopBlink();
                        break;
                    // Paused: show play and blink the time label.
                    case Paused:
                        Audio43246.this.updatePlayPauseButtons(false);
                        // Start the blinker
                        if (Audio43246.this.blinker != null) {
                            Audio43246.this.blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio43246.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev385961.app363563.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio43246.this.seekBar != null) {
                    // Position in milliseconds, 0 if the extra is missing, copied to the seek bar
                    // and label.
                    int positionMillis = intent.getIntExtra("com.mivorio.dev385961.app363563.extra.SEEK_POSITION", 0);
                    Audio43246.this.seekBar.setProgress(positionMillis);
                    Audio43246.this.setCurrentTimeText(TimeFormat.format(positionMillis));
                }
            } else if ("com.mivorio.dev385961.app363563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the now playing text
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.NOW_PLAYING_TEXT");
                // Empty text means no_track; while the service is stopped, any other text is
                // blanked unless the title already shows no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((Audio43246.this.audioService != null) && (Audio43246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    // If we're not loading,
                    if ((Audio43246.this.statusText != null) && (Audio43246.this.statusText.equals(getString(R.string.no_track)) == false)) {
                        // Reset the now playing text
                        nowPlayingText = "";
                    }
                }
                Audio43246.this.setTitleText(nowPlayingText);

            } else if ("com.mivorio.dev385961.app363563.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev385961.app363563.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist becomes the activity's
     * playlist, a missing saved playlist triggers expansion, and an expansion error stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean resetServicePlaylist;

            String action = intent.getAction();
            if ("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service unless it's on a different playlist
                resetServicePlaylist = true;
                // Decided before the playlist is swapped, so it compares against the old playlist:
                // the service gets the new one only if it is bound and either has no playlist or
                // has this same one.
                if ((Audio43246.this.audioService == null) || ((Audio43246.this.audioService.getPlaylist() != null) && !Audio43246.this.audioService.getPlaylist().isSamePlaylist(Audio43246.this.playlist))) {
                    resetServicePlaylist = false;
                }

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Audio43246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43246.this.getShuffleMode();

                // Get the PlaylistManager playlist
                Playlist playlist = Audio43246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The stored modes override whatever the loaded file carried.
                    Audio43246.this.playlist = playlist;
                    Audio43246.this.playlist.repeatMode = repeatMode;
                    Audio43246.this.playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist
                    Audio43246.this.updateServicePlaylist(Audio43246.this.playlist);

                    // Refresh the view
                    Audio43246.this.refreshPlaylistView();
                    // Update the repeat and shuffle mode indicators
                    Audio43246.this.updateShuffleIndicator(Audio43246.this.getShuffleMode());
                    Audio43246.this.updateRepeatIndicator(Audio43246.this.getRepeatMode());

                    // Save the playlist
                    Audio43246.this.savePlaylist();

                    // After updateServicePlaylist and the save request, the service receives the
                    // new instance directly when resetServicePlaylist allows; the expanded branch
                    // makes no save request because its EXPAND intent already asked for one.
                    if (resetServicePlaylist) {
                        Audio43246.this.audioService.setPlaylist(Audio43246.this.playlist);
                        Audio43246.this.audioService.skipCount = 0;
                    }

                    // Update the play state
                    Audio43246.this.updateSeekBarState();
                    // If the service is paused on the current playlist, start blinking
                    if ((Audio43246.this.audioService != null) && isPlayingCurrentPlaylist()) {
                        if (Audio43246.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio43246.this.blinker != null) {
                            Audio43246.this.blinker.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built by expansion instead.
                Audio43246.this.expandPlaylist();
            } else if ("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Hand the playlist to the service unless it's on a different playlist
                resetServicePlaylist = true;
                if ((Audio43246.this.audioService == null) || ((Audio43246.this.audioService.getPlaylist() != null) && !Audio43246.this.audioService.getPlaylist().isSamePlaylist(Audio43246.this.playlist))) {
                    resetServicePlaylist = false;
                }

                // Get the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = Audio43246.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio43246.this.getShuffleMode();

                // Get the PlaylistManager playlist
                Playlist playlist = Audio43246_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio43246.this.playlist = playlist;
                    Audio43246.this.playlist.repeatMode = repeatMode;
                    Audio43246.this.playlist.shuffleMode = shuffleMode;

                    // Update the service's playlist
                    Audio43246.this.updateServicePlaylist(Audio43246.this.playlist);

                    // Refresh the view
                    Audio43246.this.refreshPlaylistView();
                    // Update the repeat and shuffle mode indicators
                    Audio43246.this.updateShuffleIndicator(Audio43246.this.getShuffleMode());
                    Audio43246.this.updateRepeatIndicator(Audio43246.this.getRepeatMode());

                    if (resetServicePlaylist) {
                        Audio43246.this.audioService.setPlaylist(Audio43246.this.playlist);
                        Audio43246.this.audioService.skipCount = 0;
                    }
                }

                // Hide the refresh progress indicator
                Audio43246.this.hideRefreshProgress();
            } else if ("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev385961.app363563.Audio43246.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Get the last update status
                String statusCode = intent.getStringExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // The status extra is parsed with valueOf and must name a PlaylistStatus
                    // constant; only an expansion error changes the screen.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Audio43246.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev385961.app363563.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}

/*
 * Runs an audio player screen: it lists a playlist, binds to AudioService for playback, and
 * mirrors the player in a control bar with seek bar, time labels, play/pause, previous/next,
 * shuffle and repeat. The playlist is either built directly from resource arrays, or loaded and
 * expanded by the Audio97145_PlaylistManager service. That service replies by local broadcast, and
 * the reply is handed to the player through syncServicePlaylist. Commands reach the player as
 * startService intents, state comes back through AudioServiceReceiver, and a Runnable polls the
 * position every second while playing. Shuffle and repeat modes live in one named
 * SharedPreferences file and are read back whenever indicators or menus are drawn. Per-row context
 * menus offer track info, setting a ringtone, notification or alarm sound after the needed
 * permissions, sharing, and cache actions.
 */
package com.mivorio.dev385961.app363563;

import android.Manifest;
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
 * One instance handles the control-bar button clicks as well as the adapter's row-click and
 * row-context-menu callbacks.
 */
public class Audio97145 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {
	private static boolean defaultEnabled=true;
	/**
	 * Static, so every instance shares it; isParentReachable queries it with the key "material".
	 */
	private static MivorioActivity.ParentReachability parentReachability=new MivorioActivity.ParentReachability();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playerConnection and cleared in onDestroy; binding is asynchronous,
	 * so nearly every player action tests it for null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Set when cacheConnection connects; while it is null, the cache actions in
	 * onContextItemSelected send intents to AudioCacheService instead.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated by onCreateDialog for the track-info dialog, then read by onPrepareDialog to fill
	 * it and by onSaveInstanceState to capture its scroll offset.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * Text of the track-info dialog, filled by fillTrackInfo and written to and read from the
	 * saved-state bundle so the dialog can be refilled after recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Item whose info is being fetched; if it is non-null it is saved in the bundle, and onCreate
	 * then loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task; it is cancelled when the progress dialog is cancelled or the activity
	 * is destroyed, and it is cleared by showTrackInfo.
	 */
	TrackInfoLoader trackInfoLoader;
	/**
	 * Compared by isNewBadHtml: a stream whose URL equals this value skips the remote request and
	 * gets empty stream info. Restored from the saved state.
	 */
	volatile String lastBadHtmlStreamUrl;

	/**
	 * True when the resource arrays describe a playlist the manager must expand; it gates the
	 * refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, index 0 is played once, as soon as both the service and the playlist are
	 * available; onCreate sets it false.
	 */
	private boolean autoPlayFirst;
	private boolean retainingInstance;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once it finds the item.
	 */
	private boolean refreshSpinning;
	private boolean refreshEnabled;
	boolean showingTrackInfo;
	/**
	 * The list shown in the RecyclerView. The service may hold a different object for the same
	 * playlist, which is why the code compares lists with isSamePlaylist rather than ==.
	 */
	private Playlist currentPlaylist;
	private CacheBindingTask cacheBindingTask;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView;
	private TextView titleView;
	private ImageButton playButton, pauseButton;
	/**
	 * -1 means not yet resolved; onCreate then asks AppColors for the theme colour.
	 */
	int themeColor=-1;
	/**
	 * A ringtone request waiting on a permission or settings result: type 1 is ringtone, 2
	 * notification, 3 alarm, and the track is a playlist index. -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestType=-1;
	private int pendingRequestTrack=-1;
	private PlayerType playerType=PlayerType.STREAM;
	private Toast toast=null;
	/**
	 * Placeholder tints until applyTheme derives the real ones from the toolbar theme.
	 */
	private int activeColor=0xdfffffff, inactiveColor=0xdfffffff;
	/**
	 * serviceBindRequested stops onStart from binding a second time while the first asynchronous
	 * bind is still pending; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound=false, serviceBindRequested=false;

	/**
	 * Decide which entries onCreatePlaylistItemContextMenu adds and which actions
	 * onContextItemSelected carries out.
	 */
	private boolean ringtoneAllowed=true, notificationAllowed=true, alarmAllowed=true;
	private boolean shareAllowed=true;
	private boolean shareMenuEnabled=true;

	/**
	 * The visibility the next blink tick applies to the current-time label.
	 */
	private boolean blinkVisible=false;
	/**
	 * Created while the activity is constructed, so its Looper is the main thread and posted
	 * runnables touch views there.
	 */
	private final Handler handler=new Handler();
	private int displayRotation=-1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 if none. Whichever of
	 * onServiceConnected or refreshPlaylistView first has both the service and the playlist
	 * consumes it.
	 */
	private int autoPlayTrack=-1;

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO=2;
	static final int DIALOG_TRACK_INFO_PROGRESS=3;

	private ServiceConnection playerConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; code later in this method still tests
			// audioService for null before using it.
			audioService=(AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound=true;
			// The seek bar, times and title can only be filled once the service is known, so they
			// are refreshed here.
			refreshPlayerState();
			isSeekLoggingEnabled();
			// A paused track of this same playlist starts the blinking time label, matching what a
			// Paused broadcast does.
			if (audioService!=null&&isPlayingCurrent()
				&&audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
				startBlink();
			}

			if (currentPlaylist!=null&&audioService!=null) {
				Playlist servicePlaylist=audioService.getPlaylist();
				// A service with no playlist, or an empty one, has nothing loaded, so the else
				// branch hands the activity's list to it.
				if (servicePlaylist!=null&&servicePlaylist.size()!=0) {
					// For the same playlist the service's own object is adopted, so the index and
					// state shown are those actually playing. A different non-empty list in the
					// service is left untouched.
					if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
						currentPlaylist=servicePlaylist;
						audioService.skipCount=0;
						audioService.setAutoResume(isCacheSyncEnabled());
						isCacheSyncEnabled();
						PlaylistAdapter adapter=(PlaylistAdapter) playlistView.getAdapter();
						if (adapter!=null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(currentPlaylist);
					audioService.skipCount=0;
					audioService.setAutoResume(isCacheSyncEnabled());
				}
				isCacheSyncEnabled();
				// An explicit track from the intent takes priority over autoPlayFirst. Both are
				// cleared so the auto-play happens only once per connection.
				if (autoPlayTrack>=0) {
					playTrack(autoPlayTrack);
					autoPlayTrack=-1;
					autoPlayFirst=false;
				} else if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst=false;
				}
			}

			// The saved shuffle and repeat modes are drawn last, after any playlist swap above.
			updatePlayerIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; the audioService reference stays until
			// onDestroy.
			serviceBound=false;
		}
	};

	private ServiceConnection cacheConnection=new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService=(AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound=true;
			// Switches the cache service to "audio_cache.dat", then merges entries from
			// "Audio97145_cache.dat", in that order.
			cacheService.switchToFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio97145_cache.dat");
			isCacheSyncEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound=false;
			cacheBindingTask=null;
			isCacheSyncEnabled();
		}
	};

	// Toggles the current time label while playback is paused
	private Blinker blinker=new Blinker(
		new Runnable() {
			@Override
			public void run() {
				// Each run applies blinkVisible and then flips it, so successive runs alternate
				// between shown and hidden.
				if (currentTimeView!=null) {
					currentTimeView.setVisibility(blinkVisible
							?View.VISIBLE
							:View.INVISIBLE);
					blinkVisible=!blinkVisible;
				}
			}
		});

	/**
	 * Polls the service once a second while it plays. It stops rescheduling as soon as isPlaying()
	 * returns false, and refreshPlayerState posts it again.
	 */
	private Runnable positionUpdater=new Runnable() {
		@Override
		public void run() {
			if (audioService!=null) {
				if (seekBar!=null) {
					int position=audioService.getCurrentPosition();
					// -1 means the service has no position; ProgressBar clamps the -1 to its
					// minimum and the label shows 0:00.
					if (position!=-1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(positionUpdater, 1000);
					}
					return;
				}
				isSeekLoggingEnabled();
			}
		}
	};

	private static boolean isPlayerRefreshEnabled() {
		return true;
	}

	private static boolean isSeekLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return true;
	}

	private static boolean isCacheSyncEnabled() {
		return false;
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * Builds the share text: the title, then a bracketed, comma-separated list of whichever of
	 * artist, album and year are non-empty, then the web URI if the item has one. Without a title,
	 * the URI alone is used. For example, title "Song", no artist, album "A" and year "1999" gives
	 * "Song (A, 1999)". The text is finally passed as the argument of R.string.listening_to.
	 */
	private String listeningText(AudioItem item) {
		String text="";
		if (item!=null) {
			if (item.title!=null&&item.title.length()>0) {
				String artist=item.artist, album=item.album, year=item.year;
				boolean hasArtist=artist!=null&&artist.length()>0;
				boolean hasAlbum=album!=null&&album.length()>0;
				boolean hasYear=year!=null&&year.length()>0;
				text=item.title;
				if (hasArtist||hasAlbum||hasYear) {
					text+=" (";
					if (hasArtist)
						text+=artist;
					if (hasAlbum) {
						// A comma goes before the album only when an artist came first, and before
						// the year only when either came first.
						if (hasArtist)
							text+=", "+album;
						else
							text+=album;
					}
					if (hasYear) {
						if (hasArtist||hasAlbum)
							text+=", "+year;
						else
							text+=year;
					}
					text+=")";
				}
				// The web URI is appended only after a title. In the no-title branch below, the
				// URI is used whether or not it is a web URI.
				if (item.hasWebUri()) {
					if (text.length()>0)
						text+=" ";
					text+=item.uri;
				}
			} else {
				String url=item.uri;
				if (url!=null&&url.length()>0)
					text=item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Records the request first so the permission callback can find it. If storage permission is
	 * already granted, it sets the sound at once and clears the pending pair. Otherwise the type
	 * (1, 2 or 3) is reused as the permission request code, and onRequestPermissionsResult maps it
	 * back to a ringtone type.
	 */
	private void handleSaveRequest(int type, int itemIndex) {
		pendingRequestType=type;
		pendingRequestTrack=itemIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When Android says a rationale should be shown, the user is asked in a dialog first.
			// OK then requests the permission, while Cancel or Back clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio97145.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							// The negative button and any other button both drop the request.
							default:
								pendingRequestType=-1;
								pendingRequestTrack=-1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType=-1;
						pendingRequestTrack=-1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			switch (type) {
				case 1:
					setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType=-1;
			pendingRequestTrack=-1;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio97145_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Asks the playlist manager to load "Audio97145_playlist.json", passing maxAge in
	 * milliseconds. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled by
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent=new Intent("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.action.LOAD",
				null, this, Audio97145_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio97145_playlist.json");
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog fields for a track. Artist, album and year are always blanked here, so
	 * onPrepareDialog hides those rows for anything shown through showTrackInfo.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;
		// StreamInfo.empty() is compared by identity and is treated the same as null.
		if (info!=null&&info!=StreamInfo.empty()) {
			String newline=System.getProperty("line.separator");
			// A non-empty stream title is placed under the item title after a blank line. For
			// example, "Radio" and "Live" give "Radio", an empty line, then "Live".
			trackInfoTitle=((info.getTitle().length()>0)?(item.title+newline+newline+info.getTitle()):item.title);
			// One line each for online status, current/unique listeners, peak, max and bitrate;
			// status 0 means offline.
			shoutcast=getString(info.status!=0?R.string.metadata_status_online:R.string.metadata_status_offline)
					+newline+getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
					+newline+getString(R.string.metadata_peak_listeners, info.peakListeners)
					+newline+getString(R.string.metadata_max_listeners, info.maxListeners)
					+newline+getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle=item.title;
			shoutcast="";
		}
		trackInfoShoutcast=shoutcast;
		trackInfoArtist="";
		trackInfoAlbum="";
		trackInfoYear="";
		trackInfoDescription=item.description;
	}

	/**
	 * Clears the loader and the pending item, so a later saved state no longer asks for a reload.
	 * The dialog work is then posted to the handler.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoLoader=null;
		pendingTrackItem=null;
		if (handler!=null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog discards the progress dialog, so onCreateDialog builds a fresh
					// one the next time it is requested.
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					fillTrackInfo(item, info);
					// A newly shown dialog starts at the top; only a restored one reuses the saved
					// scroll offset.
					trackInfoScrollY=0;
					showingTrackInfo=true;
					showDialog(DIALOG_TRACK_INFO);
					Analytics.logEvent("Audio", "Show Track Info", isNewBadHtml(item.uri)?"Valid 7.html":"Invalid 7.html");
				}
			});
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * SHUFFLE keeps the current icon and tints it active, while SEQUENTIAL resets the icon and
	 * tints it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleButton=findViewById(R.id.indicator_shuffle);
		if (shuffleButton!=null) {
			int color=inactiveColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color=inactiveColor;
					break;
				case SHUFFLE:
					color=activeColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's list and to the service's list, then stores it under
	 * PLAYLIST_MODE. When the service list already has the same order as the freshly shuffled
	 * local list, it is not shuffled again, so both stay in step.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String announce) {
		if (currentPlaylist!=null) {
			currentPlaylist.shuffleMode=mode;
			if (mode==Playlist.ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}
		Playlist serviceList=(audioService!=null
				?audioService.getPlaylist()
				:null);
		if (serviceList!=null) {
			serviceList.shuffleMode=mode;
			if (mode==Playlist.ShuffleMode.SHUFFLE) {
				if (!(currentPlaylist!=null&&serviceList.hasSameOrder(currentPlaylist)))
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getShuffleMode reads the new value immediately
				// afterwards.
				editor.commit();
			}
		}
		// Toolbar-button paths pass an announcement and menu paths pass null, so only the buttons
		// show a toast.
		if (announce!=null&&announce.length()>0)
			showToast(announce);
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
	 * tinted inactive and active respectively.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView repeatIcon=findViewById(R.id.indicator_repeat);
		if (repeatIcon!=null) {
			int color=inactiveColor;
			switch (mode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color=inactiveColor;
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color=activeColor;
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color=activeColor;
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the local list, redraws the icon and stores the mode
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String announce) {
		if (audioService!=null) {
			audioService.setRepeatMode(mode);
		}
		if (currentPlaylist!=null)
			currentPlaylist.repeatMode=mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs=getPrefs();
		if (prefs!=null) {
			SharedPreferences.Editor editor=prefs.edit();
			if (editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (announce!=null&&announce.length()>0)
			showToast(announce);
	}

	/**
	 * The same listener serves both buttons, so callers tell them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Pause is shown only when the service is playing this activity's playlist; in every other
	 * case Play is shown. The buttons are looked up lazily and cached in the fields.
	 */
	private void updatePlayControls(boolean isPlaying) {
		boolean playing=(isPlaying&&isPlayingCurrent());
		if (playButton==null)
			playButton=findViewById(R.id.play);
		if (playButton!=null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton==null)
			pauseButton=findViewById(R.id.pause);
		if (pauseButton!=null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * The path is resolved through the cache service. Any missing piece (no service, null or empty
	 * path) counts as not available.
	 */
	private boolean isCachedFileAvailable(String path) {
		return cacheService!=null&&path!=null&&path.length()>0&&new File(cacheService.getItemPath(path)).exists();
	}

	/**
	 * True for any non-null URL other than lastBadHtmlStreamUrl; a null URL gives false.
	 */
	private boolean isNewBadHtml(String streamUrl) {
		return streamUrl!=null&&!streamUrl.equals(lastBadHtmlStreamUrl);
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then checks the permission again and resumes the pending request.
	 */
	private void requestWriteSettings(final int type, final int itemIndex) {
		pendingRequestType=type;
		pendingRequestTrack=itemIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent=new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev385961.app363563"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType=-1;
						pendingRequestTrack=-1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType=-1;
				pendingRequestTrack=-1;
			}
		});
	}

	// Hands the given playlist to the service, keeping the service's current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		if (audioService!=null&&playlist!=null) {
			Playlist serviceList=audioService.getPlaylist();
			if (serviceList!=null) {
				Playlist.syncState();
				// When the service's list no longer matches what this activity showed but is the
				// same playlist, the service's position is carried over to the new list. A
				// different playlist returns here without touching the service.
				if (!serviceList.matches(currentPlaylist)) {
					if (!serviceList.isSamePlaylist(playlist)) {
						return;
					}
					int serviceIndex=serviceList.getCurrentIndex();
					// The service list's index is trusted only if its item is the one the service
					// reports as current. Otherwise the current item is looked up in the new list,
					// first as an item and then by URI.
					if (serviceIndex==-1||!AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem=audioService.getCurrentItem();
						if (serviceItem!=null) {
							serviceIndex=playlist.indexOf(serviceItem);
							if (serviceIndex==-1) {
								serviceIndex=playlist.indexOfUri(serviceItem.uri);
							}
						} else
							serviceIndex=-1;
					}
					// An index of -1 or one out of range leaves the new list's own current index
					// unchanged.
					if (playlist.isValidIndex(serviceIndex)) {
						playlist.setCurrentIndex(serviceIndex);
					}
				}
				playlist.playerState=audioService.getPlaybackState();
			}
			// This is also reached when the service has no playlist; the list is then handed over
			// as it is.
			audioService.setPlaylist(playlist);
			audioService.skipCount=0;
		}
	}

	/**
	 * Reuses a single Toast, so quick successive announcements replace its text instead of
	 * queueing.
	 */
	private void showToast(String text) {
		if (text!=null&&text.length()>0) {
			if (toast==null)
				toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast!=null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's primary colour; if that theme attribute is missing,
	 * activeColor keeps its previous value. inactiveColor is the theme's secondary colour relative
	 * to the active one, or equals it when there is no toolbar theme. Called with -1 from onCreate
	 * and again with the toolbar text colour from onToolbarSwatchReady.
	 */
	private void applyTheme(int color) {
		if (color==-1) {
			int style=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (style!=0) {
				color=ThemeUtils.getPrimaryColor(ThemeUtils.getThemeContext(this, style));
				activeColor=color;
			}
		} else {
			activeColor=color;
		}
		inactiveColor=activeColor;
		int toolbarStyle=ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarStyle!=0) {
			inactiveColor=ThemeUtils.getSecondaryColor(ThemeUtils.getThemeContext(this, toolbarStyle), activeColor);
		}
		ImageView playButton=findViewById(R.id.play);
		if (playButton!=null)
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseButton=findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitle=findViewById(R.id.track_title);
		if (trackTitle!=null)
			trackTitle.setTextColor(activeColor);
		TextView currentTime=findViewById(R.id.time_current);
		if (currentTime!=null)
			currentTime.setTextColor(activeColor);
		ImageView prevButton=findViewById(R.id.prev);
		if (prevButton!=null)
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView nextButton=findViewById(R.id.next);
		if (nextButton!=null)
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleIcon=findViewById(R.id.indicator_shuffle);
		if (shuffleIcon!=null)
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatIcon=findViewById(R.id.indicator_repeat);
		if (repeatIcon!=null)
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime=findViewById(R.id.time_total);
		if (totalTime!=null)
			totalTime.setTextColor(activeColor);
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * item is not a live stream, and, for ringtones only, the device has telephony. It then asks
	 * SetRingtoneService to do the work, and results arrive as broadcasts.
	 */
	private void setRingtone(int itemIndex, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (currentPlaylist!=null) {
				AudioItem item=(currentPlaylist.isValidIndex(itemIndex)?currentPlaylist.getItem(itemIndex):null);
				if (item!=null) {
					if (item.type.isStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Devices without telephony can still set notification and alarm sounds; only
					// the ringtone type is refused.
					if (!hasPhoneService()&&type==RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent=new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
					intent.putExtra("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView==null)
			totalTimeView=findViewById(R.id.time_total);
		if (totalTimeView!=null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Sets the local index, then reads the item through the adapter at that index. Nothing is sent
	 * unless both the item and the service exist.
	 */
	private void playTrack(int index) {
		if (currentPlaylist!=null)
			currentPlaylist.setCurrentIndex(index);
		PlaylistAdapter adapter=(PlaylistAdapter) playlistView.getAdapter();
		AudioItem item=(adapter!=null?adapter.getItem(index):null);
		if (item!=null&&audioService!=null) {
			audioService.setPlaylist(currentPlaylist);
			audioService.skipCount=0;
			audioService.setAutoResume(false);
			// Sent with startService, so the player keeps running after the activity unbinds in
			// onStop.
			Intent intent=new Intent(audioService.getPlayAction(),
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX", index);
			startService(intent);
			// Dropping the cached title view makes the next title update look it up again.
			titleView=null;
			// If the binding isn't complete, it is requested on the same intent; the connection
			// callback then refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested=true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				refreshPlayerState();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView==null)
			currentTimeView=findViewById(R.id.time_current);
		if (currentTimeView!=null)
			currentTimeView.setText(time);
	}

	private static String eventName() {
		return "Audio".toLowerCase()+"_event";
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int titleId=0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				titleId=R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				titleId=R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				titleId=R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "+type);
		}
		return getString(titleId);
	}

	private void setTrackTitle(String text) {
		// statusText is stored even when the view is missing, so the saved state and the "no
		// track" checks see the latest text.
		statusText=text;
		if (titleView==null)
			titleView=findViewById(R.id.track_title);
		if (titleView!=null) {
			titleView.setText(text);
		}
	}

	/**
	 * Builds a fresh playlist definition that carries the saved shuffle and repeat modes and
	 * stores it with setLoadedPlaylist before starting the service. The manager then expands it
	 * from the four resource arrays and saves the result to the JSON file. The reply is
	 * PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent intent=new Intent("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio97145_PlaylistManager.class);
		Playlist.Builder builder=new Playlist.Builder(this);
		builder.path="Audio97145/playlist_363563_385961_97145";
		builder.typeMode=Playlist.TypeMode.AUTOMATIC;
		builder.shuffleMode=getShuffleMode();
		builder.repeatMode=getRepeatMode();
		builder.activityClass=getClass().getName();
		Audio97145_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio97145_track_files);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio97145_track_titles);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio97145_track_descriptions);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio97145_track_types);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio97145_playlist.json");
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and afterwards just swaps its playlist. It also
	 * scrolls back to the row stored as listIndex by savePlaylistState.
	 */
	private void refreshPlaylistView() {
		if (playlistView==null) {
			return;
		}
		if (playlistView.getAdapter()==null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio97145));
		} else {
			PlaylistAdapter adapter=(PlaylistAdapter) playlistView.getAdapter();
			if (adapter!=null)
				adapter.setPlaylist(currentPlaylist);
		}

		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		if (prefs!=null) {
			int topItem=prefs.getInt("listIndex", 0);
			if (layoutManager!=null)
				layoutManager.scrollToPosition(topItem);
		}

		// Pending auto-play fires only when the service is stopped, or paused on a different
		// playlist, so a paused session of this same list is not restarted. Once the service and
		// the list both exist, the pending request is cleared either way.
		if (currentPlaylist!=null&&audioService!=null) {
			if (autoPlayTrack>=0) {
				boolean isSamePlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					||(audioService.isPaused()&&!isSamePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack=-1;
			} else if (autoPlayFirst) {
				boolean isSamePlaylist=currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					||(audioService.isPaused()&&!isSamePlaylist)) {
					playTrack(0);
				}
			}

			autoPlayFirst=false;
		}
	}

	/**
	 * A named preferences file shared by activities using this name; the scroll position uses the
	 * activity-private getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev385961.app363563.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The stored name wins, and OFF is used when nothing has been saved. The playlist and service
	 * fallbacks apply only if the preferences object is null. valueOf throws on an unrecognised
	 * stored name.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.RepeatMode savedMode=(prefs!=null
				?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				:null);
		if (savedMode==null) {
			if (currentPlaylist!=null)
				savedMode=currentPlaylist.repeatMode;
			else if (audioService!=null)
				savedMode=audioService.getRepeatMode();
			else
				savedMode=Playlist.RepeatMode.OFF;
		}
		return savedMode;
	}

	/**
	 * Same lookup as getRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs=getPrefs();
		Playlist.ShuffleMode savedMode=(prefs!=null
				?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				:null);
		if (savedMode==null) {
			if (currentPlaylist!=null)
				savedMode=currentPlaylist.shuffleMode;
			else if (audioService!=null)
				savedMode=audioService.getShuffleMode();
			else
				savedMode=Playlist.ShuffleMode.SEQUENTIAL;
		}
		return savedMode;
	}

	/**
	 * Saves the first fully visible row (0 if none is fully visible), together with the player
	 * state and the current index. Nothing is saved before the layout manager exists.
	 */
	private void savePlaylistState() {
		if (layoutManager!=null) {
			int topItem=layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem==RecyclerView.NO_POSITION)
				topItem=0;
			SharedPreferences prefs=getPreferences(MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor=prefs.edit();
				if (editor!=null) {
					editor.putInt("listIndex", topItem);
					if (currentPlaylist!=null) {
						editor.putString("playerState", currentPlaylist.playerState.name());
						editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds the same playlist as the activity, whatever its playback
	 * state; it gates control updates and every AudioServiceReceiver broadcast.
	 */
	private boolean isPlayingCurrent() {
		return (audioService!=null&&currentPlaylist!=null
				&&currentPlaylist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * From Android 6.0 writing system settings needs an explicit user grant; earlier versions need
	 * none.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager=(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager==null||manager.getPhoneType()!=TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * With the menu item present, it expands the item's action view now and clears the pending
	 * flag. Otherwise it records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshItem!=null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning=false;
		} else
			refreshSpinning=true;
	}

	private void resetPosition() {
		if (seekBar==null)
			seekBar=findViewById(R.id.seekbar);
		if (seekBar!=null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void stopRefreshAnimation() {
		if (refreshItem!=null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning=false;
	}

	/**
	 * Looks up the seek bar again on every call. When the service plays this playlist and a track
	 * is loaded, it sets the maximum to the duration, fills both times and restarts the one-second
	 * updater if playing. Otherwise it resets everything to 0:00 and "no track".
	 */
	private void refreshPlayerState() {
		seekBar=findViewById(R.id.seekbar);
		if (seekBar!=null) {
			if (audioService!=null&&isPlayingCurrent()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown text only when there is no view yet, no
					// text, or the placeholder.
					if (titleView==null||statusText==null||statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position=audioService.getCurrentPosition();
					if (position!=-1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration=audioService.getDuration();
					if (duration!=-1) {
						setTotalTime(TimeFormat.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(positionUpdater, 1000);
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it still plays this playlist, but the
				// time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser&&audioService!=null) {
							if (isPlayingCurrent())
								audioService.seekTo(progress);
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayControls(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter=playlistView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Hands the current list to the manager through setLoadedPlaylist and asks it to write the
	 * JSON file; the reply is PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent=new Intent("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.action.SAVE",
				null, this, Audio97145_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME", "Audio97145_playlist.json");
		Audio97145_PlaylistManager.setLoadedPlaylist(currentPlaylist);
		startService(intent);
	}

	private void startBlink() {
		if (blinker!=null)
			blinker.start();
	}

	/**
	 * Acts only once the label exists, and forces it visible so a blink can't leave it hidden.
	 */
	private void stopBlink() {
		if (blinker!=null&&currentTimeView!=null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void updatePlayerIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onPlaylistItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position<0)
			return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.logEvent("Audio", "Play", "Audio97145");
	}

	/**
	 * The group id encodes the action and the item id carries the row index, and
	 * onContextItemSelected decodes both. Group 6 is track info, 1 to 3 are the ringtone types
	 * used by handleSaveRequest, and 4 is share. The ringtone entry is offered only on devices
	 * with telephony.
	 */
	@Override
	public void onCreatePlaylistItemContextMenu(ContextMenu menu, final int itemIndex) {
		if (currentPlaylist==null||!currentPlaylist.isValidIndex(itemIndex))
			return;

		AudioItem item=currentPlaylist.getItem(itemIndex);
		if (item!=null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed&&hasPhoneService())
			menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code requestWriteSettings uses. Once write access is granted,
		// handleSaveRequest goes on to the storage-permission step; a refusal clears the pending
		// request.
		if (requestCode==50) {
			if (canWriteSettings()) {
				if (pendingRequestType!=-1&&pendingRequestTrack!=-1) {
					handleSaveRequest(pendingRequestType, pendingRequestTrack);
				}
			} else
				pendingRequestType=pendingRequestTrack=-1;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view!=null) {
			switch (view.getId()) {
				// Resends the current index, or 0 without a playlist, to the service. Nothing
				// happens before the service is bound.
				case R.id.play: {
					if (audioService!=null) {
						audioService.setPlaylist(currentPlaylist);
						audioService.skipCount=0;
						Intent intent=new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
						intent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX",
								(currentPlaylist!=null?
										currentPlaylist.getCurrentIndex()
										:0));
						intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
						startService(intent);
						eventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Audio", "Play", "Audio97145");
					}
					break;
				}
				case R.id.pause: {
					if (audioService!=null) {
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.stop: {
					if (audioService!=null) {
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
					break;
				}
				case R.id.prev: {
					// While this playlist is playing, the service moves to the previous track.
					// Otherwise only the local index moves and the list is redrawn, without
					// starting playback.
					if (isPlayingCurrent()) {
						startService(new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass()));
					}
					else if (currentPlaylist!=null) {
						currentPlaylist.previous();
						RecyclerView.Adapter adapter=playlistView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				case R.id.next: {
					if (isPlayingCurrent()) {
						startService(new Intent(audioService.getSkipAction(),
								null, this, audioService.getClass()));
					} else if (currentPlaylist!=null) {
						currentPlaylist.next(Playlist.MoveReason.MANUAL);
						RecyclerView.Adapter adapter=playlistView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				}
				// Shuffle toggles between two states, while repeat cycles OFF, then ONE_TRACK,
				// then ALL_TRACKS, then back to OFF.
				case R.id.indicator_shuffle: {
					Playlist.ShuffleMode mode=getShuffleMode();
					if (mode==Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;
				}
				case R.id.indicator_repeat: {
					Playlist.RepeatMode mode=getRepeatMode();
					switch (mode) {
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
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// Rows are added with their index as the item id, so an id of -1 is passed to the
		// superclass.
		int itemIndex=menuItem.getItemId();
		if (itemIndex==-1)
			return super.onContextItemSelected(menuItem);
		int groupId=menuItem.getGroupId();
		// Shows the progress dialog; onPrepareDialog then starts the loader for pendingTrackItem.
		if (groupId==6) {
			if (currentPlaylist!=null) {
				AudioItem item=currentPlaylist.getItem(itemIndex);
				if (item!=null) {
					item.type.isStream();
					pendingTrackItem=item;
					showDialog(DIALOG_TRACK_INFO_PROGRESS);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1:
				// When the app may write system settings, it goes straight to the storage step;
				// otherwise it asks for settings access first, keeping the request pending.
				if (ringtoneAllowed) {
					if (canWriteSettings())
						handleSaveRequest(1, itemIndex);
					else
						requestWriteSettings(1, itemIndex);
				}
				return true;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings())
						handleSaveRequest(2, itemIndex);
					else
						requestWriteSettings(2, itemIndex);
				}
				return true;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings())
						handleSaveRequest(3, itemIndex);
					else
						requestWriteSettings(3, itemIndex);
				}
				return true;
			case 4: {
				if (shareAllowed) {
					Intent intent=null;
					if (currentPlaylist!=null) {
						AudioItem shareItem=currentPlaylist.getItem(itemIndex);
						if (shareItem!=null) {
							String listenToText=listeningText(shareItem);
							// If the share text is empty, the app label for themeColor is used
							// instead.
							if (listenToText.length()==0)
								listenToText=getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
							intent=new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listenToText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent!=null)
						startActivity(intent);
				}
				return true;
			}
			// Download-then-play: a play intent for this index is wrapped in a PendingIntent for
			// the cache service to fire after the download. A second PendingIntent lets the player
			// reload the playlist file.
			case 11: {
				if (currentPlaylist!=null) {
					AudioItem autoPlayItem=currentPlaylist.getItem(itemIndex);
					if (autoPlayItem!=null&&autoPlayItem.isCacheable()&&!autoPlayItem.type.isStream()) {
						// PendingIntents with equal intents and request code are the same token,
						// and extras don't count toward equality. A fresh IdGenerator code for
						// each one keeps them separate.
						int requestCode=IdGenerator.next();
						Playlist playlist=currentPlaylist;
						String title=autoPlayItem.title;
						Intent intent=new Intent("com.mivorio.dev385961.app363563.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.mivorio.dev385961.app363563.extra.TRACK_INDEX", itemIndex);
						intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
						if (playlist!=null) {
							intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_ID", playlist.id);
						}
						intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_MANAGER_PREFIX",
								Audio97145_PlaylistManager.getActionPrefix());
						if (title!=null&&!title.isEmpty())
							intent.putExtra("com.mivorio.dev385961.app363563.extra.TITLE", title);
						Intent loadIntent=Audio97145_PlaylistManager.createLoadIntent(this, "Audio97145_playlist.json");
						intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent autoPlayIntent=PendingIntent.getService(this, requestCode, intent, 0);
						if (autoPlayIntent!=null) {
							// With a bound cache service the download is requested directly;
							// otherwise the same data goes by intent to AudioCacheService.
							if (cacheService!=null) {
								cacheService.downloadItem(autoPlayItem.uri, false, true, autoPlayIntent);
							} else {
								Intent serviceIntent=new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", autoPlayItem.uri);
								serviceIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(serviceIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Audio", "Play", "Audio97145");
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}
			case 12: {
				if (currentPlaylist!=null) {
					AudioItem cacheItem=currentPlaylist.getItem(itemIndex);
					// Only cacheable, non-stream items are queued; streams cannot be downloaded
					// this way.
					if (cacheItem!=null&&cacheItem.isCacheable()&&!cacheItem.type.isStream()) {
						if (cacheService!=null) {
							cacheService.queueDownload(cacheItem.uri);
						} else {
							Intent serviceIntent=new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", cacheItem.uri);
							serviceIntent.putExtra("com.mivorio.dev385961.app363563.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
				return true;
			}
			case 13: {
				// Cancelling needs the bound cache service; there is no intent fallback for this
				// action.
				if (currentPlaylist!=null&&cacheService!=null) {
					AudioItem item=currentPlaylist.getItem(itemIndex);
					if (item!=null) {
						cacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}
			case 14:
			case 15:
				playTrack(itemIndex);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Play", "Audio97145");
				return true;
			case 16: {
				// Pause is sent only when this row is the current track of the list the service is
				// playing; autoResume is turned off so it stays paused.
				if (audioService!=null&&currentPlaylist!=null
					&&currentPlaylist.isSamePlaylist(audioService.getPlaylist())
					&&currentPlaylist.isCurrentIndex(itemIndex)) {
					audioService.skipCount=0;
					audioService.setAutoResume(false);
					Intent intent=new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			case 17: {
				if (audioService!=null&&currentPlaylist!=null
					&&currentPlaylist.isSamePlaylist(audioService.getPlaylist())
					&&currentPlaylist.isCurrentIndex(itemIndex)) {
					audioService.skipCount=0;
					audioService.setAutoResume(false);
					Intent intent=new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}
			// Resets a track to its start. The current track is also seeked to 0, while any other
			// track only has its stored progress cleared. The list is redrawn only if something
			// was reset.
			case 18: {
				if (audioService!=null&&currentPlaylist!=null) {
					boolean isReset=false;
					if (currentPlaylist.isSamePlaylist(audioService.getPlaylist())
						&&currentPlaylist.isCurrentIndex(itemIndex)) {
						audioService.skipCount=0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService!=null)
							cacheService.setItemProgress(currentPlaylist.getItemUri(itemIndex), 0);
						isReset=true;
					} else if (cacheService!=null) {
						cacheService.setItemProgress(currentPlaylist.getItemUri(itemIndex), 0);
						isReset=true;
					}
					if (isReset) {
						RecyclerView.Adapter adapter=playlistView.getAdapter();
						if (adapter!=null)
							adapter.notifyDataSetChanged();
					}
				}
				return true;
			}
			case 19: {
				if (currentPlaylist!=null) {
					AudioItem deleteItem=currentPlaylist.getItem(itemIndex);
					if (deleteItem!=null) {
						if (cacheService!=null) {
							cacheService.deleteItem(deleteItem.uri);
						} else {
							Intent intent=new Intent("com.mivorio.dev385961.app363563.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev385961.app363563.extra.FROM_URI", deleteItem.uri);
							startService(intent);
						}
					}
				}
				return true;
			}
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Controls are inflated from the ViewStub before any buttons are looked up. The saved state is
	 * then restored and the playlist obtained in one of three ways: a manager load, a direct build
	 * from resources, or taking over a load already in progress.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcast=LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio97145_activity_title);

		ViewStub stub=findViewById(R.id.music_controls);
		if (stub!=null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id, so onToolbarSwatchReady can find
			// R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate()==null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton==null)
			playButton=findViewById(R.id.play);
		if (playButton!=null)
			playButton.setOnClickListener(this);

		if (pauseButton==null)
			pauseButton=findViewById(R.id.pause);
		if (pauseButton!=null)
			pauseButton.setOnClickListener(this);

		ImageButton button=findViewById(R.id.prev);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		button=findViewById(R.id.next);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		button=findViewById(R.id.indicator_shuffle);
		if (button!=null) {
			button.setOnClickListener(this);
		}

		ImageButton icon=findViewById(R.id.indicator_repeat);
		if (icon!=null) {
			icon.setOnClickListener(this);
		}

		playlistView=findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager=new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (themeColor==-1)
			themeColor=AppColors.getThemeColor(this);

		boolean gettingTrackInfo=false;
		if (savedInstanceState!=null) {
			showingTrackInfo=savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtmlStreamUrl=savedInstanceState.getString("LastBad7Html");
			pendingTrackItem=savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo=pendingTrackItem!=null;
			trackInfoTitle=savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum=savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist=savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear=savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast=savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription=savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText=savedInstanceState.getString("StatusText");
			if (statusText!=null)
				setTrackTitle(statusText);
			refreshSpinning=savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshEnabled=savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent=getIntent();
		if (intent!=null) {
			autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst=false;

		if (!Audio97145_PlaylistManager.isLoading(this)) {
			// When the manager is idle, the resource arrays decide between a manager load and a
			// direct in-memory build.
			playlistExpandable=Playlist.isExpandable(this,
					R.array.Audio97145_track_types,
					R.array.Audio97145_track_files);
			if (playlistExpandable) {
				refreshEnabled=true;
				// 24*60*60*1000 is 86,400,000 ms, one day. A restored track-info state loads with
				// a max age of 0 instead.
				long maxAge=(showingTrackInfo||gettingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
				loadPlaylist(maxAge);
			} else {
				Playlist.Builder builder=new Playlist.Builder(this);
				builder.path="Audio97145/playlist_363563_385961_97145";
				Playlist.Builder resourceBuilder=builder.loadResources(this,
						R.array.Audio97145_track_files,
						R.array.Audio97145_track_titles,
						R.array.Audio97145_track_descriptions,
						R.array.Audio97145_track_types);
				resourceBuilder.typeMode=Playlist.TypeMode.AUTOMATIC;
				resourceBuilder.shuffleMode=getShuffleMode();
				resourceBuilder.repeatMode=getRepeatMode();
				resourceBuilder.activityClass=getClass().getName();
				currentPlaylist=resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// Expandability is recomputed only on a first launch; after recreation the restored
			// flag is kept.
			if (savedInstanceState==null) {
				refreshEnabled=playlistExpandable=Playlist.isExpandable(this,
						R.array.Audio97145_track_types,
						R.array.Audio97145_track_files);
			}
			currentPlaylist=Audio97145_PlaylistManager.getLoadedPlaylist();
			if (currentPlaylist!=null)
				refreshPlaylistView();
			// A manager still expanding from an earlier instance restarts the spinner on this one.
			if (Audio97145_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer=findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPosition.NONE);

		Display display=((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display!=null) {
			// Records the rotation at creation time.
			displayRotation=display.getRotation();
		}

		applyTheme(-1);
	}

	/**
	 * Managed dialogs are created once per id until removeDialog, and onPrepareDialog refills them
	 * each time they are shown. Closing the info dialog by OK or Cancel clears showingTrackInfo,
	 * so it isn't restored again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog=null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView=LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog=new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo=false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo=false;
							}
						})
						.create();
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				ProgressDialog progressDialog=new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the loader and removes the dialog,
						// but only while a loader exists.
						if (trackInfoLoader!=null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader=null;
							pendingTrackItem=null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog=progressDialog;
				break;
			default:
				dialog=super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Share is pinned to the action bar. Refresh is kept only for expandable playlists and
	 * restarts a spinner left pending earlier.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item=menu.findItem(R.id.share);
			if (item!=null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item!=null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (refreshEnabled) {
			refreshItem=menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		} else {
			refreshItem=null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adContainer=findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer, AdConfig.AdPosition.NONE);
	}

	@Override
	protected void onDestroy() {
		// AsyncTask.cancel(true) interrupts the task and skips onPostExecute, so no info callback
		// reaches a destroyed activity.
		if (trackInfoLoader!=null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader=null;
		}
		pendingTrackItem=null;
		audioService=null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		switch (item.getItemId()) {
			// Only shows a toast; it doesn't scroll the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled=true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshPlaylistView can
				// restore it when the new list arrives.
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Audio", "Refresh", "Audio97145");
				Analytics.logEvent("Audio", "Refresh", null);
				handled=true;
				break;
			case R.id.repeat_mode_all:
				// The repeat menu entries are handled only when a playlist exists; otherwise the
				// superclass gets the item.
				if (currentPlaylist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled=true;
				}
				break;
			case R.id.repeat_mode_off:
				if (currentPlaylist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled=true;
				}
				break;
			case R.id.repeat_mode_single:
				if (currentPlaylist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled=true;
				}
				break;
			case R.id.share: {
				String listenToText="";
				// Prefers the service's loaded track title, skipping the "no track" placeholder,
				// and adds its web URI. Otherwise it uses the current item of the local list, and
				// finally the app label.
				if (audioService!=null&&audioService.isTrackLoaded()) {
					String title=audioService.getTrackTitle();
					if (title!=null&&title.length()>0
						&&!title.equals(getString(R.string.no_track))) {
						listenToText=getString(R.string.listening_to, title);
					}
					AudioItem currentItem=audioService.getCurrentItem();
					if (currentItem!=null&&currentItem.hasWebUri()) {
						if (listenToText.length()>0)
							listenToText+=" ";
						listenToText+=currentItem.uri;
					}
				} else if (currentPlaylist!=null&&currentPlaylist.getCurrentIndex()!=-1) {
					listenToText=listeningText(currentPlaylist.getCurrentItem());
				}
				if (listenToText.length()==0)
					listenToText=getString(R.string.listening_to, AppColors.getLabel(this, themeColor));
				Intent intent=new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, listenToText);
				startActivity(intent);
				handled=true;
				break;
			}
			case R.id.shuffle_mode_off:
				// handled stays false, so the superclass also receives the shuffle items.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled=false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled=false;
				break;
			case R.id.stop:
				if (audioService!=null) {
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}
				handled=true;
				break;
			default:
				break;
		}
		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled=true;
			}
		}
		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Runs each time the activity leaves the foreground, so the row position survives a
		// process kill.
		savePlaylistState();
		retainingInstance=false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each of the five sections is shown only when its text is non-empty; otherwise
				// its heading, divider and text are hidden.
				if (showingTrackInfo&&trackInfoView!=null) {
					TextView title=trackInfoView.findViewById(R.id.title_text);
					if (title!=null) {
						title.setText((trackInfoTitle!=null&&trackInfoTitle.length()>0)
								?trackInfoTitle
								:getString(R.string.track_has_no_title));
					}

					View heading=trackInfoView.findViewById(R.id.artist_heading);
					View line=trackInfoView.findViewById(R.id.artist_line);
					TextView text=trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist!=null&&trackInfoArtist.length()>0) {
						if (heading!=null)
							heading.setVisibility(View.VISIBLE);
						if (line!=null)
							line.setVisibility(View.VISIBLE);
						if (text!=null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading!=null)
							heading.setVisibility(View.GONE);
						if (line!=null)
							line.setVisibility(View.GONE);
						if (text!=null)
							text.setVisibility(View.GONE);
					}

					heading=trackInfoView.findViewById(R.id.album_heading);
					line=trackInfoView.findViewById(R.id.album_line);
					text=trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum!=null&&trackInfoAlbum.length()>0) {
						if (heading!=null)
							heading.setVisibility(View.VISIBLE);
						if (line!=null)
							line.setVisibility(View.VISIBLE);
						if (text!=null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading!=null)
							heading.setVisibility(View.GONE);
						if (line!=null)
							line.setVisibility(View.GONE);
						if (text!=null)
							text.setVisibility(View.GONE);
					}

					heading=trackInfoView.findViewById(R.id.year_heading);
					line=trackInfoView.findViewById(R.id.year_line);
					text=trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear!=null&&trackInfoYear.length()>0) {
						if (heading!=null)
							heading.setVisibility(View.VISIBLE);
						if (line!=null)
							line.setVisibility(View.VISIBLE);
						if (text!=null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading!=null)
							heading.setVisibility(View.GONE);
						if (line!=null)
							line.setVisibility(View.GONE);
						if (text!=null)
							text.setVisibility(View.GONE);
					}

					heading=trackInfoView.findViewById(R.id.shoutcast_heading);
					line=trackInfoView.findViewById(R.id.shoutcast_line);
					text=trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast!=null&&trackInfoShoutcast.length()>0) {
						if (heading!=null)
							heading.setVisibility(View.VISIBLE);
						if (line!=null)
							line.setVisibility(View.VISIBLE);
						if (text!=null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading!=null)
							heading.setVisibility(View.GONE);
						if (line!=null)
							line.setVisibility(View.GONE);
						if (text!=null)
							text.setVisibility(View.GONE);
					}

					heading=trackInfoView.findViewById(R.id.description_heading);
					line=trackInfoView.findViewById(R.id.description_line);
					text=trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription!=null&&trackInfoDescription.length()>0) {
						if (heading!=null)
							heading.setVisibility(View.VISIBLE);
						if (line!=null)
							line.setVisibility(View.VISIBLE);
						if (text!=null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView=trackInfoView.findViewById(R.id.scrollview);
							if (scrollView!=null) {
								// Posted so the scroll runs after the dialog has been laid out;
								// before layout scrollTo has no content to move.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading!=null)
							heading.setVisibility(View.GONE);
						if (line!=null)
							line.setVisibility(View.GONE);
						if (text!=null)
							text.setVisibility(View.GONE);
					}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				AudioItem item=pendingTrackItem;
				if (item!=null) {
					// Streams use the remote task unless their URL equals lastBadHtmlStreamUrl, in
					// which case the dialog opens at once with empty stream info.
					if (item.type.isStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem=item;
							Audio97145StreamInfoListener listener=new Audio97145StreamInfoListener(this, item);
							RemoteTrackInfoTask task=new RemoteTrackInfoTask(listener);
							trackInfoLoader=task;
							task.execute(new String[] { item.uri });
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingTrackItem=item;
						Audio97145TrackInfoListener listener=new Audio97145TrackInfoListener(this, item);
						if (item.isAsset()) {
							AssetTrackInfoTask task=new AssetTrackInfoTask(listener);
							trackInfoLoader=task;
							try {
								String assetPath=item.uri;
								String assetFolder=currentPlaylist!=null ? currentPlaylist.folder : null;
								// The asset path is prefixed with the playlist folder, so folder
								// "audio" and uri "a.mp3" give "audio/a.mp3".
								if (assetFolder!=null&&!"".equals(assetFolder))
									assetPath=assetFolder+"/"+assetPath;
								// openFd throws if the asset is missing or stored compressed; the
								// handler below then shows the track without tags.
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoLoader=null;
								pendingTrackItem=null;
								if (handler!=null) {
									handler.post(new Audio97145TrackInfoWithoutTags(this, item));
								}
							}
						} else {
							// Items that are neither streams nor assets are read by URI with
							// TrackInfoTask.
							TrackInfoTask task=new TrackInfoTask(listener);
							trackInfoLoader=task;
							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// With no pending item, for example after recreation lost it, a failure
					// runnable is posted and the error is logged.
					if (handler!=null) {
						handler.post(new Audio97145TrackInfoFailure(this));
					}
					Analytics.logEvent("Audio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			default:
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
	 * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem modeItem=menu.findItem(R.id.shuffle_mode);
		if (modeItem!=null) {
			SubMenu modeMenu=modeItem.getSubMenu();
			if (modeMenu!=null) {
				Playlist.ShuffleMode savedMode=getShuffleMode();
				int itemId=(savedMode==Playlist.ShuffleMode.SEQUENTIAL
						?R.id.shuffle_mode_off
						:R.id.shuffle_mode_on);
				MenuItem savedItem=modeMenu.findItem(itemId);
				if (savedItem!=null)
					savedItem.setChecked(true);
			}
		}
		modeItem=menu.findItem(R.id.repeat_mode);
		if (modeItem!=null) {
			SubMenu modeMenu=modeItem.getSubMenu();
			if (modeMenu!=null) {
				Playlist.RepeatMode mode=getRepeatMode();
				int savedId=R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						savedId=R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						savedId=R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem savedItem=modeMenu.findItem(savedId);
				if (savedItem!=null)
					savedItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the types handleSaveRequest used as request codes. A grant sets the sound
	 * for the pending track, and the pending pair is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType=-1;
		pendingRequestTrack=-1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// An expandable playlist is refreshed on return: status EXPANDED expands again, SAVED
		// reloads with a one-day (86,400,000 ms) max age.
		if (playlistExpandable) {
			AdLoader.reset();
			PlaylistStatus status=Audio97145_PlaylistManager.readStatus(this);
			if (status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status==PlaylistStatus.SAVED) {
				loadPlaylist(24*60*60*1000L);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// This callback runs for a configuration-change recreation; onPause clears the flag.
		retainingInstance=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The keys mirror those read in onCreate. The info dialog's scroll offset is read live from
	 * its view, and only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackItem!=null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtmlStreamUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView!=null) {
				View view=trackInfoView.findViewById(R.id.scrollview);
				if (view!=null) {
					trackInfoScrollY=view.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshEnabled);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType=PodcastPreferences.getPlayerType(this);

		// Binds at most once: serviceBindRequested stays true until onStop, even before the
		// connection arrives.
		if (!serviceBound&&!serviceBindRequested) {
			serviceBindRequested=true;
			Intent intent=new Intent("com.mivorio.dev385961.app363563.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev385961.app363563.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev385961.app363563.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev385961.app363563.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev385961.app363563.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev385961.app363563.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver=new AudioServiceReceiver();
			if (audioReceiver!=null) {
				// LocalBroadcastManager delivers only broadcasts sent inside this process.
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev385961.app363563.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver=new SetRingtoneReceiver();
			if (ringtoneReceiver!=null) {
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver==null) {
			IntentFilter filter=new IntentFilter("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver=new PlaylistManagerReceiver();
			if (playlistReceiver!=null) {
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		// Runs before the bind completes, so with no service it shows the "no track" state;
		// onServiceConnected fills it in later.
		refreshPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist the manager has not saved yet is written out before the activity
		// goes to the background.
		if (playlistExpandable&&!Audio97145_PlaylistManager.isSaved(this)) {
			savePlaylist();
		}

		if (cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask=null;
		}

		// Unbinds if a bind was even requested, and resets both flags so onStart binds again.
		if (serviceBound||serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound=false;
			serviceBindRequested=false;
		}

		if (audioReceiver!=null) {
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver=null;
		}

		if (ringtoneReceiver!=null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver=null;
		}

		if (playlistReceiver!=null) {
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver=null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		titleView=null;
		seekBar=null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// A swatch of -1 means none is available, and the controls keep their background; the text
		// colour still goes to applyTheme, which treats -1 as "use the theme".
		if (swatch!=-1) {
			toolbarColor=swatch;
			LinearLayout controls=findViewById(R.id.music_controls);
			if (controls!=null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions; matching either leaves
	 * the activity unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev385961.app363563.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev385961.app363563.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles the manager's replies: a loaded or expanded list replaces the current one and is
	 * synced with the player, a missing file triggers an expansion, and an expansion error stops
	 * the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if ("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before currentPlaylist is replaced, so it compares the service with
				// the list that was showing. A service with no playlist also counts as the same.
				boolean samePlaylistPlaying=(audioService!=null
					&&(audioService.getPlaylist()==null
						   ||audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				Playlist.RepeatMode savedRepeatMode=getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode=getShuffleMode();
				Playlist savedPlaylist=Audio97145_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist!=null) {
					// The list from the manager takes over, but the modes stored in preferences
					// override whatever the file held.
					currentPlaylist=savedPlaylist;
					currentPlaylist.repeatMode=savedRepeatMode;
					currentPlaylist.shuffleMode=savedShuffleMode;
					syncServicePlaylist(currentPlaylist);
					refreshPlaylistView();
					updatePlayerIndicators();
					// The loaded list is written back through the manager right away.
					savePlaylist();
					if (samePlaylistPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.skipCount=0;
					}
					isPlayerRefreshEnabled();
					refreshPlayerState();
					isSeekLoggingEnabled();
					if (audioService!=null&&isPlayingCurrent()
						&&audioService.getPlaybackState()==AudioService.PlaybackState.Paused) {
						startBlink();
					}
					isCacheSyncEnabled();
				}
			} else if ("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean samePlaylistPlaying=(audioService!=null
					&&(audioService.getPlaylist()==null
						   ||audioService.getPlaylist().isSamePlaylist(currentPlaylist)));

				Playlist.RepeatMode savedRepeatMode=getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode=getShuffleMode();
				Playlist savedPlaylist=Audio97145_PlaylistManager.getLoadedPlaylist();
				if (savedPlaylist!=null) {
					currentPlaylist=savedPlaylist;
					currentPlaylist.repeatMode=savedRepeatMode;
					currentPlaylist.shuffleMode=savedShuffleMode;
					syncServicePlaylist(currentPlaylist);
					// Unlike the loaded case there is no save here, since expandPlaylist asked the
					// manager to save after expanding.
					refreshPlaylistView();
					updatePlayerIndicators();
					if (samePlaylistPlaying) {
						audioService.setPlaylist(currentPlaylist);
						audioService.skipCount=0;
					}
					isCacheSyncEnabled();
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName=intent.getStringExtra("com.mivorio.dev385961.app363563.PlaylistManager.extra.STATUS");
				if (statusName!=null) {
					// valueOf throws on an unrecognised status name; only ERROR_EXPANDING changes
					// the UI.
					PlaylistStatus errorStatus=PlaylistStatus.valueOf(statusName);
					switch (errorStatus) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheSyncEnabled();
		}
	}

	/**
	 * Every broadcast is ignored unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();
			if (!isPlayingCurrent())
				return;
			if ("com.mivorio.dev385961.app363563.broadcast.STATE_CHANGED".equals(action)) {
				String stateName=intent.getStringExtra("com.mivorio.dev385961.app363563.extra.STATE");
				intent.getIntExtra("com.mivorio.dev385961.app363563.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unrecognised.
				AudioService.PlaybackState state=AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the pause button early and rewinds the bar to 0 until the
					// real position arrives.
					case Preparing:
						if (audioService!=null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayControls(true);
						stopBlink();
						if (seekBar!=null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					case Stopped:
						resetPosition();
						updatePlayControls(false);
						stopBlink();
						// Stopped blanks the title, unless it already shows the placeholder.
						if (statusText!=null&&!statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						isPlayerRefreshEnabled();
						refreshPlayerState();
						updatePlayControls(true);
						stopBlink();
						break;
					case Paused:
						updatePlayControls(false);
						startBlink();
						break;
					default:
						break;
				}
				// After any state change the rows are redrawn, so per-item play indicators follow
				// the player.
				RecyclerView.Adapter adapter=playlistView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev385961.app363563.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar!=null) {
					int seekPosition=intent.getIntExtra("com.mivorio.dev385961.app363563.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
				} else {
					isSeekLoggingEnabled();
				}
			} else if ("com.mivorio.dev385961.app363563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingLoggingEnabled();
				String text=intent.getStringExtra("com.mivorio.dev385961.app363563.extra.NOW_PLAYING_TEXT");
				// Empty text falls back to the placeholder. Non-empty text is blanked while the
				// player is stopped and the title isn't the placeholder, matching the Stopped
				// handling above.
				if (text==null||text.length()==0) {
					text=getString(R.string.no_track);
				} else {
					if (audioService!=null
						&&audioService.getPlaybackState()==AudioService.PlaybackState.Stopped
						&&statusText!=null&&!statusText.equals(getString(R.string.no_track)))
						text="";
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev385961.app363563.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev385961.app363563.broadcast.ERROR".equals(action)) {
				// Player errors replace the title text; a missing message is ignored.
				String error=intent.getStringExtra("com.mivorio.dev385961.app363563.extra.ERROR_MESSAGE");
				if (error!=null)
					setTrackTitle(error);
			}
		}
	}

	// Reconciles the cache state of every playlist item with the files on disk and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The task reads all state through this reference, so it must be set before execute.
		 */
		Audio97145 activity;

		@Override
		protected Object doInBackground(Object[] params) {
			Playlist playlist=activity.currentPlaylist;
			boolean result=false;
			if (playlist!=null&&activity.cacheService!=null) {
				// Wi-Fi allows using cached files, and any connection allows restarting queued
				// downloads.
				boolean cacheAllowed=NetworkChecker.isWifi();
				boolean queueAllowed=NetworkChecker.isConnected();
				if (activity.audioService!=null) {
					// A different playlist in the player uses AudioItem.empty() as its current
					// item, and sameItem is always combined with sameList below.
					boolean sameList=activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem=(sameList?activity.audioService.getCurrentItem():AudioItem.empty());
					int trackCount=activity.currentPlaylist.size();
					for (int i=0; i<trackCount&&!isCancelled(); i++) {
						AudioItem item=activity.currentPlaylist.getItem(i);
						if (item!=null) {
							String itemKey=item.uri;
							boolean sameItem=item.isSameItem(currentItem);
							if (activity.cacheService.isItemDownloaded(itemKey)) {
								CacheItem cacheItem=activity.cacheService.getItem(itemKey);
								// The playable flag is dropped without Wi-Fi or when the file is
								// gone. A DOWNLOADED item that isn't playable either regains the
								// flag or falls back to NONE.
								if (cacheItem.playable) {
									if (!(cacheAllowed&&activity.isCachedFileAvailable(cacheItem.path))) {
										activity.cacheService.setItemFlag(itemKey, false);
										result=true;
									}
								} else if (cacheItem.status==CacheItem.TransferStatus.DOWNLOADED) {
									if (cacheAllowed&&activity.isCachedFileAvailable(cacheItem.path))
										activity.cacheService.setItemFlag(itemKey, true);
									else
										activity.cacheService.setItemStatus(itemKey, CacheItem.TransferStatus.NONE);
									result=true;
								}
								CacheItem.TransferStatus status=cacheItem.status;
								if (queueAllowed&&status==CacheItem.TransferStatus.QUEUED) {
									if (item.isCacheable()&&!item.type.isStream()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((status==CacheItem.TransferStatus.PLAYING
									||status==CacheItem.TransferStatus.STREAMING)
									&&(!sameList||!sameItem)) {
									activity.cacheService.setItemStatus(itemKey, CacheItem.TransferStatus.STOPPED);
									result=true;
								}
							}
							// The player's current item is marked STREAMING, PLAYING or PAUSED; a
							// stopped player leaves its status as it is.
							if (sameList&&sameItem) {
								CacheItem.TransferStatus playerStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerStatus=CacheItem.TransferStatus.STREAMING;
									} else {
										playerStatus=CacheItem.TransferStatus.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playerStatus=CacheItem.TransferStatus.PAUSED;
								}
								activity.cacheService.setItemStatus(itemKey, playerStatus);
								result=true;
							}
						}
					}
				} else {
					// Without a bound player only the playable flag and the DOWNLOADED status are
					// reconciled, and no playback statuses change.
					int trackCount=activity.currentPlaylist.size();
					for (int i=0; i<trackCount&&!isCancelled(); i++) {
						AudioItem item=activity.currentPlaylist.getItem(i);
						if (item!=null) {
							String itemKey=item.uri;
							if (activity.cacheService.isItemDownloaded(itemKey)) {
								CacheItem cacheItem=activity.cacheService.getItem(itemKey);
								if (cacheItem.playable) {
									if (cacheAllowed&&activity.isCachedFileAvailable(cacheItem.path)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemKey, false);
								} else {
									if (cacheItem.status!=CacheItem.TransferStatus.DOWNLOADED) {
										continue;
									}
									if (cacheAllowed&&activity.isCachedFileAvailable(cacheItem.path)) {
										activity.cacheService.setItemFlag(itemKey, true);
									} else {
										activity.cacheService.setItemStatus(itemKey, CacheItem.TransferStatus.NONE);
									}
								}
								result=true;
							}
						}
					}
				}
			} else if (activity.currentPlaylist!=null) {
				AudioCacheService service=activity.cacheService;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Redraws only when something changed and the task wasn't cancelled; the Boolean comes
			// from doInBackground.
			if (!isCancelled()&&(Boolean) result&&activity.playlistView!=null) {
				RecyclerView.Adapter adapter=activity.playlistView.getAdapter();
				if (adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}

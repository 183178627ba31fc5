/*
 * A background IntentService that loads, expands and saves a Playlist, handling one intent at a
 * time on its worker thread and reporting each outcome through local broadcasts. Each step records
 * a PlaylistStatus both in a volatile field and in private shared preferences, so the static is*
 * helpers can read progress from other components. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which SAVE and EXPAND read. A LOAD or a setCurrentPlaylist call must
 * therefore come before either of them. CANCEL is intercepted in onStartCommand, where it flags
 * the active serializer or builder and stops the service.
 */
package com.mivorio.dev385961.app363563;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio43246_PlaylistManager extends IntentService {
	/**
	 * The prefix scopes the action and broadcast names. The extra keys use their own fixed prefix.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev385961.app363563.Audio43246.PlaylistManager."; }
	
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String EXTRA_FILENAME = "com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev385961.app363563.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev385961.app363563.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev385961.app363563.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev385961.app363563.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev385961.app363563.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev385961.app363563.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev385961.app363563.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev385961.app363563.PlaylistManager.extra.STATUS";
	
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError copies this into EXTRA_STATUS, so the status must be set before an error is
	 * sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the serializer of the current load or save, so cancellation and onDestroy can reach
	 * it.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Builder expander;
	/**
	 * Static, so it outlives the service instance. It is replaced after each successful load or
	 * expand.
	 */
	private static Playlist currentPlaylist;

	static final String PREFS_PLAYLIST_MANAGER = "com.mivorio.dev385961.app363563.Audio43246.PlaylistManager";
	static final String KEY_PLAYLIST_MANAGER_STATUS = "STATUS";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio43246_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file whatever its age. An intent without
		// this extra gets one day as the default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		// Returns UNKNOWN when nothing has been stored yet.
		if (preferences != null && preferences.contains(KEY_PLAYLIST_MANAGER_STATUS)) {
			String value = preferences.getString(KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING counts as both loading and saving, so both isLoading and isSaving report it.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaved(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.SAVED;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	public Audio43246_PlaylistManager() {
		super("Audio43246_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Intents reaching onHandleIntent run strictly in order, so a cancel handled there
			// would wait behind the work it is meant to stop.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued afterwards, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMS);					
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A result only counts when no cancel reached the service, the serializer or a
				// builder. Otherwise CANCELLED_LOADING is stored and an error is broadcast.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// A null result without a cancel leaves the reason in status, such as
						// NOT_FOUND, STALE or ERROR_LOADING.
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, this.status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds. A null playlist or a missing filename ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = currentPlaylist;
				if (source != null) {
					final String playlistId = source.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still asks for a save,
					// which savePlaylist then rejects with ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder copies the source's metadata and then appends tracks
							// from four parallel string arrays. It is kept in a field so a cancel
							// can reach it while addTracks runs.
							expander = new Playlist.Builder(source.id, source.title);
							if (expander != null) {
								expander.description = source.description;
								expander.author = source.author;
								expander.artworkUri = source.artworkUri;
								expander.version = source.version;
								expander.activityClass = source.activityClass;
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, because a cancel may arrive while the tracks are
					// being added.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces currentPlaylist, so a later SAVE
							// writes the expanded version.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.Serializer.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private Playlist loadPlaylist(final String filename, final long maxAgeMS) {
		Playlist result = null;
		this.loader = new Playlist.Serializer();
		if (loader != null) {
			try {
				// The time is taken before loading, and the file's age is measured from the
				// serializer's savedAt.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the serializer was cancelled or failed without throwing, the result stays
				// null and the status stays LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.savedAt;
					// For example, a one-day max age and a file saved two hours ago give an age of
					// 7200000, which is FRESH. A negative age, meaning savedAt lies in the future,
					// is STALE unless the max age is 0 or less.
					if (maxAgeMS <= 0 || (age >= 0 && age <= maxAgeMS)) {
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch comes before its parent IOException, so a missing file gets its own
				// NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The new serializer replaces loader, so cancel and onDestroy handling now see the
			// save.
			this.loader = new Playlist.Serializer(playlist);
			if (loader == null) {
				return;
			}
			
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, while EXTRA_STATUS always carries the
	 * current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MANAGER_STATUS, status.name());
				// commit writes to storage before returning, unlike apply.
				editor.commit();
			}
		}
	}
}

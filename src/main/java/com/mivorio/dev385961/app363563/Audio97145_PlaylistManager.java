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

/**
 * A class to manage asynchronous playlist loading, expanding and saving
 */
public class Audio97145_PlaylistManager extends IntentService {
    
    /** Intent action - load a playlist */
    private static final String ACTION_LOAD
            = getActionPrefix() + "action.LOAD";

    /** Intent action - expand a loaded playlist */
    private static final String ACTION_EXPAND
            = getActionPrefix() + "action.EXPAND";
    
    /**
     * Intent action - save a loaded playlist. 
     * Playlist must already be loaded.
     */
    private static final String ACTION_SAVE
            = getActionPrefix() + "action.SAVE";
    
    /** Intent action - cancel any playlist load / expand / save */
    private static final String ACTION_CANCEL
            = getActionPrefix() + "action.CANCEL";
    

    /** Intent extra - the maximum age of the file in milliseconds */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /** Intent extra - the filename of the playlist */
    private static final String EXTRA_FILENAME
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.FILENAME";
    
    /** Intent extra - the playlist id */
    private static final String EXTRA_PLAYLIST_ID
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.PLAYLIST_ID";
    
    /** Intent extra - the playlist titles res id */
    private static final String EXTRA_TITLES_RES_ID
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.TITLES_RES_ID";
    
    /** Intent extra - the playlist description res id */
    private static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /** Intent extra - the track types res id */
    private static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /** Intent extra - the audio files res id */
    private static final String EXTRA_FILES_RES_ID
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * Intent extra - status, passed with error and not-loaded broadcasts
     */
    public static final String EXTRA_STATUS
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.STATUS";

    /**
     * Intent extra - does the playlist need saving after expanding?
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.mivorio.dev385961.app363563.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast action - playlist is loaded successfully
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    
    /**
     * Broadcast action - an error occurred or an operation was cancelled
     */
    public static final String BROADCAST_ERROR
            = getActionPrefix() + "broadcast.ERROR";
    
    /**
     * Broadcast action - playlist is saved successfully
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Broadcast action - playlist is not loaded
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * Broadcast action - playlist is expanded
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** The current playlist loader */
    private volatile Playlist.Serializer loader;
    
    /** The current playlist expander */
    private volatile Playlist.Builder expander;
    
    /** Has the load / save operation been cancelled? */
    private volatile boolean cancelled = false;

    /** The currently loaded playlist */
    private static Playlist loadedPlaylist;
    
    /** Broadcast manager to send playlist broadcasts */
    private LocalBroadcastManager broadcastManager;
    
    /** Current status */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Creates an instance of the manager */
    public Audio97145_PlaylistManager() {
        super("Audio97145_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename){
    	Intent intent = new Intent(Audio97145_PlaylistManager.ACTION_LOAD, null, context, Audio97145_PlaylistManager.class);
    	intent.putExtra(Audio97145_PlaylistManager.EXTRA_FILENAME, filename);
    	intent.putExtra(Audio97145_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    /** Loads a playlist */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.Serializer();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();            
                loader.load(this, filename);
                
                // If we've been cancelled then dump out and don't do anything
                if (loader.isFailed() || loader.isCancelled()) return playlist;
                
                long age = startTime - loader.savedAt;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // file too old to use or some date weirdness
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // the playlist is okay
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /** Reads a stored status from shared preferences */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // shared preferences exist - see if there's a saved status
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                            prefs.getString("STATUS", 
                                            PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    public static String getActionPrefix() {
    	return "com.mivorio.dev385961.app363563.Audio97145.PlaylistManager.";
    }
    /** Sets the loaded playlist */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null)
                || ("".equals(filename))) {
            // there's no complete playlist to save
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.Serializer(playlist);
        if (loader == null) return;
        
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            
            // broadcast playlist saved
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // set the member variable
        this.status = status;
        
        // and save the current status to shared prefs so accessible by other application components
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev385961.app363563.Audio97145.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            // get access to shared preferences for editing
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        
        broadcastManager.sendBroadcast(intent);
    }

    /** Gets the currently loaded playlist */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /** @return whether the playlist is expanding */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    /** @return whether the playlist is loading */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /** @return whether the playlist has been saved */
    static boolean isSaved(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.SAVED);
    }

    /** @return whether the playlist is saving */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }

    /* Override service creation to initialise broadcast manager */
    @Override 
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this); 
    }

    /* Override onDestroy to ensure loading stops once the service is destroyed */
    @Override
    public void onDestroy() {
        // If it's actually in the process of saving then don't abort the save
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())){
                loader.state = Playlist.Serializer.State.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void  onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                String filename;
                Playlist playlist;
                long maxAgeMillis;
                
                setStatus(PlaylistStatus.LOADING);

                // Extract values from the intent; the maximum age defaults to one day
                filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                maxAgeMillis = 
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                                86400000L);
                
                if ((filename == null) || ("".equals(filename))) {
                    // there's no filename to import
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    if (cancelled 
                            || ((loader != null) && loader.isFailed())
                            || ((expander != null) && expander.isCancelled()) ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent error = new Intent();
                        error.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        error.addCategory(Intent.CATEGORY_DEFAULT);
                        error.putExtra(EXTRA_STATUS, status.name());
                        error.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(error);
                    } else {
                        if (playlist != null) {
                            // broadcast loaded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                String filename;
                boolean saveAfterExpanding;
                
                setStatus(PlaylistStatus.EXPANDING);

                // Extract information we need
                int filesResourceId =  
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId =  
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId =  
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId =  
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename =  
                        intent.getStringExtra(EXTRA_FILENAME);
                
                saveAfterExpanding =  
                        ("".equals(filename)) 
                            ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist source = loadedPlaylist;
                String sourcePlaylistId;
                if (source != null) sourcePlaylistId = source.id;
                else sourcePlaylistId = null;
                
                Playlist playlist = null;
                
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                    } else {
                        Resources resources = getResources();
                        
                        if (resources != null) {
                            expander = new Playlist.Builder(source.id, source.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String []trackTypes = resources.getStringArray(trackTypesResourceId);

                                expander.description = source.description;
                                expander.author = source.author;
                                expander.artworkUri = source.artworkUri;
                                expander.version = source.version;
                                expander.activityClass = source.activityClass;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                           }
                        }
                    }
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) {
                            // broadcast expanded playlist
                            Intent broadcast = new Intent();
                            broadcast.setAction(
                                    BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
 
            } else if (ACTION_SAVE.equals(action)) {
                String filename;
                Playlist playlist;
                
                setStatus(PlaylistStatus.SAVING);
                
                // Extract values from the intent
                filename = 
                        intent.getStringExtra(EXTRA_FILENAME);
                playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
           } else if (ACTION_CANCEL.equals(action)) {
               // cancelling is handled in onStartCommand
           }
        }

    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction(); 
            if (ACTION_CANCEL.equals(action)) {
                // set cancelled
                cancelled = true;
                if (loader != null){
                    // cancel loading or saving
                    loader.state = Playlist.Serializer.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                
                this.stopSelf();
            }
        }
    
        return super.onStartCommand(intent, flags, startId);
    }
}

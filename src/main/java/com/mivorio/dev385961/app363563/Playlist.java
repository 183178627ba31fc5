/*
 * Keeps an ordered list of audio tracks with a current index, an array that gives the play order
 * when shuffling, and shuffle and repeat settings, and moves through them with next and previous.
 * The nested Builder gathers track rows from resource arrays or from given arrays, fetching remote
 * M3U or PLS lists into stream items; build() then turns the rows and fetched streams into a
 * Playlist. The nested Serializer writes a playlist as JSON into the app's private files with
 * save(), and reads one back with load() followed by createPlaylist(). Builder and Serializer each
 * keep a volatile state that their loops check, so another thread can stop them by moving it to
 * CANCELLED.
 */
package com.mivorio.dev385961.app363563;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * Its id is the path "folder/name" that the screen gives it; asset tracks are files in that folder
 * of the assets. Playlists are made by a Builder (from the track arrays, expanding remote
 * playlists), written to and read from a JSON file by a Serializer.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    /** Why the playlist moves on: the user asked, or the current track has played to its end. */
    public enum MoveReason {
        MANUAL,
        COMPLETED
    }

    /** AUTOMATIC: a track whose type array entry names no type is a URL when its URI is http(s), else an asset. */
    public enum TypeMode {
        AUTOMATIC
    }

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random random = new Random();

    public final String id;
    public final String title;
    public final String folder;
    public String description;
    public String author;
    public String artworkUri;
    public int version;
    public String activityClass;
    public TypeMode typeMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items;
    /**
     * A permutation of item indices: order[p] is the index of the track at play position p. It
     * starts as the identity and is read only while shuffleMode is SHUFFLE.
     */
    private int[] order;
    /**
     * An index into items, not into order; -1 means no track has been chosen. setCurrentIndex
     * never sets it back to -1.
     */
    private int currentIndex = -1;

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        // Everything before the last slash of the id: "music/jazz" gives "music". An id with no
        // slash, with a slash only at index 0, or a null id gives an empty folder.
        this.folder = (id != null && id.lastIndexOf('/') > 0) ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
        // The identity order makes sequential and shuffled moves agree until shuffle() is first
        // called.
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * Whether the track arrays name a remote playlist, so the playlist is built by expanding it in
     * the PlaylistManager (and kept in a file) rather than straight from the arrays.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final String[] files = resources.getStringArray(filesResId);
        // Only positions that have both a file and a type entry are checked; if the type array is
        // shorter, the files past its end count as not expandable.
        for (int i = 0; i < files.length; i++) {
            if (i < types.length && AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /** Brings the player state of the playing service's playlist up to date with the service. */
    public static void syncState() {
        // Does nothing when there is no service instance or the service holds no playlist.
        final AudioService service = AudioService.instance;
        if (service != null && service.getPlaylist() != null) {
            service.getPlaylist().playerState = service.getPlaybackState();
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indices, -1 included, are ignored and leave the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check keeps a caller's -1 from matching when no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // A linear scan with isSameItem; the first match wins, and -1 means none matched.
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // An exact string match on the stored uri; the first match wins, and -1 means none
            // matched.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the other playlist is this one (the same id), whatever its tracks. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Whether the other playlist is this one with the same tracks and the same current track. */
    public boolean matches(Playlist other) {
        // The cheap checks come first (same id, same size, same current index); then each position
        // is compared, so the same tracks in another order do not match.
        if (!isSamePlaylist(other) || other.size() != size() || other.currentIndex != currentIndex) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameItem(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the play orders element by element. Two playlists that were never shuffled both
        // hold identity orders, so they match when their sizes match.
        return other != null && Arrays.equals(order, other.order);
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        // A Fisher–Yates pass: each position, from the end backwards, swaps with a random position
        // at or before it, which gives every permutation an equal chance.
        for (int i = order.length - 1; i > 0; i--) {
            final int j = random.nextInt(i + 1);
            final int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        // The current track's entry is then swapped to position 0, so play continues from it and
        // every other track follows; for example [2,0,1] with current track 1 becomes [1,0,2].
        // With currentIndex -1 no entry matches and the order stays as shuffled.
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                order[i] = order[0];
                order[0] = currentIndex;
                break;
            }
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track (COMPLETED) a repeated track
     * stays, and the end of the list stops playback unless all tracks repeat; a MANUAL move wraps.
     * Returns whether there is a track to play.
     */
    public boolean next(MoveReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK, a completed track keeps its index and true tells the caller to play it
        // again. A MANUAL move skips this check and advances.
        if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        // Steps in play positions, not indices. With currentIndex -1, positionOf gives -1, so the
        // first move lands on position 0. For example, with shuffled order [2,0,1] and current
        // track 0, position 1 becomes 2, which gives track 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Past the last position, a completed track under OFF ends playback and leaves the
            // index unchanged; ALL_TRACKS or a manual move wraps to 0. With 3 sequential tracks
            // and current track 2, COMPLETED under OFF returns false, while MANUAL goes to track
            // 0.
            if (reason == MoveReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, from the first to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // Stepping back from position 0 (or from -1 when nothing is current, which gives -2) wraps
        // to the last position: with 3 tracks, position 0 goes to position 2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
    }

    private int positionOf(int index) {
        // In sequential mode a position equals its index, so no lookup is needed. A -1 passes
        // through so that callers step on from before the first position.
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        // The inverse of positionOf: it maps a play position back to an item index through order
        // while shuffling.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Builds a playlist: from a screen (its path "folder/name", modes and owner) with the tracks of
     * its arrays, or in the PlaylistManager from a loaded playlist's id and title, expanding the
     * remote playlists that the track arrays name into their entries. Expanding can be cancelled.
     */
    public static class Builder {

        /**
         * PENDING until addTracks runs, RUNNING while it works, then DONE, FAILED or CANCELLED. A
         * builder filled only by loadResources stays PENDING, and build() accepts that.
         */
        enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public String path;
        public String title;
        public String description;
        public String author;
        public String artworkUri;
        public int version;
        public TypeMode typeMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClass;
        /**
         * Each row is {uri, title, description, type name}. The type is resolved again in build().
         */
        private final List<String[]> tracks = new ArrayList<>();
        /**
         * Stream items fetched from remote playlists. build() appends them after all the rows, so
         * they follow the directly listed tracks wherever the remote list stood in the arrays.
         */
        private final List<AudioItem> expanded = new ArrayList<>();
        /**
         * Volatile so that a cancel() from another thread is seen by the loops in addTracks and
         * expandRemote. Those loops check it only between tracks and between lines, so a connect
         * or read already waiting is not interrupted.
         */
        private volatile State state = State.PENDING;

        /**
         * The screen's builder: the title defaults to the app name, and the caller sets the path
         * and modes through the public fields.
         */
        public Builder(Context context) {
            this.title = context.getString(R.string.app_name);
        }

        /**
         * The manager's builder: the loaded playlist's id becomes the path.
         */
        public Builder(String id, String title) {
            this.path = id;
            this.title = title;
        }

        /** Adds the tracks of the screen's arrays as they are. */
        public Builder loadResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            final Resources resources = context.getResources();
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The files array sets the number of tracks; a missing title, description or type
            // becomes an empty string through entry(). Nothing is fetched here, so a row whose
            // type names a playlist stays a row.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)});
            }
            return this;
        }

        /** Adds the tracks of the arrays, each remote playlist replaced by its entries (fetched now). */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the loop so that its condition holds and a cancel() during the loop stops
            // it at the next track.
            state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                final String title = entry(titles, i);
                final String description = entry(descriptions, i);
                // The type is resolved now. A file whose type entry names no type follows typeOf's
                // AUTOMATIC rule (URL or ASSET), so it is never expanded.
                final AudioItem.TrackType type = typeOf(files[i], entry(trackTypes, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        expandRemote(files[i], title, description);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed fetch marks the build FAILED, which ends the loop and makes
                        // build() return null. Entries already fetched stay in expanded.
                        state = State.FAILED;
                    }
                } else {
                    // Stored under the resolved type's name, so that build() resolves it to the
                    // same type.
                    tracks.add(new String[]{files[i], title, description, type.name()});
                }
            }
            // Only a run that neither failed nor was cancelled becomes DONE.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /** The playlist, or null when expanding failed or was cancelled. */
        public Playlist build() {
            // A failed or cancelled builder yields null. PENDING (loadResources only) and DONE
            // both build.
            if (state == State.FAILED || state == State.CANCELLED) {
                return null;
            }
            final List<AudioItem> items = new ArrayList<>();
            for (String[] track : tracks) {
                // typeOf runs again here, so a typeMode set after loadResources still decides the
                // type of entries that name none.
                items.add(new AudioItem(track[0], track[1], track[2], typeOf(track[0], track[3])));
            }
            items.addAll(expanded);
            // The Playlist holds this list itself, and its play order starts as the identity.
            final Playlist playlist = new Playlist(path, title, items);
            playlist.description = description;
            playlist.author = author;
            playlist.artworkUri = artworkUri;
            playlist.version = version;
            playlist.typeMode = typeMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClass = activityClass;
            return playlist;
        }

        public void cancel() {
            // Only sets the flag; the running loops see it at their next check.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        private AudioItem.TrackType typeOf(String file, String typeName) {
            final AudioItem.TrackType type = AudioItem.TrackType.fromName(typeName);
            if (type != null) {
                return type;
            }
            return (typeMode == TypeMode.AUTOMATIC && (file.startsWith("http://") || file.startsWith("https://")))
                    ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
        }

        /** Fetches an M3U or PLS playlist and adds its entries as streams, titled by it where it can. */
        private void expandRemote(String url, String title, String description) throws IOException {
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 becomes an IOException, which addTracks turns into
                // FAILED.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                // A PLS names each entry's file and title by its number: FileN=, TitleN=
                final Map<String, String> plsFiles = new LinkedHashMap<>();
                // Files go into a LinkedHashMap so that PLS entries come out in the order they
                // appear; titles are only looked up by number.
                final Map<String, String> plsTitles = new HashMap<>();
                // An M3U #EXTINF title waiting for the next URI line.
                String entryTitle = null;
                String line;
                // Reading stops early when the builder leaves RUNNING, for example after cancel().
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        // The M3U title is whatever follows the first comma: "#EXTINF:-1,Jazz"
                        // gives "Jazz".
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.startsWith("Title") && line.indexOf('=') > 0) {
                        // substring(5, ...) drops "Title", so "Title2=Morning" stores key "2" with
                        // the value "Morning".
                        plsTitles.put(line.substring(5, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.startsWith("File") && line.indexOf('=') > 0) {
                        // substring(4, ...) drops "File", so "File2=..." stores its URI under key
                        // "2", which pairs it with Title2.
                        plsFiles.put(line.substring(4, line.indexOf('=')), line.substring(line.indexOf('=') + 1).trim());
                    } else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && line.indexOf('=') < 0) {
                        addStream(line, entryTitle != null && entryTitle.length() > 0 ? entryTitle : title, description);
                        // Reset so that an #EXTINF title applies only to the URI right after it.
                        entryTitle = null;
                    }
                }
                // PLS entries are added after all the M3U lines, using the list's own title when
                // an entry has none. A title with no matching File line is dropped.
                for (Map.Entry<String, String> file : plsFiles.entrySet()) {
                    final String plsTitle = plsTitles.get(file.getKey());
                    addStream(file.getValue(), plsTitle != null && plsTitle.length() > 0 ? plsTitle : title, description);
                }
                reader.close();
            } finally {
                // Runs in finally, so the connection is released even when the status check or the
                // reading throws.
                connection.disconnect();
            }
        }

        private void addStream(String uri, String title, String description) {
            // Every fetched entry becomes a STREAM item, whatever its URI.
            expanded.add(new AudioItem(uri, title, description, AudioItem.TrackType.STREAM));
        }

        private static String entry(String[] values, int index) {
            // A null array or one too short gives an empty string rather than null.
            return (values != null && index < values.length) ? values[index] : "";
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files and reads it back. Loading or saving can
     * be cancelled through its state.
     */
    public static class Serializer {

        /**
         * PENDING until load or save runs, RUNNING during it, DONE when it finishes and FAILED on
         * bad JSON. Another thread may set CANCELLED to stop it.
         */
        enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Package-private and volatile, so code in this package can cancel by setting it, and the
         * read loop and save() see the change.
         */
        volatile State state = State.PENDING;
        /** When the loaded file was written (milliseconds). */
        long savedAt;
        /**
         * Set only by the one-argument constructor; save() needs it.
         */
        private Playlist playlist;
        /**
         * The parsed file from load(); createPlaylist reads from it.
         */
        private JSONObject json;

        public Serializer() {
        }

        public Serializer(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            // Resolves the name inside the app's private files directory, the same place that
            // openFileOutput in save() writes to.
            final File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            savedAt = file.lastModified();
            final InputStream in = new FileInputStream(file);
            try {
                final StringBuilder text = new StringBuilder();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Reading stops when state leaves RUNNING; a cancelled load then skips parsing and
                // leaves json unset.
                while ((line = reader.readLine()) != null && state == State.RUNNING) {
                    text.append(line).append('\n');
                }
                if (state == State.RUNNING) {
                    json = new JSONObject(text.toString());
                    state = State.DONE;
                }
            } catch (JSONException e) {
                state = State.FAILED;
                // Malformed JSON is wrapped in an IOException, so callers handle a single
                // exception type.
                throw new IOException("Bad playlist file " + filename, e);
            } finally {
                in.close();
            }
        }

        /** The playlist read by load(). */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Needs a load() that reached DONE first, since json is set only there.
                final JSONArray array = json.getJSONArray("items");
                final List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject object = array.getJSONObject(i);
                    // uri and type are required. title and description default to empty strings,
                    // and artist, album and year default to null.
                    final AudioItem item = new AudioItem(object.getString("uri"), object.optString("title"),
                            object.optString("description"), AudioItem.TrackType.valueOf(object.getString("type")));
                    item.artist = object.optString("artist", null);
                    item.album = object.optString("album", null);
                    item.year = object.optString("year", null);
                    items.add(item);
                }
                // id is required. The other fields fall back when absent: version to 0, the modes
                // to SEQUENTIAL and OFF.
                final Playlist result = new Playlist(json.getString("id"), json.optString("title"), items);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.artworkUri = json.optString("artworkUri", null);
                result.version = json.optInt("version");
                result.activityClass = json.optString("activityClass", null);
                // typeMode stays null when absent, which matches save(), since save() writes it
                // only when it is set.
                if (json.has("typeMode")) {
                    result.typeMode = TypeMode.valueOf(json.getString("typeMode"));
                }
                result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                final JSONArray order = json.optJSONArray("order");
                // A stored order is used only when its length equals the item count; otherwise the
                // constructor's identity order stays.
                if (order != null && order.length() == items.size()) {
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                // Goes through setCurrentIndex, so a missing or out-of-range index leaves -1.
                result.setCurrentIndex(json.optInt("currentIndex", -1));
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // The whole JSON is built in memory before any file is touched.
            state = State.RUNNING;
            try {
                final JSONObject object = new JSONObject();
                object.put("id", playlist.id);
                object.put("title", playlist.title);
                // putOpt skips null values, so those keys are left out and load back as null
                // through optString with a null default.
                object.putOpt("description", playlist.description);
                object.putOpt("author", playlist.author);
                object.putOpt("artworkUri", playlist.artworkUri);
                object.put("version", playlist.version);
                object.putOpt("activityClass", playlist.activityClass);
                if (playlist.typeMode != null) {
                    object.put("typeMode", playlist.typeMode.name());
                }
                object.put("shuffleMode", playlist.shuffleMode.name());
                object.put("repeatMode", playlist.repeatMode.name());
                // The current index, order and modes are written so that a reload resumes at the
                // same track in the same shuffled order.
                object.put("currentIndex", playlist.currentIndex);
                final JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                object.put("order", order);
                final JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject itemObject = new JSONObject();
                    itemObject.put("uri", item.uri);
                    itemObject.put("title", item.title);
                    itemObject.put("description", item.description);
                    itemObject.put("type", item.type.name());
                    itemObject.putOpt("artist", item.artist);
                    itemObject.putOpt("album", item.album);
                    itemObject.putOpt("year", item.year);
                    items.put(itemObject);
                }
                object.put("items", items);
                // A cancel while the JSON is being built returns before the file is opened, which
                // leaves any earlier file untouched.
                if (state != State.RUNNING) {
                    return;
                }
                // MODE_PRIVATE replaces any existing file of that name.
                final FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(object.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
                // JSON errors become an IOException and FAILED; errors from writing the file pass
                // through unchanged.
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}

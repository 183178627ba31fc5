package com.mivorio.dev385961.app363563;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an audio file in the assets (its name relative to the playlist's
 * folder), a downloadable audio URL, a live stream URL, or a remote playlist that expanding
 * replaces by its entries.
 */
public class AudioItem implements Parcelable {

    /** What a track is; the track type arrays name it in lower case ("asset", "url", "stream", "playlist"). */
    public enum TrackType {
        ASSET,
        URL,
        STREAM,
        PLAYLIST;

        public boolean isStream() {
            return this == STREAM;
        }

        /** The type of a track type array entry, or null when the entry names none. */
        static TrackType fromName(String name) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final TrackType type;
    public String artist;
    public String album;
    public String year;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        this.uri = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.type = TrackType.valueOf(in.readString());
        this.artist = in.readString();
        this.album = in.readString();
        this.year = in.readString();
    }

    /** The item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Whether two items, either of which may be null, are the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isSameItem(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A downloadable file on the web can be kept in the audio cache; assets and live streams can't. */
    public boolean isCacheable() {
        return type == TrackType.URL && hasWebUri();
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

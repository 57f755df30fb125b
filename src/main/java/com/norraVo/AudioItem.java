package com.norraVo;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a file in the app's assets, or a web URL that is played or downloaded
 * from the web.
 */
public class AudioItem implements Parcelable {
    /** The kind of audio: a track with an end, or a live stream that has none. */
    public enum Type {
        TRACK,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type that a playlist's track-types entry names; anything else is a track. */
        static Type fromName(String name) {
            // Spaces around the name and letter case don't matter: " live_stream " gives
            // LIVE_STREAM, and null gives TRACK.
            return name != null && LIVE_STREAM.name().equalsIgnoreCase(name.trim()) ? LIVE_STREAM : TRACK;
        }
    }

    /**
     * This one instance is shared by every caller of empty(), so its public fields must not be
     * changed.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.TRACK);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /** Whether both are null, or both stand for the same audio. */
    static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Both are decoded and compared without regard to case, so "a%20b.mp3" and "A B.MP3"
        // match. A null uri matches nothing, not even another null.
        return a.uri != null && b.uri != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /** The uri trimmed and with its escapes decoded, so that one address written two ways compares equal. */
    static String normalizeUri(String uri) {
        return uri == null ? "" : Uri.decode(uri.trim());
    }

    public boolean isWebUrl() {
        String u = uri == null ? "" : uri.trim().toLowerCase(Locale.US);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !isWebUrl() && !uri.contains(":") && !uri.startsWith("/");
    }

    /** Only audio from the web can be downloaded to the cache. */
    public boolean isDownloadable() {
        return isWebUrl();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description) && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(album, other.album) && EqualityUtils.areEqual(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // The hash comes from uri alone. Equal items always have equal uris, so equal items hash
        // alike.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in CREATOR.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            // The type is passed as null and set from the parcel below, after the same fields the
            // writer put first.
            AudioItem item = new AudioItem(uri, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

package com.lorreVio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its texts, where it is (an asset name or a URL) and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kinds of entry a playlist's track types array names. */
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Parses a token of a track types array; anything unknown is a plain file. */
        public static Type parse(String token) {
            if (token != null) {
                for (Type t : values()) {
                    if (t.name().equalsIgnoreCase(token.trim()))
                        return t;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset is named relative to the playlist's asset folder, with no scheme or root. */
    public boolean isAsset() {
        return uri != null && !uri.isEmpty() && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** A remote file can be downloaded into the cache; a live stream never ends, so it cannot. */
    public boolean isCacheable() {
        return isRemote() && type == Type.FILE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

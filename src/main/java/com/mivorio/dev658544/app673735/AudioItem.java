package com.mivorio.dev658544.app673735;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its kind comes from the screen's track-types array, whose entries are
 * the names of the TrackType constants.
 */
public class AudioItem implements Parcelable {
    /**
     * ASSET: a file in the APK assets, relative to the playlist folder. REMOTE_FILE: an audio file
     * on a web server, which may be downloaded. LIVE_STREAM: a radio stream. REMOTE_PLAYLIST: an
     * .m3u or .pls file on a web server, which the playlist manager expands into its streams.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM, REMOTE_PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String type = in.readString();
            AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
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

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same track as no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", null);
    }

    /** The uri is a web link, worth sharing with the title. */
    public boolean isRemote() {
        return type != null && type != TrackType.ASSET;
    }

    /** The cache may hold the track: a remote file to download, or a stream whose state it follows. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE || type == TrackType.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type == null ? null : type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }
}

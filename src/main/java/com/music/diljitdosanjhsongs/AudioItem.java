package com.music.diljitdosanjhsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the names in the track types array are the lower-case names.
     */
    public enum Type {
        ASSET,
        FILE,
        STREAM;

        /**
         * Returns true for a live stream, which has no end and no file.
         */
        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Returns the type named in a track types array; FILE for an unknown name.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String album;
    public String artist;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * Returns the shared item with no uri.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Returns true if the uri is a web address that others can open.
     */
    public boolean isSharableUrl() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Returns true if the track is a file on the web that can be downloaded.
     */
    public boolean isDownloadable() {
        return type == Type.FILE && isSharableUrl();
    }

    /**
     * Returns true if the track is bundled in the app's assets.
     */
    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Returns true if both are null or the same track.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return ObjectUtils.equal(a, b);
    }

    /**
     * Returns the last path segment of a uri or path, without a query.
     */
    public static String getFileName(String uri) {
        String path = uri;
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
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
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(description, other.description) && type == other.type;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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

package com.ixtato.harmonizeunonov;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (an asset name, a file path or a URL), what kind it is,
 * and what is known of it.
 */
public class AudioItem implements Parcelable {

    /** The kinds of track, as the playlists' track-type arrays name them (in lower case). */
    public enum Type {
        ASSET,
        FILE,
        REMOTE,
        STREAM,
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type fromName(String name) {
            // " Remote " gives REMOTE. Locale.ROOT keeps upper-casing independent of the device
            // language. An unknown name throws IllegalArgumentException, and a null name throws
            // NullPointerException.
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    /**
     * matches checks EMPTY by identity. Another item built with the same empty fields is not EMPTY
     * and can match.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public final String uri;
    public final String title;
    public final String description;
    public final Type type;
    public String album = "";
    public String artist = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item that is no track; it matches no item of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * A null first item is never the same track.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return (a != null) && a.matches(b);
    }

    /** The same track: same place and kind, whatever its title or metadata. */
    public boolean matches(AudioItem other) {
        // Title, description and metadata are ignored here. Only the URI and the type decide.
        return (other != null) && (other != EMPTY) && (this != EMPTY)
               && uri.equals(other.uri) && (type == other.type);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** A remote file that can be downloaded whole; a live stream cannot. */
    public boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Equal items must first match (same URI and type), then agree on every text field.
        return matches(other) && Objects.equals(title, other.title)
               && Objects.equals(description, other.description) && Objects.equals(album, other.album)
               && Objects.equals(artist, other.artist) && Objects.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // The hash uses a subset of the fields equals compares, so equal items always hash alike.
        return Objects.hash(uri, type, title);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must be the order CREATOR reads in. The type is stored by its name, so
        // renaming a constant breaks reading it back.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads come in the written order: uri,
            // title, description.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

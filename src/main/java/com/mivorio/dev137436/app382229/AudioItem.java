/*
 * Describes one playable entry by its uri, text fields, duration and a Type that decides how it is
 * read. The type predicates sort items into assets, local files, content uris and remote ones.
 * isSameAs compares only type and uri. Items parcel field by field, with the type written as its
 * enum name.
 */
package com.mivorio.dev137436.app382229;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset, a file, a remote episode, a live stream or a feed. */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        LOCAL_FILE,
        CONTENT_URI,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** An expandable entry stands for the items it is expanded into, e.g. a podcast feed. */
        public boolean isExpandable() {
            return this == PODCAST_FEED;
        }
    }

    /**
     * Every string starts as "", so a default item, as empty() returns, can be read without null
     * checks.
     */
    String uri = "";
    String title = "";
    String description = "";
    String pubDate = "";
    String author = "";
    String subtitle = "";
    String album = "";
    String artist = "";
    String genre = "";
    /** Length in seconds, 0 when unknown. */
    int duration;
    /**
     * The type given to an item built with no arguments.
     */
    Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isContentUri() {
        return type == Type.CONTENT_URI;
    }

    /**
     * Live streams count as remote too, yet only REMOTE_FILE is downloadable.
     */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean hasShareableUri() {
        return isRemote();
    }

    /** The same track: same type and uri. */
    public boolean isSameAs(AudioItem other) {
        // Titles and other text are ignored, and a null uri is never the same as anything, not
        // even itself.
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The creator reads the fields in exactly this order, so a field added here must be read
        // there at the same place.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(pubDate);
        out.writeString(author);
        out.writeString(subtitle);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(genre);
        out.writeInt(duration);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.pubDate = in.readString();
            item.author = in.readString();
            item.subtitle = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.genre = in.readString();
            item.duration = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}

/*
 * Value type for one playlist track. Uri, title, description and kind are fixed at construction,
 * while artist, album and year start empty and are filled in later from read tags. Playback
 * identity is kind plus uri, not object equality. The whole item, tags included, crosses component
 * boundaries as a Parcel.
 */
package com.ixnerio.ellamai;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path relative to the playlist folder for a local
 * asset, and an address for the other kinds.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track type of the playlist arrays names: a local asset, an online file, a live
     * stream, or a podcast feed whose items become online tracks when the playlist is expanded.
     */
    public enum Kind {
        ASSET, ONLINE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Parses a track type of the resource arrays ("asset", "online", "live", "podcast").
         */
        public static Kind fromType(String type) {
            // Trimming and upper-casing with Locale.US turn " Online " into ONLINE whatever the
            // device language; an unknown name throws IllegalArgumentException from valueOf().
            return valueOf(type.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Kind.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final Kind kind;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String uri, String title, String description, Kind kind) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.kind = kind;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True for the kinds that are fetched from an address rather than from the app's assets.
     */
    public boolean isOnline() {
        // PODCAST counts as online because its feed is fetched from an address, but isStreamable()
        // excludes it, since the feed's items, not the feed itself, become the playable tracks.
        return kind == Kind.ONLINE || kind == Kind.LIVE || kind == Kind.PODCAST;
    }

    /**
     * True for the kinds the player can stream from their address.
     */
    public boolean isStreamable() {
        return kind == Kind.ONLINE || kind == Kind.LIVE;
    }

    public boolean isLocalAsset() {
        return kind == Kind.ASSET;
    }

    /**
     * Two items are the same track when they have the same kind and uri.
     */
    public boolean isSameAs(AudioItem other) {
        // Title, description and tags are ignored, so two items that differ only in those still
        // match.
        return other != null && kind == other.kind && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls match, and a null never matches a non-null; the identity check covers the case
        // of both being null.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The field order here must match the reads in createFromParcel() exactly, because Parcel
        // strings are read back by position.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(kind.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, which keeps the reads in uri,
            // title, description, kind order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Kind.valueOf(in.readString()));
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

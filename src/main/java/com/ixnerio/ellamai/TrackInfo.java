/*
 * An immutable holder: the four tag strings are set once by the constructor and only read back
 * afterwards, and the year stays text just as it was given.
 */
package com.ixnerio.ellamai;

/**
 * The tags read from a track's audio.
 */
public class TrackInfo {
    private final String title;
    private final String artist;
    private final String album;
    private final String year;

    public TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }
}

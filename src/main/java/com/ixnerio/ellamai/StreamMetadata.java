/*
 * Turns the comma-separated text of a stream server's stats page into six counts and a title.
 * parse is all-or-nothing: any page it cannot read in full gives the shared empty instance.
 */
package com.ixnerio.ellamai;

/**
 * The stats a stream server gives on its 7.html page: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and the song title.
 */
public class StreamMetadata {
    /**
     * Its six counts are all zero.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(new int[6], "");

    public final int currentListeners;
    public final int onlineStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private StreamMetadata(int[] numbers, String songTitle) {
        currentListeners = numbers[0];
        onlineStatus = numbers[1];
        peakListeners = numbers[2];
        maxListeners = numbers[3];
        uniqueListeners = numbers[4];
        bitrate = numbers[5];
        this.songTitle = songTitle;
    }

    /**
     * The one instance a page that cannot be read or parsed gives.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Parses a 7.html page, e.g. "<html><body>3,1,5,100,2,128,Song</body></html>"; anything
     * else gives empty().
     */
    static StreamMetadata parse(String page) {
        // Tags are removed before splitting, so only the text between them remains.
        String body = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "3,1,5,100,2,128,Song, live" gives the
        // title "Song, live".
        String[] fields = body.split(",", 7);
        // Fewer than seven fields gives the empty instance.
        if (fields.length < 7)
            return EMPTY;
        int[] numbers = new int[6];
        try {
            // Spaces around a number are allowed; any other non-digit text makes the whole page
            // count as unreadable.
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(fields[i].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        return new StreamMetadata(numbers, fields[6]);
    }

    public String getDescription() {
        return songTitle;
    }
}

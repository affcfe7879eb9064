/*
 * Holds the tracks a player works through and moves a current index over them. advance and
 * previousTrack step by index under the repeat mode, while shuffle reorders the list itself, so a
 * shuffled list is still walked in index order. Builder assembles lists either straight from
 * resource arrays or by fetching podcast feeds, with a volatile state another thread can set to
 * stop a fetch part-way. PlaylistCache saves a list as JSON in a private file and loads it back in
 * two steps, header first.
 */
package com.ixnerio.ellamai;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, the modes that decide how it advances, and
 * the folder its asset tracks live in. The id names the list: a list expanded or loaded from a
 * file keeps the id of the list it came from.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { AUTOMATIC, FILE }

    /**
     * MANUAL is a next request; COMPLETED is the end of a track, which repeats it under
     * ONE_TRACK.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public final String id;
    public final String name;
    public String folder;
    public String description;
    public String category;
    public String author;
    public String language;
    public String className;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Kept as given, not copied; Builder.build and readPlaylist pass fresh lists, so shuffle only
     * reorders a list this playlist owns.
     */
    private final List<AudioItem> items;
    /**
     * Starts at 0, or -1 for an empty list; setCurrentIndex never stores an out-of-range value.
     */
    private int currentIndex;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.items = items;
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, -1 included, give null rather than throwing, which getCurrentItem
        // relies on for an empty list.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current track stays.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        // Gives an empty string when there is no track at the index.
        return item != null ? item.uri : "";
    }

    /**
     * A podcast feed that was never expanded is not a playable track.
     */
    public boolean canPlayAt(int index) {
        AudioItem item = getItem(index);
        return item != null && item.kind != AudioItem.Kind.PODCAST;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with AudioItem.isSameAs, and the first matching track wins.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string match on the uri; the first match wins.
            if (items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    /**
     * Puts the tracks in a random order; the current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, RANDOM);
        // List.indexOf finds the current track again in its new place.
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /**
     * Moves to the track that plays next and says whether there is one. At the end of the list
     * ALL_TRACKS wraps to the first track and OFF stays on the last; a completed track under
     * ONE_TRACK plays again.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty())
            return false;
        // Returns true without moving, so the caller plays the same index again; a MANUAL request
        // under ONE_TRACK moves on as under OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;
        // Steps by index whatever the shuffle mode, since shuffling has already reordered the
        // list.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // At the last track: with three tracks at index 2, ALL_TRACKS goes to 0, while OFF returns
        // false with the index still 2.
        if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * Moves to the track before the current one; the first track wraps to the last under
     * ALL_TRACKS and stays put otherwise.
     */
    public boolean previousTrack() {
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        // Needs two or more tracks to wrap, so a single track or an empty list returns false.
        if (repeatMode == RepeatMode.ALL_TRACKS && items.size() > 1) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * Same list: the same id, whatever tracks it holds now.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /**
     * The same list holding the same tracks in the same order.
     */
    public boolean hasSameTracks(Playlist other) {
        // Compares only the tracks, pairwise in order; matches checks the id separately through
        // isSamePlaylist.
        if (other == null || other.items.size() != items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * True when the other object is this list, or the same list with the same tracks at the same
     * current index.
     */
    public boolean matches(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof Playlist))
            return false;
        Playlist playlist = (Playlist) other;
        // A list with the same id and tracks but a different current index does not match.
        return isSamePlaylist(playlist) && hasSameTracks(playlist) && currentIndex == playlist.currentIndex;
    }

    /**
     * Marks the start of a merge of a new list into the player's; the lists are swapped on the
     * main thread, so there is nothing to lock.
     */
    public static void beginMerge() {
    }

    /**
     * True when one of the track types is a podcast feed, which the playlist manager must expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks only as far as the shorter array, so a type with no matching file entry is never
        // checked: three types and two files look at the first two types only.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Kind.fromType(types[i]) == AudioItem.Kind.PODCAST)
                return true;
        }
        return false;
    }

    /**
     * Builds a list: from a Context for the screens (withResources reads the four track arrays as
     * they are), or from an id and name for the playlist managers, whose addTracks expands each
     * podcast feed into its episodes.
     */
    public static class Builder {
        /**
         * PENDING until addTracks first runs, RUNNING while it works, then DONE, FAILED or
         * CANCELLED once it stops.
         */
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel from another thread is seen by the fetch loops, which check it
         * on every track and every parser event.
         */
        private volatile State state = State.PENDING;
        public String folder;
        public String className;
        public String description;
        public String category;
        public String author;
        public String language;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        public Builder(Context context) {
            // The id is null here, so build takes the id from folder, which the caller sets before
            // building.
            this(null, context.getString(R.string.app_name));
        }

        /**
         * The id of a screen's list is its folder, so an expanded list keeps the folder.
         */
        public Builder(String id, String name) {
            this.id = id;
            this.name = name;
            this.folder = id;
        }

        public Builder withResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // All four arrays must be at least as long as files, or indexing throws; this path
            // never fetches feeds and leaves state PENDING.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Kind.fromType(types[i])));
            return this;
        }

        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only a fresh builder starts; after DONE, FAILED or CANCELLED the loop below adds
            // nothing, so a second call is a no-op.
            if (state == State.PENDING)
                state = State.RUNNING;
            for (int i = 0; i < files.length && state == State.RUNNING; i++) {
                AudioItem.Kind kind = AudioItem.Kind.fromType(types[i]);
                // A feed entry is replaced by its episodes, and its own title and description are
                // dropped.
                if (kind == AudioItem.Kind.PODCAST) {
                    try {
                        items.addAll(readFeed(files[i]));
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        // A read error during a cancel keeps CANCELLED, so build still gives the
                        // tracks gathered so far instead of null.
                        if (state != State.CANCELLED)
                            state = State.FAILED;
                        // Stops at the first failed feed, and later entries are not added.
                        return this;
                    }
                }
                else
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
            }
            // A cancel during the loop leaves CANCELLED in place rather than DONE.
            if (state == State.RUNNING)
                state = State.DONE;
            return this;
        }

        /**
         * Fetches a podcast feed and turns each RSS item with an audio enclosure into a track.
         */
        private List<AudioItem> readFeed(String address) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // An HTTP error status makes getInputStream throw, which addTracks turns into FAILED.
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                // tag is the name of the element whose text is being read; it is cleared on every
                // end tag, so text after a nested element closes is not taken as a title or
                // description.
                String title = null, description = null, enclosure = null, tag = null;
                boolean inItem = false;
                // Ends early, keeping the episodes found so far, once state leaves RUNNING.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && state == State.RUNNING; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                        if ("item".equals(tag)) {
                            inItem = true;
                            // Each item starts with empty fields so nothing carries over from the
                            // previous episode.
                            title = description = enclosure = null;
                        }
                        else if (inItem && "enclosure".equals(tag)) {
                            String type = parser.getAttributeValue(null, "type");
                            // An enclosure without a type is taken; one with a non-audio type,
                            // such as video/mp4, is skipped.
                            if (type == null || type.startsWith("audio/"))
                                enclosure = parser.getAttributeValue(null, "url");
                        }
                    }
                    else if (event == XmlPullParser.TEXT && inItem && tag != null) {
                        // Title and description text is only read inside an item, so the channel's
                        // own title is ignored.
                        if ("title".equals(tag))
                            title = parser.getText().trim();
                        else if ("description".equals(tag))
                            description = parser.getText().trim();
                    }
                    else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                        if ("item".equals(parser.getName())) {
                            inItem = false;
                            // Items with no audio enclosure are dropped, and a missing title or
                            // description becomes an empty string.
                            if (enclosure != null)
                                episodes.add(new AudioItem(enclosure, title != null ? title : "", description != null ? description : "", AudioItem.Kind.ONLINE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            return episodes;
        }

        /**
         * Gives null when a feed could not be read.
         */
        public Playlist build() {
            // Only FAILED gives null; a cancelled or never-run builder still builds from the
            // tracks it has.
            if (state == State.FAILED)
                return null;
            // Copies the items so the built list and any later builder calls do not share one
            // list.
            Playlist playlist = new Playlist(id != null ? id : folder, name, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.className = className;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON in one of the app's files. readHeader reads the file and its
     * timestamp, readPlaylist then gives the list; write saves a list with the current time.
     */
    public static class PlaylistCache {
        public enum CacheState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so another thread can set CANCELLED to stop a read between chunks.
         */
        public volatile CacheState state = CacheState.PENDING;
        /**
         * Milliseconds since the epoch at which the file was written, filled in by readHeader.
         */
        public long timestamp;
        private final Playlist playlist;
        /**
         * The parsed file, set by readHeader and used by readPlaylist, so readHeader must succeed
         * first.
         */
        private JSONObject json;

        public PlaylistCache() {
            this(null);
        }

        public PlaylistCache(Playlist playlist) {
            this.playlist = playlist;
        }

        public void readHeader(Context context, String filename) throws IOException {
            state = CacheState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The read stops between 8 KB chunks if another thread moves state away from
                // RUNNING.
                for (int n; (n = in.read(buffer)) > 0 && state == CacheState.RUNNING; )
                    bytes.write(buffer, 0, n);
            }
            // A stopped read returns without parsing, leaving json as it was and state as the
            // other thread set it.
            if (state != CacheState.RUNNING)
                return;
            try {
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A file without a timestamp is refused as not a playlist.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // uri and kind are required, and kind must be the name of an AudioItem.Kind
                    // constant, or valueOf throws IllegalArgumentException, which is caught below.
                    // Missing text fields come back as empty strings.
                    AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"), track.optString("description"), AudioItem.Kind.valueOf(track.getString("kind")));
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.year = track.optString("year");
                    items.add(item);
                }
                // write leaves null fields out, since JSONObject.put with a null value removes the
                // key, so optString with a null fallback brings them back as null.
                Playlist result = new Playlist(json.getString("id"), json.optString("name", null), items);
                result.folder = json.optString("folder", null);
                result.description = json.optString("description", null);
                result.category = json.optString("category", null);
                result.author = json.optString("author", null);
                result.language = json.optString("language", null);
                // An index outside the loaded tracks is ignored, leaving 0, or -1 for an empty
                // list.
                result.setCurrentIndex(json.optInt("currentIndex", 0));
                // Repeat and shuffle modes are not stored, so a loaded list has OFF and
                // SEQUENTIAL.
                result.source = PlaylistSource.FILE;
                state = CacheState.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                state = CacheState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String filename) throws IOException {
            // Needs a cache built with a playlist, because the no-argument constructor leaves
            // nothing to write.
            state = CacheState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The write time becomes the timestamp that readHeader reports.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("author", playlist.author);
                out.put("language", playlist.language);
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("kind", item.kind.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (FileOutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    file.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = CacheState.DONE;
            } catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isPending() {
            return state == CacheState.PENDING;
        }

        public boolean isRunning() {
            return state == CacheState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        public boolean isFailed() {
            return state == CacheState.FAILED;
        }
    }
}

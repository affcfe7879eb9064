/*
 * Holds one CacheItem per track uri in insertion order and implements CacheStore over it. Every
 * setter creates the entry on first use, while getters answer unknown uris with defaults (NONE, an
 * empty path, CacheItem.empty()) without adding them. Only status changes are reported, to an
 * optional listener. toJson() and fromJson() give the same shape for the saved file and, as a
 * single string, for the Parcel, so a map passes through both unchanged.
 */
package com.ixnerio.ellamai;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: a map from track uri to its entry. It travels in intents as a
 * Parcelable and is saved to a file as JSON.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps entries in the order their uris were first set, which is the order
     * toJson() walks them.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    private final String directory;
    private CacheListener listener;

    public AudioCacheMap() {
        // The default directory sits under external storage; a map loaded from JSON keeps the
        // directory it was saved with instead.
        this(new File(Environment.getExternalStorageDirectory(), "Android/data/com.ixnerio.ellamai/cache/audio").getPath());
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    /**
     * Creates and stores a blank entry for an unseen uri, so every setter adds the uri to the map;
     * the getters call hasItem() first to avoid this.
     */
    private CacheItem itemFor(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public String getCacheDirectory() {
        return directory;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        itemFor(uri).state = status;
        // Only status changes reach the listener; progress, path and downloaded-flag updates are
        // silent, so setProgressStatus() notifies only after the progress is already stored.
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public void setFilePath(String uri, String path) {
        itemFor(uri).filePath = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        itemFor(uri).downloaded = downloaded;
    }

    /**
     * A file in the cache directory named after the uri's hash and its last path segment, e.g.
     * "1a2b3c4d-track.mp3" for ".../track.mp3".
     */
    @Override
    public String createFilePath(String uri) {
        // Everything after the last slash is kept, with any character other than letters, digits,
        // dot, underscore and hyphen replaced by '_', e.g. "my song.mp3" becomes "my_song.mp3";
        // the hex hash prefix keeps uris with the same last segment apart unless their hashes
        // collide.
        String segment = uri.substring(uri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(directory, Integer.toHexString(uri.hashCode()) + "-" + segment).getPath();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return hasItem(uri) && items.get(uri).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return hasItem(uri) ? items.get(uri).state : CacheItem.CacheState.NONE;
    }

    @Override
    public String getFilePath(String uri) {
        return hasItem(uri) ? items.get(uri).filePath : "";
    }

    @Override
    public String getFileName(String uri) {
        return new File(getFilePath(uri)).getName();
    }

    @Override
    public CacheItem getItem(String uri) {
        return hasItem(uri) ? items.get(uri) : CacheItem.empty();
    }

    JSONObject toJson() throws JSONException {
        JSONObject entries = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry stores its state by enum name, which fromJson() reads back with
            // valueOf(); renaming a CacheState constant therefore stops older saved files from
            // loading.
            entries.put(entry.getKey(), new JSONObject().put("filePath", item.filePath)
                    .put("downloaded", item.downloaded).put("progress", item.progress).put("state", item.state.name()));
        }
        return new JSONObject().put("directory", directory).put("items", entries);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // Any missing key throws JSONException, so a file without "directory" or "items" loads as
        // nothing rather than as a partial map.
        AudioCacheMap map = new AudioCacheMap(json.getString("directory"));
        JSONObject entries = json.getJSONObject("items");
        for (Iterator<String> uris = entries.keys(); uris.hasNext(); ) {
            String uri = uris.next();
            JSONObject entry = entries.getJSONObject(uri);
            CacheItem item = map.itemFor(uri);
            item.filePath = entry.getString("filePath");
            item.downloaded = entry.getBoolean("downloaded");
            item.progress = entry.getInt("progress");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // The whole map is parcelled as one JSON string, so createFromParcel() must read back
            // exactly one string.
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}

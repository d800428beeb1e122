package com.ixtato.harmonizeunonov;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries, keyed by track URL. Each entry's file is in the cache folder, and
 * the map owns it: an entry given a new file has its old one deleted.
 */
public class AudioCacheMap {

    /** Told of a file the map deleted itself. */
    public interface MapListener {
        void onDeleted(String from, String to, boolean success);
    }

    /** A shared map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public volatile MapListener mapListener;
    public volatile ArtLoader.StatusListener statusListener;
    /**
     * Insertion order is kept, so entries are visited in the order they were first added.
     */
    private final Map<String, CacheItem> entries = new LinkedHashMap<>();

    public AudioCacheMap(MapListener mapListener) {
        this.mapListener = mapListener;
    }

    /** The cache folder: the app's folder on external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixtato.harmonizeunonov/files/AudioCache").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /** Whether the track has an entry with a file name. */
    public synchronized boolean hasEntry(String key) {
        CacheItem item = entries.get(key);
        // Unlike contains, this is false for an entry whose file name is empty.
        return item != null && item.fileName.length() > 0;
    }

    public synchronized CacheItem get(String key) {
        CacheItem item = entries.get(key);
        // Never returns null. For an unknown key it returns CacheItem.empty(), which is not stored
        // in the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return get(key).state;
    }

    /** The full path of a track's file, or of a file name in the cache folder. */
    public synchronized String getPath(String keyOrName) {
        CacheItem item = entries.get(keyOrName);
        // A key with no entry is treated as a file name. An empty or null name gives "".
        String name = item != null ? item.fileName : keyOrName;
        return (name == null || name.length() == 0) ? "" : new File(getDirectory(), name).getAbsolutePath();
    }

    /** A file name for the track that no file in the cache folder has yet. */
    public String newPath(String url) {
        // For example, ".../a b.mp3" gives "a_b.mp3", then "a_b-1.mp3" or "a_b-2.mp3" if those
        // exist. A URL ending in '/' gives "track". Only files on disk are checked, not names
        // already given to other entries.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "track";
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; new File(getDirectory(), name).exists(); i++) {
            name = base + "-" + i + ext;
        }
        return name;
    }

    /** Gives the track its file name; a file it had before under another name is deleted. */
    public void putPath(String key, String fileName) {
        String old;
        synchronized (this) {
            CacheItem item = entry(key);
            // The old path is read before fileName is overwritten. Passing the same name yields
            // "", so the current file is not deleted.
            old = item.fileName.equals(fileName) ? "" : getPath(key);
            item.fileName = fileName;
        }
        // The file is deleted and the listener is called outside the lock, so other threads are
        // not held up by the file I/O or the listener.
        File oldFile = new File(old);
        if (old.length() > 0 && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            // The volatile field is read once, so a concurrent change cannot leave the listener
            // null between the check and the call.
            MapListener listener = mapListener;
            if (listener != null) {
                listener.onDeleted(key, old, deleted);
            }
        }
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            changed = item.state != state;
            item.state = state;
        }
        ArtLoader.StatusListener listener = statusListener;
        // The listener is told only when the state actually changed.
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setPresent(String key, boolean present) {
        entry(key).hasFile = present;
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setPosition(String key, int position) {
        entry(key).position = position;
    }

    /** Adds the other map's entries for tracks this one does not have, or has without a file. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        // Copies under the other map's lock, then merges under this one's. The two locks are never
        // held together, so two maps merging into each other cannot deadlock. Merged CacheItem
        // objects are shared by both maps afterwards.
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.entries);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                CacheItem mine = entries.get(e.getKey());
                if (mine == null || (!mine.hasFile && e.getValue().hasFile)) {
                    entries.put(e.getKey(), e.getValue());
                }
            }
        }
    }

    private CacheItem entry(String key) {
        // EMPTY hands out a throwaway item, so setters called on it never add entries.
        if (this == EMPTY) {
            return new CacheItem();
        }
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    /**
     * Each entry becomes, for example, "url":
     * {"state":"...","hasFile":true,"fileName":"a.mp3","progress":50,"position":0}.
     */
    synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> e : entries.entrySet()) {
            CacheItem item = e.getValue();
            json.put(e.getKey(), new JSONObject().put("state", item.state.name()).put("hasFile", item.hasFile)
                    .put("fileName", item.fileName).put("progress", item.progress).put("position", item.position));
        }
        return json.toString();
    }

    /**
     * Every field is required; a missing field throws JSONException.
     */
    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject o = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            item.state = CacheItem.CacheState.valueOf(o.getString("state"));
            item.hasFile = o.getBoolean("hasFile");
            item.fileName = o.getString("fileName");
            item.progress = o.getInt("progress");
            item.position = o.getInt("position");
        }
        return map;
    }
}

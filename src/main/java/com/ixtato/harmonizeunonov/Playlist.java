/*
 * Holds a playlist's tracks and metadata, and maps between track indices and play positions. The
 * order list is a permutation of indices that is consulted only in SHUFFLE mode, while SEQUENTIAL
 * mode uses the index itself as the position. next and previous move currentIndex through those
 * positions under the repeat mode. PlaylistExpander builds a Playlist from resource arrays,
 * turning podcast RSS feeds into episode tracks, and PlaylistLoader saves it to a JSON file and
 * restores it with its order and current track. Both helpers keep a volatile PlaylistStoreMode so
 * another thread can cancel them midway.
 */
package com.ixtato.harmonizeunonov;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current track, a play order (shuffled or not) and a repeat
 * mode. Its id names the list: a list loaded again from its file or expanded anew is the same
 * list.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Why the list moves on: the user asked, or the current track came to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public enum PlaylistType { AUTOMATIC }

    /**
     * isSameList compares only this field; a null id never matches any list, not even itself.
     */
    public String id;
    public String name;
    /** The assets folder that the list's asset tracks are in; "" for the top. */
    public String folder = "";
    public String description = "";
    public String author = "";
    public String category = "";
    public String tags = "";
    public String artwork = "";
    public PlaylistType type = PlaylistType.AUTOMATIC;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither this nor type is saved by PlaylistLoader, so a loaded list starts as AUTOMATIC and
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Guarded by the instance lock: every accessor is synchronized, and PlaylistLoader.save holds
     * the same lock while it copies the list.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Item indices in shuffled play order. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    /**
     * Taken by a thread that reads a list another thread built (a manager's worker), so that the
     * reader sees the list whole.
     */
    static synchronized void sync() {
    }

    /** Whether a playlist's track arrays hold a podcast feed, which only an expansion can list. */
    static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST && files[i].startsWith("http")) {
                return true;
            }
        }
        return false;
    }

    public synchronized int size() {
        return items.size();
    }

    public synchronized AudioItem get(int index) {
        // Out-of-range indices, -1 included, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized String uriAt(int index) {
        AudioItem item = get(index);
        return item != null ? item.uri : null;
    }

    public synchronized boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public synchronized boolean isCurrentIndex(int index) {
        // -1 is excluded so that, with no current track, no row counts as current.
        return index != -1 && index == currentIndex;
    }

    public synchronized AudioItem getCurrent() {
        return get(currentIndex);
    }

    public synchronized int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public synchronized int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match; a later track with the same URI is never found.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isSameList(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The same list with the same tracks. */
    public synchronized boolean isEqualTo(Playlist other) {
        // List.equals compares the tracks in order, element by element, through AudioItem.equals.
        return other == this || (isSameList(other) && items.equals(other.items));
    }

    public synchronized boolean hasSameOrder(Playlist other) {
        return other != null && order.equals(other.order);
    }

    /** A new random play order that starts with the current track. */
    public synchronized void shuffle() {
        Collections.shuffle(order, new Random());
        if (currentIndex != -1) {
            // Integer.valueOf makes remove act on the value, not the position: order [2,0,1] with
            // current 1 becomes [1,2,0].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track of the play order. A track that ended is played again with repeat
     * ONE_TRACK; past the last track the list starts over only with repeat ALL_TRACKS. Returns
     * whether there is a track to play.
     */
    public synchronized boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, the first play position is chosen whatever the reason or repeat
        // mode.
        if (currentIndex == -1) {
            currentIndex = playOrder(0);
            return true;
        }
        // The index stays the same, so the caller plays the same track again.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // In SHUFFLE mode with order [2,0,1], current index 0 sits at position 1, so the next
        // position is 2, which is index 1. From index 1 the position would be 3, which is past the
        // end.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left unchanged when the end is reached without a wrap.
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return true;
    }

    /** Moves to the track before the current one; before the first only with repeat ALL_TRACKS. */
    public synchronized boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, previous also starts at position 0, the first track of the play
        // order.
        int position = currentIndex == -1 ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // Wraps to the last play position, which in SHUFFLE mode is the last element of order.
            position = items.size() - 1;
        }
        currentIndex = playOrder(position);
        return true;
    }

    private int playOrder(int position) {
        // Converts a position to a track index; the position must lie in 0..size-1.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    private int positionOf(int index) {
        // Converts a track index to its position, by a linear search of order in SHUFFLE mode.
        return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
    }

    synchronized void add(AudioItem item) {
        // The new index equals the old size, so order grows as 0,1,2,... and stays a permutation
        // of all indices; in a shuffled list the new track plays last.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Reads and writes a playlist as a JSON file in the app's files folder; its header holds the
     * time it was written. A cancel from another thread (storeMode CANCELLED) stops a load.
     */
    public static class PlaylistLoader {

        public enum PlaylistStoreMode { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * The isX methods read this without a lock, and other threads set it to CANCELLED from
         * outside. begin and finish never overwrite CANCELLED, so a cancel stays in force.
         */
        public volatile PlaylistStoreMode storeMode = PlaylistStoreMode.PENDING;
        /** When the file read by readHeader was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return storeMode == PlaylistStoreMode.PENDING;
        }

        public boolean isRunning() {
            return storeMode == PlaylistStoreMode.LOADING || storeMode == PlaylistStoreMode.SAVING;
        }

        public boolean isCancelled() {
            return storeMode == PlaylistStoreMode.CANCELLED;
        }

        public boolean hasFailed() {
            return storeMode == PlaylistStoreMode.FAILED;
        }

        /** Reads the file and its header; a file that is no playlist leaves the loader failed. */
        public void readHeader(Context context, String filename) throws IOException {
            // A cancelled loader reads nothing and json stays null, so load then returns null.
            if (!begin(PlaylistStoreMode.LOADING)) {
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read midway; the partial text then fails to parse, and finish
                // keeps CANCELLED rather than FAILED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getJSONObject("header").getLong("timestamp");
            } catch (JSONException e) {
                finish(PlaylistStoreMode.FAILED);
            }
        }

        /** The playlist of the file whose header was read, or null when cancelled. */
        public Playlist load(Context context) throws IOException {
            // readHeader must run first; until it has parsed a file, json is null and the result
            // is null.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONObject list = json.getJSONObject("playlist");
                Playlist p = new Playlist();
                p.id = list.getString("id");
                p.name = list.getString("name");
                // optString gives "" for a missing key, so files without these fields load with
                // empty strings.
                p.folder = list.optString("folder");
                p.description = list.optString("description");
                p.author = list.optString("author");
                p.category = list.optString("category");
                p.tags = list.optString("tags");
                p.artwork = list.optString("artwork");
                // The explicit null default keeps a missing class name null. save writes no key
                // for a null name, because org.json's put removes the mapping for a null value, so
                // the null survives a save and a load.
                p.activityClassName = list.optString("activityClassName", null);
                // valueOf throws IllegalArgumentException on an unknown name, which is caught
                // below as not a playlist.
                p.shuffleMode = ShuffleMode.valueOf(list.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(list.getString("repeatMode"));
                JSONArray tracks = list.getJSONArray("items");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.getString("title"),
                            t.getString("description"), AudioItem.Type.valueOf(t.getString("type")));
                    item.album = t.optString("album");
                    item.artist = t.optString("artist");
                    item.year = t.optString("year");
                    p.add(item);
                }
                JSONArray order = list.getJSONArray("order");
                // The saved permutation replaces the 0..n-1 order built by add only when its
                // length equals the track count; a mismatch keeps the sequential order.
                if (order.length() == p.size()) {
                    p.order.clear();
                    for (int i = 0; i < order.length(); i++) {
                        p.order.add(order.getInt(i));
                    }
                }
                // An index out of range for the loaded tracks leaves the list with no current
                // track (-1).
                p.setCurrentIndex(list.getInt("current"));
                // Checked again because a cancel during the track loop leaves a partial list,
                // which must not be returned.
                if (isCancelled()) {
                    return null;
                }
                finish(PlaylistStoreMode.DONE);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                finish(PlaylistStoreMode.FAILED);
                throw new IOException("Not a playlist: " + e.getMessage(), e);
            }
        }

        /** Writes the loader's playlist, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            begin(PlaylistStoreMode.SAVING);
            try {
                JSONObject list = new JSONObject();
                // Holds the playlist's own lock, the one its synchronized methods use, so the
                // fields, items and order are copied as one state. The file is written only after
                // the lock is released.
                synchronized (playlist) {
                    list.put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("tags", playlist.tags)
                        .put("artwork", playlist.artwork).put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("current", playlist.currentIndex).put("order", new JSONArray(playlist.order));
                    JSONArray tracks = new JSONArray();
                    for (AudioItem item : playlist.items) {
                        tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                .put("description", item.description).put("type", item.type.name())
                                .put("album", item.album).put("artist", item.artist).put("year", item.year));
                    }
                    list.put("items", tracks);
                }
                // The stamp is the time of writing, and it also stays in the timestamp field.
                timestamp = System.currentTimeMillis();
                JSONObject file = new JSONObject().put("header", new JSONObject().put("timestamp", timestamp)).put("playlist", list);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(file.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(PlaylistStoreMode.DONE);
            } catch (JSONException e) {
                finish(PlaylistStoreMode.FAILED);
                throw new IOException(e.getMessage(), e);
            }
        }

        /**
         * begin and finish share the loader's lock, so neither can run between the other's check
         * and its write.
         */
        private synchronized boolean begin(PlaylistStoreMode mode) {
            if (isCancelled()) {
                return false;
            }
            storeMode = mode;
            return true;
        }

        private synchronized void finish(PlaylistStoreMode mode) {
            if (!isCancelled()) {
                storeMode = mode;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, types).
     * Expanding also lists a podcast feed: its RSS is fetched and each enclosure becomes a track.
     * A cancel from another thread stops an expansion between tracks.
     */
    public static class PlaylistExpander {

        public String namePrefix;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String description = "";
        public String author = "";
        public String category = "";
        public String tags = "";
        public String artwork = "";

        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel, called from another thread, is seen by the loops in expand and
         * readFeed.
         */
        private volatile PlaylistLoader.PlaylistStoreMode mode = PlaylistLoader.PlaylistStoreMode.PENDING;

        public PlaylistExpander(Context context) {
            // The context is not used; with a null id and name, build falls back to namePrefix.
            this(null, null);
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public boolean isPending() {
            return mode == PlaylistLoader.PlaylistStoreMode.PENDING;
        }

        public boolean isRunning() {
            return mode == PlaylistLoader.PlaylistStoreMode.LOADING;
        }

        public boolean isCancelled() {
            return mode == PlaylistLoader.PlaylistStoreMode.CANCELLED;
        }

        public void cancel() {
            mode = PlaylistLoader.PlaylistStoreMode.CANCELLED;
        }

        /** Takes the tracks from the resource arrays as they are, feeds unexpanded. */
        public PlaylistExpander load(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            // Leaves mode untouched. The titles, descriptions and types arrays must be at least as
            // long as files, as each is read at every file index.
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
            }
            return this;
        }

        /** Takes the tracks, each podcast feed replaced by its episodes; a feed that fails fails it. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Runs only once: any later call, or a call after cancel, returns without change.
            if (mode != PlaylistLoader.PlaylistStoreMode.PENDING) {
                return this;
            }
            mode = PlaylistLoader.PlaylistStoreMode.LOADING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Type trackType = AudioItem.Type.fromName(types[i]);
                    if (trackType == AudioItem.Type.PODCAST) {
                        // The feed entry's own title and description are dropped in favour of the
                        // episodes'. Unlike isExpandable, this fetches any PODCAST file, not only
                        // those starting with "http".
                        readFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                if (!isCancelled()) {
                    mode = PlaylistLoader.PlaylistStoreMode.DONE;
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                if (!isCancelled()) {
                    mode = PlaylistLoader.PlaylistStoreMode.FAILED;
                }
            }
            return this;
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect it from the document.
                parser.setInput(in, null);
                String title = "";
                String summary = "";
                String enclosure = null;
                boolean inItem = false;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName is null for text events, so only tag events can match the tests
                    // below.
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        // Each item start clears the fields, so no value carries over from the
                        // previous episode. Tags outside an item, such as the channel's title, are
                        // ignored.
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = "";
                            summary = "";
                            enclosure = null;
                        } else if (inItem && "title".equals(tag)) {
                            // nextText moves the parser to the closing tag, and throws
                            // XmlPullParserException if the element holds child tags, which fails
                            // the whole expansion.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(tag)) {
                            summary = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(tag)) {
                            enclosure = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item without an enclosure URL is skipped: <item><title> Ep 1
                        // </title><enclosure url="u"/></item> gives track u titled "Ep 1" with an
                        // empty description.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, summary, AudioItem.Type.REMOTE));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** The playlist built so far, or null when an expansion failed. */
        public Playlist build() {
            if (mode == PlaylistLoader.PlaylistStoreMode.FAILED) {
                return null;
            }
            Playlist p = new Playlist();
            p.id = id != null ? id : namePrefix;
            p.name = name != null ? name : namePrefix;
            // The folder is everything before the last slash: "music/rock/list" gives
            // "music/rock"; no slash, or one only at position 0, gives "".
            int slash = p.id != null ? p.id.lastIndexOf('/') : -1;
            p.folder = slash > 0 ? p.id.substring(0, slash) : "";
            p.type = type;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            p.description = description;
            p.author = author;
            p.category = category;
            p.tags = tags;
            p.artwork = artwork;
            for (AudioItem item : items) {
                p.add(item);
            }
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // currentIndex is still -1 here, so shuffle pins no track first and the whole
                // order is random.
                p.shuffle();
            }
            return p;
        }
    }
}

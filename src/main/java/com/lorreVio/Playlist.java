/*
 * Holds the tracks of one screen and steps through them. The constructor copies the list and sets
 * a play order in list order. shuffle() rewrites that order so it begins at the current track, and
 * next() and previous() walk either the list itself or the order, depending on shuffleMode.
 * PlaylistExpander builds a playlist from resource arrays, and its subclass Expander replaces each
 * PLAYLIST entry with the tracks of a fetched M3U or PLS file. Loader saves a playlist as JSON in
 * app-private storage and rebuilds one from it. The order and current index are guarded by the
 * Playlist's own monitor, which Loader.write also takes while copying them.
 */
package com.lorreVio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of one screen, with the play order, the current track, the repeat and shuffle modes
 * and the player state. A screen, its playlist manager and the audio service may share one
 * instance, so the index and order methods are synchronized.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** Why the playlist moves on: the user asked for it, or the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum ExpansionMode { AUTOMATIC, MANUAL }

    public String id;
    public String path;
    public String assetFolder;
    public String title;
    public String description;
    public String extra;
    public String[] trackTypes;
    public String activityClassName;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    /**
     * Volatile so that a mode or state set on one thread without the lock is seen by next(),
     * previous() and Loader.write on another.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public volatile AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Copied in the constructor, so later changes to the caller's list do not reach it; nothing in
     * this class adds or removes items afterwards, and getItem and size read it without taking the
     * lock.
     */
    private final List<AudioItem> items;
    // Play order: order[k] is the position of the k-th track to play.
    private int[] order;
    /**
     * -1 means there is no current track. setCurrentIndex stores any value unchecked, so readers
     * go through isValidIndex, and getCurrentItem gives null for an out-of-range index.
     */
    private int currentIndex = -1;

    /**
     * Starts in list order: for three tracks order is {0, 1, 2}, so shuffled and sequential
     * stepping agree until shuffle() runs.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<AudioItem>(items);
        order = new int[this.items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    public synchronized void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Matches by AudioItem.equals through List.indexOf; -1 when absent.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first position whose uri equals the given one; tracks with a null uri are
     * skipped, and a null argument matches nothing, giving -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        }
        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Identity rests on id alone; when this id is null the answer is false, even for the same
        // object.
        return other != null && id != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean sameAs(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other))
            return false;
        Playlist p = (Playlist) other;
        // Same id, same length, and isSameTrack for each pair of tracks at equal positions; play
        // order and current index are not compared.
        if (p.size() != size())
            return false;
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(p.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same playlist, already in the same play order. */
    public synchronized boolean isIdentical(Playlist other) {
        // Holds this playlist's lock while playOrder takes the other's, and compares the two order
        // arrays element by element; the tracks themselves are not compared.
        return isSamePlaylist(other) && Arrays.equals(order, other.playOrder());
    }

    private synchronized int[] playOrder() {
        // A copy, so isIdentical compares a snapshot taken under the other playlist's lock.
        return order.clone();
    }

    /** A new random play order that starts with the current track. */
    public synchronized void shuffle() {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++)
            positions.add(i);
        // Collections.shuffle uses its default random source, so each call gives a new order.
        Collections.shuffle(positions);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove(Object), which removes the value rather than the
            // element at that position. Example with four tracks and current 2: shuffled [3, 2, 0,
            // 1] becomes [3, 0, 1], then [2, 3, 0, 1].
            positions.remove(Integer.valueOf(currentIndex));
            positions.add(0, currentIndex);
        }
        // positions and order both have items.size() entries, so every slot is rewritten.
        for (int k = 0; k < order.length; k++)
            order[k] = positions.get(k);
    }

    private int orderPosition(int index) {
        // Linear search for the play-order slot that holds a track position; -1 when not found,
        // which next() turns into slot 0 and previous() into the last slot.
        for (int k = 0; k < order.length; k++) {
            if (order[k] == index)
                return k;
        }
        return -1;
    }

    private boolean shuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE;
    }

    /**
     * Moves to the track that follows the current one and returns its index. When a track ends on
     * its own, ONE_TRACK keeps it, and at the end of the list ALL_TRACKS starts over while OFF
     * stops (-1, the index stays). A manual move always goes on, round the list.
     */
    public synchronized int next(AdvanceType advanceType) {
        if (items.isEmpty())
            return -1;
        // A repeated track stays current only when it ended on its own; a manual next still moves
        // on.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // k is the slot after the current track: its list position in sequential mode, its place
        // in order when shuffled, and 0 when there is no valid current track. Example with order
        // [2, 3, 0, 1] and current 3: slot 1, so k is 2 and the next track is order[2] = 0.
        int k = isValidIndex(currentIndex) ? (shuffled() ? orderPosition(currentIndex) : currentIndex) + 1 : 0;
        // Past the last slot, an automatic advance with repeat OFF returns -1 and leaves
        // currentIndex as it was; ALL_TRACKS and every manual move wrap to slot 0. Example with
        // three tracks in sequence and current 2: k is 3, so it wraps to track 0.
        if (k >= items.size()) {
            if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF)
                return -1;
            k = 0;
        }
        // The slot is turned back into a list position; in sequential mode slot and position are
        // the same.
        currentIndex = shuffled() ? order[k] : k;
        return currentIndex;
    }

    public synchronized int previous() {
        if (items.isEmpty())
            return -1;
        // Mirrors next() without any repeat rule: from the first slot it wraps to the last, so
        // with three tracks and current 0 the result is 2. With no valid current track it starts
        // at slot 0.
        int k = isValidIndex(currentIndex) ? (shuffled() ? orderPosition(currentIndex) : currentIndex) - 1 : 0;
        if (k < 0)
            k = items.size() - 1;
        currentIndex = shuffled() ? order[k] : k;
        return currentIndex;
    }

    /** True when a track types array names an entry that the playlist manager must fetch. */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(trackFilesResId);
        // Only entries present in both arrays are checked; the files array is read just for its
        // length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST)
                return true;
        }
        return false;
    }

    /** Called before a screen compares its playlist with the service's; nothing to settle. */
    public static void prepare() {
    }

    /**
     * Builds a playlist from a screen's four track arrays, or a shell with no tracks that carries
     * the identity, the modes and the owner for the playlist manager.
     */
    public static class PlaylistExpander {
        /**
         * Every playlist from build() gets this asset folder.
         */
        static final String ASSET_FOLDER = "audio";

        public String id;
        public String path;
        public String title;
        public String description;
        public String extra;
        public String[] trackTypes;
        public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        /**
         * Filled by add and by Expander.expand; successive calls append to it.
         */
        final List<AudioItem> items = new ArrayList<AudioItem>();
        // Set when an entry could not be expanded; build() then gives no playlist.
        volatile boolean failed;

        /**
         * The context is not used; id and path stay null until assigned, and build() then leaves
         * both null.
         */
        public PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources res = context.getResources();
            String[] types = res.getStringArray(typesResId);
            // Only the latest call's types are kept, while its tracks are appended to those
            // already added.
            trackTypes = types;
            add(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), types);
            return this;
        }

        void add(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The files array sets the count; a title, description or type missing at that
            // position is passed as null.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], AudioItem.Type.parse(at(types, i))));
        }

        static String at(String[] array, int i) {
            // null for a missing array or an index past its end, so the other arrays may be
            // shorter than files.
            return (array != null && i < array.length) ? array[i] : null;
        }

        public Playlist build() {
            if (failed)
                return null;
            // The constructor copies items, so later changes to this builder do not reach the
            // built playlist.
            Playlist p = new Playlist(items);
            // Each identifier falls back to the other: with id null and path "x", both become "x".
            p.id = id != null ? id : path;
            p.path = path != null ? path : p.id;
            p.assetFolder = ASSET_FOLDER;
            p.title = title;
            p.description = description;
            p.extra = extra;
            p.trackTypes = trackTypes;
            p.expansionMode = expansionMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.activityClassName = activityClassName;
            // currentIndex is still -1 here, so the whole order is random and no track is held
            // first.
            if (shuffleMode == ShuffleMode.SHUFFLE)
                p.shuffle();
            return p;
        }
    }

    /**
     * Expands a playlist on the manager's worker thread: each remote playlist entry, M3U or PLS,
     * is fetched and its entries become tracks. It can be cancelled from another thread.
     */
    public static class Expander extends PlaylistExpander {
        /**
         * running while expand is in progress, done once it has returned or thrown, cancelled once
         * cancel() has been called; all three are read from other threads.
         */
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        /**
         * The connection that fetch() has open, or null, so cancel() can disconnect it from
         * another thread.
         */
        private volatile HttpURLConnection connection;

        public Expander(String id, String path) {
            super(id, path);
        }

        public Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // cancelled is checked before each entry, so a cancel stops the loop at the next
                // entry; tracks already added stay.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(at(types, i));
                    // Entries that are not playlists are kept as they are, in their place.
                    if (type != AudioItem.Type.PLAYLIST) {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], type));
                        continue;
                    }
                    try {
                        // A playlist entry is replaced by all of its fetched entries, each a FILE
                        // track with the entry's own title and the outer entry's description.
                        for (String[] entry : parseEntries(files[i], fetch(files[i])))
                            items.add(new AudioItem(entry[1], at(descriptions, i), entry[0], AudioItem.Type.FILE));
                    } catch (IOException e) {
                        // Any IOException, from the fetch or from an unresolvable uri, ends the
                        // expansion and makes build() return null.
                        failed = true;
                        break;
                    }
                }
            } finally {
                // Runs however the loop ends, so running is cleared and done is set even when an
                // exception escapes.
                running = false;
                done = true;
            }
            return this;
        }

        private String fetch(String url) throws IOException {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Published before connecting, so a cancel() during the request can disconnect it.
            connection = c;
            try {
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                // Any status other than 200 fails the whole expansion through the IOException.
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads to the end of the stream; the body is then decoded as UTF-8.
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
                return out.toString("UTF-8");
            } finally {
                c.disconnect();
                // Cleared once the request ends, so a later cancel() does not touch a finished
                // connection.
                connection = null;
            }
        }

        /** The {uri, title} pairs of an M3U or PLS playlist, relative uris resolved against its own. */
        static List<String[]> parseEntries(String playlistUrl, String text) throws IOException {
            List<String[]> entries = new ArrayList<String[]>();
            BufferedReader reader = new BufferedReader(new StringReader(text));
            // A text whose first non-blank characters are [playlist], in any case, is read as PLS;
            // anything else is read as M3U.
            if (text.trim().toLowerCase().startsWith("[playlist]")) {
                // Keyed and sorted by entry number, so entries come out in number order whatever
                // the order of the lines.
                Map<Integer, String[]> byNumber = new TreeMap<Integer, String[]>();
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    int eq = line.indexOf('=');
                    String key = eq > 0 ? line.substring(0, eq).toLowerCase() : "";
                    // Only keys starting with file or title count; others such as length or
                    // numberofentries are skipped.
                    int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
                    if (field < 0)
                        continue;
                    try {
                        // The number follows the four- or five-letter prefix. A key with no number
                        // or with trailing text, such as title, or "file1 " when a space precedes
                        // the equals sign, throws NumberFormatException and the line is skipped. A
                        // repeated key overwrites the earlier value.
                        Integer n = Integer.valueOf(key.substring(field == 0 ? 4 : 5));
                        if (!byNumber.containsKey(n))
                            byNumber.put(n, new String[2]);
                        byNumber.get(n)[field] = line.substring(eq + 1).trim();
                    } catch (NumberFormatException e) {
                        // not an entry line
                    }
                }
                // Numbers with a title but no file are dropped. Example: File2=b.mp3, Title1=One,
                // File1=a.mp3 give [a.mp3, One] then [b.mp3, null], both resolved.
                for (String[] entry : byNumber.values()) {
                    if (entry[0] != null)
                        entries.add(new String[]{resolve(playlistUrl, entry[0]), entry[1]});
                }
            } else {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    // #EXTINF holds the title after its first comma, for the next uri line only;
                    // without a comma the title is null.
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        entries.add(new String[]{resolve(playlistUrl, line), title});
                        // Reset so that a title is not carried onto a later uri.
                        title = null;
                    }
                }
            }
            return entries;
        }

        private static String resolve(String base, String uri) throws IOException {
            return new URL(new URL(base), uri).toString();
        }

        public void cancel() {
            // The flag is set first, so the loop stops even when disconnecting does not interrupt
            // the request; the field is read once into c because fetch() may clear it meanwhile.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // True only before expand has started and while no cancel has come.
            return !running && !done && !cancelled;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back, with the time it was
     * saved. Reading and writing can be cancelled from another thread through cancelMode.
     */
    public static class Loader {
        public enum CancelMode { NONE, CANCEL }

        /**
         * Checked between reads and once before writing.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The save time of the last file read, in milliseconds, as write() stored it.
         */
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean reading;
        private volatile boolean writing;
        /**
         * Set when the JSON could not be parsed or turned into a playlist; an IOException from the
         * file is thrown instead.
         */
        private boolean failed;

        public Loader() {
        }

        /**
         * write() needs this playlist; read() and toPlaylist() use only the JSON.
         */
        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelMode != CancelMode.NONE;
        }

        public boolean isReading() {
            return reading;
        }

        public boolean isWriting() {
            return writing;
        }

        /** The read ended without an error but gave nothing usable. */
        public boolean hasFailed() {
            return failed;
        }

        public void read(Context context, String filename) throws IOException {
            reading = true;
            try {
                // A missing file makes openFileInput throw FileNotFoundException, an IOException,
                // which reaches the caller without setting failed.
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    // Cancellation is checked before each chunk.
                    for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                // A cancelled read leaves json and lastModified as they were and failed false.
                if (isCancelled())
                    return;
                json = new JSONObject(out.toString("UTF-8"));
                // A text that is not JSON, or that lacks a numeric saved field, sets failed and
                // clears json, so toPlaylist then returns null.
                lastModified = json.getLong("saved");
            } catch (JSONException e) {
                json = null;
                failed = true;
            } finally {
                reading = false;
            }
        }

        public Playlist toPlaylist(Context context) {
            if (json == null)
                return null;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                // tracks, each track's type, the four mode and state names, currentIndex and order
                // are required. A missing one throws JSONException, and an unknown enum name makes
                // valueOf throw IllegalArgumentException; either way the result is null and failed
                // is set.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(opt(t, "title"), opt(t, "description"), opt(t, "uri"),
                            AudioItem.Type.valueOf(t.getString("type")));
                    item.artist = opt(t, "artist");
                    item.album = opt(t, "album");
                    item.year = opt(t, "year");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = opt(json, "id");
                p.path = opt(json, "path");
                p.assetFolder = opt(json, "assetFolder");
                p.title = opt(json, "title");
                p.description = opt(json, "description");
                p.extra = opt(json, "extra");
                p.activityClassName = opt(json, "activityClassName");
                p.expansionMode = ExpansionMode.valueOf(json.getString("expansionMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.playerState = AudioService.State.valueOf(json.getString("playerState"));
                // Stored as read, without checking it against the track count.
                p.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("order");
                // The saved order is used only when its length matches the track count; otherwise
                // the constructor's list order stays.
                if (order.length() == items.size()) {
                    for (int k = 0; k < order.length(); k++)
                        p.order[k] = order.getInt(k);
                }
                // trackTypes is optional and absent when the saved playlist had none.
                JSONArray types = json.optJSONArray("trackTypes");
                if (types != null) {
                    p.trackTypes = new String[types.length()];
                    for (int i = 0; i < types.length(); i++)
                        p.trackTypes[i] = types.getString(i);
                }
                return p;
            } catch (JSONException e) {
                failed = true;
                return null;
            } catch (IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        private static String opt(JSONObject o, String key) {
            // isNull is true both for a missing key and for JSON null, so both give a Java null
            // rather than a string.
            return o.isNull(key) ? null : o.optString(key, null);
        }

        public void write(Context context, String filename) throws IOException {
            writing = true;
            try {
                JSONObject o = new JSONObject();
                JSONArray tracks = new JSONArray();
                // Tracks, order and currentIndex are copied under the playlist's lock, the one
                // that next(), previous() and shuffle() hold, so the saved order and index belong
                // together.
                synchronized (playlist) {
                    for (AudioItem item : playlist.items) {
                        // A null field is not stored, because org.json removes a key that is put
                        // with a null value; opt() in toPlaylist reads it back as null.
                        tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                                .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                                .put("album", item.album).put("year", item.year));
                    }
                    JSONArray order = new JSONArray();
                    for (int k : playlist.order)
                        order.put(k);
                    o.put("order", order).put("currentIndex", playlist.currentIndex);
                }
                if (playlist.trackTypes != null)
                    o.put("trackTypes", new JSONArray(Arrays.asList(playlist.trackTypes)));
                // saved is the time of writing in milliseconds; read() puts it into lastModified.
                o.put("saved", System.currentTimeMillis()).put("id", playlist.id).put("path", playlist.path)
                        .put("assetFolder", playlist.assetFolder).put("title", playlist.title)
                        .put("description", playlist.description).put("extra", playlist.extra)
                        .put("activityClassName", playlist.activityClassName)
                        .put("expansionMode", playlist.expansionMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("playerState", playlist.playerState.name())
                        .put("tracks", tracks);
                // Checked once the JSON is built and before the file is opened, so a cancelled
                // write leaves any earlier file as it was; past this point writing is not
                // interrupted.
                if (isCancelled())
                    return;
                // MODE_PRIVATE replaces the file's earlier contents.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped so that callers handle a single exception type.
                throw new IOException(e);
            } finally {
                writing = false;
            }
        }
    }
}

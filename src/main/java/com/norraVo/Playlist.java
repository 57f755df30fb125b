package com.norraVo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with the track being played, and the shuffle and repeat modes that choose the
 * next one. It is built from the app's resource arrays (Builder, or Expander on the playlist
 * manager's thread) and kept between starts in a JSON file in the app's private files (Loader).
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the track came to its end. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    Type type = Type.AUTOMATIC;
    String id;
    String name;
    /** The assets folder that the tracks' file names are relative to, or null for the top. */
    String folder;
    String baseFolder;
    String author;
    String genre;
    String artwork;
    Builder.Source source;
    String ownerClassName;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long lastUpdated;
    List<AudioItem> items = new ArrayList<>();
    /**
     * In shuffle mode a permutation of 0 to size()-1; playOrder rebuilds it when its length no
     * longer matches size().
     */
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * Either -1, for no current track, or an index that was valid when set.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** The playlist that a Loader read from its file. */
    Playlist(Loader loader, Context context) {
        // Takes the loaded playlist's lists themselves, not copies. playerState is not in the
        // file, so it starts as Stopped.
        Playlist p = loader.playlist;
        type = p.type;
        id = p.id;
        name = p.name;
        folder = p.folder;
        baseFolder = p.baseFolder;
        author = p.author;
        genre = p.genre;
        artwork = p.artwork;
        source = p.source;
        ownerClassName = p.ownerClassName;
        shuffleMode = p.shuffleMode;
        repeatMode = p.repeatMode;
        lastUpdated = p.lastUpdated;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        currentIndex = p.currentIndex;
    }

    /**
     * Makes the main thread see what the playlist manager's thread wrote into the playlists that
     * it published: both sides pass through this class's lock.
     */
    static synchronized void sync() {
    }

    /** Whether the app's playlist is built by the playlist manager rather than on the spot. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        return items == null ? 0 : items.size();
    }

    /** Whether other is this playlist, maybe in another copy: it has the same id. */
    boolean isSameAs(Playlist other) {
        // A null id matches nothing, not even another null id.
        return other != null && id != null && id.equals(other.id);
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // With 3 tracks, 3 or -2 both become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, so no row is marked while nothing is current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a new random order to play the tracks in. */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /** The track indexes in the order they play: shuffled in shuffle mode, else as listed. */
    private List<Integer> playOrder() {
        // Only a missing order, or one whose length differs from size(), is replaced; that
        // replacement loses the previous order.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != size())) {
            shuffle();
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return shuffleOrder;
        }
        // As listed, the order is 0, 1, ..., size()-1, so a track's position equals its index.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves to the track before the current one; from the first track only when repeating all
     * tracks, to the last. Returns whether the current track changed.
     */
    boolean previous() {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // -1 when there is no current track.
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            currentIndex = order.get(position - 1);
        } else if (position == -1) {
            // With no current track, going back starts at the first track in play order.
            currentIndex = order.get(0);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && order.size() > 1) {
            currentIndex = order.get(order.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track that plays next: at a track's end in ONE_TRACK mode the same track
     * again; after the last track the first one only in ALL_TRACKS mode. Returns whether there
     * is a track to play; when there is none the current track stays.
     */
    boolean next(AdvanceReason reason) {
        List<Integer> order = playOrder();
        if (order.isEmpty()) {
            return false;
        }
        // Repeat-one holds only when the track ended by itself; a MANUAL skip moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track indexOf gives -1, so position + 1 is 0 and the first track in play
        // order comes next.
        int position = order.indexOf(currentIndex);
        if (position + 1 < order.size()) {
            currentIndex = order.get(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = order.get(0);
        } else {
            return false;
        }
        return true;
    }

    /** Makes the tracks from a playlist's four resource arrays, stopping early once cancelled. */
    private static List<AudioItem> makeItems(String[] files, String[] titles, String[] descriptions,
                                             String[] types, Expander expander) {
        List<AudioItem> items = new ArrayList<>();
        // files sets the count: missing titles and descriptions become empty strings and a missing
        // type reaches fromName as null. A cancel stops the loop between tracks, leaving a shorter
        // list.
        for (int i = 0; i < files.length && (expander == null || !expander.isCancelled()); i++) {
            items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                    i < descriptions.length ? descriptions[i] : "",
                    AudioItem.Type.fromName(i < types.length ? types[i] : null)));
        }
        return items;
    }

    /** Builds a playlist on the spot. */
    static class Builder {
        enum Source { RESOURCES, FILE }

        String id;
        Type type = Type.AUTOMATIC;
        Source source = Source.RESOURCES;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClassName;
        private List<AudioItem> tracks = new ArrayList<>();

        Builder(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks = makeItems(files, titles, descriptions, types, null);
        }

        Playlist build() {
            Playlist p = new Playlist();
            p.id = id;
            p.type = type;
            p.source = source;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.ownerClassName = ownerClassName;
            p.items = tracks;
            // Stamped at build time, not taken from the resources.
            p.lastUpdated = System.currentTimeMillis();
            // A shuffled playlist gets its order here, so its first play order is fixed at build.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            return p;
        }
    }

    /** Builds a playlist from the resource arrays on the playlist manager's thread; cancel() stops it. */
    static class Expander {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        final String id;
        final String name;
        String baseFolder;
        String author;
        String genre;
        String artwork;
        /**
         * Volatile so that a cancel() from another thread is seen by the loop in makeItems.
         */
        volatile State state = State.PENDING;
        private Playlist result;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        Expander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            List<AudioItem> items = makeItems(files, titles, descriptions, types, this);
            // Under the lock that sync() takes, so the main thread sees this playlist's fields
            // after calling sync(). A cancel seen here leaves result null, and the shortened item
            // list is dropped.
            synchronized (Playlist.class) {
                if (isCancelled()) {
                    return this;
                }
                Playlist p = new Playlist();
                p.id = id;
                p.name = name;
                // folder starts the same as baseFolder.
                p.folder = baseFolder;
                p.baseFolder = baseFolder;
                p.author = author;
                p.genre = genre;
                p.artwork = artwork;
                p.source = Builder.Source.RESOURCES;
                p.items = items;
                p.lastUpdated = System.currentTimeMillis();
                result = p;
                state = State.FINISHED;
            }
            return this;
        }

        /** The playlist built, or null when the expansion was cancelled. */
        Playlist getResult() {
            return result;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** Reads and writes a playlist's file in the app's private files. */
    static class Loader {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile for the same reason as Expander.state: the read loop polls it.
         */
        volatile State state = State.PENDING;
        /** When the file read was saved. */
        long savedAtMillis;
        private Playlist playlist;

        /** A loader that reads a file. */
        Loader() {
        }

        /** A loader that saves the playlist. */
        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** Reads the file; a missing one throws FileNotFoundException, an unreadable one IOException. */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            byte[] data;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Reads one more buffer before noticing a cancel; those bytes are dropped below.
                while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            }
            // A cancelled load returns without an exception and leaves the playlist unset, so
            // callers must check isCancelled().
            if (isCancelled()) {
                return;
            }
            try {
                // UTF-8 both ways, matching save.
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                Playlist p = new Playlist();
                // save drops null fields, since JSONObject.put with a null value removes the key,
                // so an absent key reads back as null here.
                p.id = json.optString("id", null);
                p.name = json.optString("name", null);
                p.folder = json.optString("folder", null);
                p.baseFolder = json.optString("baseFolder", null);
                p.author = json.optString("author", null);
                p.genre = json.optString("genre", null);
                p.artwork = json.optString("artwork", null);
                p.ownerClassName = json.optString("ownerClassName", null);
                // An unknown enum name throws IllegalArgumentException, and a missing required key
                // throws JSONException; both end as FAILED with an IOException.
                p.type = Type.valueOf(json.getString("type"));
                p.source = Builder.Source.valueOf(json.getString("source"));
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                p.lastUpdated = json.getLong("lastUpdated");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    // uri and type are required on each track; the other fields may be absent.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    p.items.add(item);
                }
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    p.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        // Taken as stored; playOrder replaces it if its length does not match the
                        // items.
                        p.shuffleOrder.add(order.getInt(i));
                    }
                }
                // Runs after the items are added, so a stored index beyond the list becomes -1.
                p.setCurrentIndex(json.optInt("currentIndex", -1));
                savedAtMillis = json.getLong("savedAt");
                // Set only once the whole file parsed, so a failed load never leaves a half-read
                // playlist.
                playlist = p;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            Playlist p = playlist;
            try {
                JSONObject json = new JSONObject();
                // The time of writing, unlike lastUpdated, which keeps the build time.
                json.put("savedAt", System.currentTimeMillis());
                json.put("id", p.id);
                json.put("name", p.name);
                json.put("folder", p.folder);
                json.put("baseFolder", p.baseFolder);
                json.put("author", p.author);
                json.put("genre", p.genre);
                json.put("artwork", p.artwork);
                json.put("ownerClassName", p.ownerClassName);
                json.put("type", p.type.name());
                // A playlist without a source is saved as RESOURCES, since load requires the key.
                json.put("source", (p.source != null ? p.source : Builder.Source.RESOURCES).name());
                json.put("shuffleMode", p.shuffleMode.name());
                json.put("repeatMode", p.repeatMode.name());
                json.put("lastUpdated", p.lastUpdated);
                // Read back through setCurrentIndex, so -1 survives the round trip.
                json.put("currentIndex", p.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : p.items) {
                    JSONObject o = new JSONObject();
                    o.put("uri", item.uri);
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    o.put("type", item.type.name());
                    items.put(o);
                }
                json.put("items", items);
                if (p.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
                }
                // openFileOutput truncates the file; the JSON is built first, so a JSONException
                // leaves the old file untouched.
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException("Unable to write playlist " + filename, e);
            }
        }
    }
}

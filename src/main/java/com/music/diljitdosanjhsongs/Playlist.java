package com.music.diljitdosanjhsongs;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a cursor, the play modes and the player's state. The screen, the
 * playlist manager and the audio service share one instance at a time.
 */
public class Playlist {
    /**
     * The folder in the assets that holds the bundled tracks.
     */
    static final String ASSET_FOLDER = "audio";

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum LoadMode {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on: the user asked, or the current track ended.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    private static Random random;

    public String id;
    public String key;
    public String title;
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public String ownerClassName;
    public PlaylistExpander.ExpandState expandState = PlaylistExpander.ExpandState.NOT_EXPANDED;
    public int dataSize;
    public int sortOrder;
    public volatile AudioService.State playerState = AudioService.State.Stopped;
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Makes the playlist that a store has read.
     */
    public Playlist(Store store, Context context) {
        try {
            JSONObject json = store.data;
            id = json.optString("id", null);
            key = json.optString("key", null);
            title = json.optString("title", null);
            folder = json.optString("folder", null);
            loadMode = LoadMode.valueOf(json.getString("loadMode"));
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            ownerClassName = json.optString("ownerClassName", null);
            expandState = PlaylistExpander.ExpandState.valueOf(json.getString("expandState"));
            dataSize = json.getInt("dataSize");
            sortOrder = json.getInt("sortOrder");
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.optString("uri", null),
                        jsonItem.optString("title", null),
                        jsonItem.optString("description", null),
                        AudioItem.Type.valueOf(jsonItem.getString("type")));
                item.album = jsonItem.optString("album", null);
                item.artist = jsonItem.optString("artist", null);
                item.year = jsonItem.optString("year", null);
                items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
            setCurrentIndex(json.getInt("currentIndex"));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IllegalStateException("Unreadable playlist", e);
        }
    }

    /**
     * Writes the playlist as JSON.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("key", key);
        json.put("title", title);
        json.put("folder", folder);
        json.put("loadMode", loadMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("ownerClassName", ownerClassName);
        json.put("expandState", expandState.name());
        json.put("dataSize", dataSize);
        json.put("sortOrder", sortOrder);
        json.put("currentIndex", currentIndex);
        JSONArray jsonItems = new JSONArray();
        for (AudioItem item : items) {
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("uri", item.uri);
            jsonItem.put("title", item.title);
            jsonItem.put("description", item.description);
            jsonItem.put("type", item.type.name());
            jsonItem.put("album", item.album);
            jsonItem.put("artist", item.artist);
            jsonItem.put("year", item.year);
            jsonItems.put(jsonItem);
        }
        json.put("items", jsonItems);
        json.put("shuffleOrder", new JSONArray(shuffleOrder));
        return json;
    }

    /**
     * Makes sure the shared random source for shuffling exists.
     */
    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Returns true if the playlist is loaded and expanded by the playlist manager, which may need
     * the network; false builds it straight from the resources.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityChecker.register(context);
        return ConnectivityChecker.isConnected();
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Moves the cursor; an index outside the list clears it.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Returns the item at the index, or null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Returns the uri of the item at the index, or null outside the list.
     */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns true if the other playlist has the same identity, whatever its items and modes.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Makes a new random play order of all items.
     */
    public void shuffle() {
        prepare();
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * Returns the play order: the shuffle order in shuffle mode when it fits the items, else the
     * list order.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order and returns its index. A completed track
     * is played again in ONE_TRACK mode; past the last track the cursor wraps to the first only in
     * ALL_TRACKS mode, otherwise it stays and -1 is returned.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && currentIndex != -1) {
            return currentIndex;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Moves the cursor to the previous track in play order and returns its index. Before the
     * first track it wraps to the last only in ALL_TRACKS mode, otherwise it stays on the first.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        List<Integer> order = playOrder();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Builds a playlist from the four track arrays: file names or addresses, titles, descriptions
     * and types.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            NOT_EXPANDED,
            RESOURCES,
            EXPANDED
        }

        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        public String id;
        public String title;
        public String key;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public ExpandState expandState = ExpandState.NOT_EXPANDED;
        public int dataSize;
        public int sortOrder;
        public volatile State state = State.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Starts a playlist titled with the application's label.
         */
        public PlaylistExpander(Context context) {
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager())
                    .toString());
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the arrays; a missing title, description or type counts
         * as none, a missing type as a remote file.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] types) {
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                items.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : null,
                        i < descriptions.length ? descriptions[i] : null,
                        AudioItem.Type.fromName(i < types.length ? types[i] : null)));
            }
            dataSize = items.size();
            return this;
        }

        /**
         * Expands the track arrays into items, unless cancelled.
         */
        public PlaylistExpander expand(String[] files, String[] titles,
                                       String[] descriptions, String[] types) {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            addTracks(files, titles, descriptions, types);
            expandState = ExpandState.EXPANDED;
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * Makes the playlist; its id and key stand for each other when only one is set.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id != null ? id : key;
            playlist.key = key != null ? key : id;
            playlist.title = title;
            playlist.folder = ASSET_FOLDER;
            playlist.items = new ArrayList<>(items);
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            playlist.expandState = expandState;
            playlist.dataSize = dataSize;
            playlist.sortOrder = sortOrder;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist to, and reads one from, a private JSON file with the time it was saved.
     */
    public static class Store {
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        public volatile State state = State.PENDING;
        public long timestamp;
        private final Playlist source;
        private JSONObject data;

        public Store() {
            source = null;
        }

        public Store(Playlist playlist) {
            source = playlist;
        }

        /**
         * Writes the playlist given to the constructor to the private file.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                JSONObject json = source.toJson();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            finish();
        }

        /**
         * Reads the private file; {@link Playlist#Playlist(Store, Context)} then makes the
         * playlist.
         *
         * @throws FileNotFoundException when there is no such file.
         * @throws IOException           when it cannot be read as a playlist.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1 && !isCancelled()) {
                    buffer.write(chunk, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
                timestamp = data.getLong("timestamp");
                new Playlist(this, context);
            } catch (JSONException | IllegalStateException e) {
                data = null;
                state = State.FAILED;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            finish();
        }

        private void finish() {
            // A cancel from another thread wins over completion
            if (state == State.RUNNING) {
                state = State.DONE;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}

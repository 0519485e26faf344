/*
 * Holds an immutable track list with a mutable playback position and modes, and builds, expands
 * and saves such lists. PlaylistBuilder gathers the name, properties and tracks, fetching any .pls
 * link over HTTP and parsing its FileN and TitleN entries into live streams, then hands itself to
 * the private constructor, which copies everything. advance and previous move currentIndex under
 * the object's lock by the repeat and shuffle modes, drawing shuffle picks from one shared Random.
 * PlaylistLoader writes a Playlist as one JSON file in the app's files directory and rebuilds it
 * through a fresh builder, restoring the index last.
 */
package com.BrideFen;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * A station's list of tracks with its current index and its repeat and shuffle modes. A playlist
 * keeps its id through expansion and saving, so matches tells the same list; isSameAs tells a list
 * of the same source, the same name and owner; isEqualTo the same object.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Whether the player moves on by itself at a track's end. */
    public enum AdvanceMode {
        AUTOMATIC
    }

    /** Why the list moves on: the listener asked, or the track ended. */
    public enum AdvanceReason {
        MANUAL, TRACK_END
    }

    /** The track type, in a station's track_types array, of a .pls link to expand. */
    static final String PLAYLIST_TYPE = "PLAYLIST";

    /**
     * Shared by every playlist; created lazily by advance or replaced by reset, so one sequence
     * serves all lists.
     */
    private static Random random;

    private final String id;
    private final String name;
    private final String description;
    private final String category;
    private final long timestamp;
    private final String owner;
    private final List<AudioItem> tracks;
    /** The list's other named properties, such as its metadata, settings or schedule. */
    private final Map<String, String> properties;
    /**
     * -1 only while the list is empty, so getCurrentItem then gives null; otherwise always in
     * range, since setCurrentIndex refuses other values and advance and previous only produce
     * in-range ones.
     */
    private int currentIndex;
    private RepeatMode repeatMode;
    private ShuffleMode shuffleMode;
    private AdvanceMode advanceMode;
    /**
     * Starts as Stopped for every new list, including one rebuilt by PlaylistLoader, since the
     * state is not saved.
     */
    private AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private Playlist(PlaylistBuilder builder) {
        // With no id the name stands in, so two lists built from the same name without ids match
        // each other.
        id = builder.id != null ? builder.id : builder.name;
        name = builder.name;
        description = builder.description;
        category = builder.category;
        timestamp = builder.timestamp;
        owner = builder.owner;
        // Copying before wrapping detaches the list from the builder, so later builder calls
        // cannot change it; modifying what getTracks returns throws UnsupportedOperationException.
        tracks = Collections.unmodifiableList(new ArrayList<AudioItem>(builder.tracks));
        // The property map is copied for the same reason, so a reused builder cannot reach into
        // this list.
        properties = new HashMap<String, String>(builder.properties);
        currentIndex = tracks.isEmpty() ? -1 : 0;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        advanceMode = builder.advanceMode;
    }

    /** Starts a new random order for shuffle. */
    public static synchronized void reset() {
        random = new Random();
    }

    /** Whether the station's arrays hold a link that a playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        // The type check runs first, so a station with any PLAYLIST type returns without reading
        // its files array.
        for (String type : resources.getStringArray(typesResId)) {
            if (PLAYLIST_TYPE.equals(type)) {
                return true;
            }
        }
        for (String file : resources.getStringArray(filesResId)) {
            if (isPlaylistLink(file)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistLink(String file) {
        // Lowercasing makes the suffix test case-insensitive: "radio.PLS" counts, but
        // "radio.pls?x=1" does not.
        String path = file.toLowerCase();
        return path.endsWith(".pls");
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The asset folder of the list's tracks, which is its name. */
    public String getFolder() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<AudioItem> getTracks() {
        return tracks;
    }

    public String getMetadata() {
        // These getters read the copied property map; a key the builder never set gives null.
        return properties.get("metadata");
    }

    public String getProperties() {
        return properties.get("properties");
    }

    public String getOptions() {
        return properties.get("options");
    }

    public String getExtras() {
        return properties.get("extras");
    }

    public String getAttributes() {
        return properties.get("attributes");
    }

    public String getBaseUrls() {
        return properties.get("baseUrls");
    }

    public String getVersion() {
        return properties.get("version");
    }

    public String getSettings() {
        return properties.get("settings");
    }

    public String getSchedule() {
        return properties.get("schedule");
    }

    public String getOrder() {
        return properties.get("order");
    }

    public String getProfiles() {
        return properties.get("profiles");
    }

    public String getAds() {
        return properties.get("ads");
    }

    public String getType() {
        return properties.get("type");
    }

    public String getTimeSlot() {
        return properties.get("timeSlot");
    }

    public String getStation() {
        return properties.get("station");
    }

    public String getSource() {
        return properties.get("source");
    }

    public String getTrackOrder() {
        return properties.get("trackOrder");
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1 on an empty list, gives null rather than throwing.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public String getTrackUri(int index) {
        return isValidIndex(index) ? tracks.get(index).getUri() : null;
    }

    /** The index of this very item, or -1. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Identity, not equals: a different AudioItem with the same fields is not found.
            if (tracks.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the first item with this URI, or -1. */
    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // Unlike indexOf this compares URIs with equals, so a rebuilt item with the same URI
            // is found; with duplicate URIs the earliest wins.
            if (tracks.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public synchronized int getCurrentIndex() {
        return currentIndex;
    }

    /** Only a valid index is taken. */
    public synchronized void setCurrentIndex(int index) {
        // An out-of-range index is ignored and the current one kept, which lets PlaylistLoader
        // apply a saved -1 without harm.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public synchronized boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public synchronized AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The player's state for this list, as the screen last saw it. */
    public AudioService.PlaybackState getState() {
        return state;
    }

    public void setState(AudioService.PlaybackState state) {
        this.state = state;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }

    public ShuffleMode getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(ShuffleMode shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public AdvanceMode getAdvanceMode() {
        return advanceMode;
    }

    /**
     * Moves to the next track as repeat and shuffle say and returns its index, or -1 when there
     * is none: a track's end under ONE_TRACK stays on it, shuffle picks another track at random,
     * and the end of the list wraps only under ALL_TRACKS.
     */
    public synchronized int advance(AdvanceReason reason) {
        // The track list never changes size after construction, so reading the size once holds for
        // the whole call.
        int size = tracks.size();
        if (size == 0) {
            return -1;
        }
        int next;
        // A track end under ONE_TRACK replays the same index; a manual advance under ONE_TRACK
        // falls through and moves on as under OFF.
        if (reason == AdvanceReason.TRACK_END && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            next = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            if (random == null) {
                reset();
            }
            // Drawing from size-1 slots and stepping past the current index gives an even pick
            // among the other tracks: with 4 tracks and current 2, nextInt(3) gives 0, 1 or 2, and
            // 2 becomes 3, so the result is 0, 1 or 3.
            next = random.nextInt(size - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else if (currentIndex + 1 < size) {
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            return -1;
        }
        currentIndex = next;
        return next;
    }

    /** Moves to the previous track, wrapping to the last only under ALL_TRACKS; -1 when there is none. */
    public synchronized int previous() {
        // Shuffle plays no part here: previous always steps back by one in list order.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !tracks.isEmpty()) {
            // Example: at index 0 of 5 tracks under ALL_TRACKS this gives 4; under OFF or
            // ONE_TRACK it gives -1 and the index stays 0.
            currentIndex = tracks.size() - 1;
        } else {
            return -1;
        }
        return currentIndex;
    }

    /** The same list: one built, expanded or saved from the same start keeps its id. */
    public boolean matches(Playlist other) {
        return other != null && equal(id, other.id);
    }

    /** A list of the same source: the same name and owner. */
    public boolean isSameAs(Playlist other) {
        // Two lists with null names and null owners count as the same source, because equal treats
        // two nulls as equal.
        return other != null && equal(name, other.name) && equal(owner, other.owner);
    }

    /** This very object. */
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        // Null-safe comparison: two nulls are equal, a null and a value are not.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist from a station's resource arrays, or from an earlier one in a playlist
     * manager. addTracks fetches each .pls link and adds its stream entries; a link that
     * cannot be read makes build() give null, and so does cancel().
     */
    public static class PlaylistBuilder {
        private final String id;
        private String name;
        private String description = "";
        private String category = "";
        /**
         * Defaults to the moment the builder was made; PlaylistLoader overwrites it with the saved
         * value.
         */
        private long timestamp = System.currentTimeMillis();
        private String owner;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private final Map<String, String> properties = new HashMap<String, String>();
        private RepeatMode repeatMode = RepeatMode.OFF;
        private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        private AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        /**
         * started, running and cancelled are volatile so another thread can watch progress and
         * cancel while addTracks waits on the network.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Set by expand on a non-200 answer, an IOException or a link with no entries; it stops
         * addTracks and makes build return null, and nothing here clears it.
         */
        private boolean failed;

        /** A new list, whose id is its name. */
        public PlaylistBuilder(Context context) {
            // Name and id both start null, so a name given later with setName also serves as the
            // id.
            this(null, null);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public PlaylistBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public PlaylistBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public PlaylistBuilder setTimestamp(long timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public PlaylistBuilder setOwner(String owner) {
            this.owner = owner;
            return this;
        }

        public PlaylistBuilder setRepeatMode(RepeatMode repeatMode) {
            this.repeatMode = repeatMode;
            return this;
        }

        public PlaylistBuilder setShuffleMode(ShuffleMode shuffleMode) {
            this.shuffleMode = shuffleMode;
            return this;
        }

        public PlaylistBuilder setAdvanceMode(AdvanceMode advanceMode) {
            this.advanceMode = advanceMode;
            return this;
        }

        public PlaylistBuilder setMetadata(String value) {
            // Each of these setters writes one key of the property map, and the matching Playlist
            // getter reads that key back.
            properties.put("metadata", value);
            return this;
        }

        public PlaylistBuilder setProperties(String value) {
            properties.put("properties", value);
            return this;
        }

        public PlaylistBuilder setOptions(String value) {
            properties.put("options", value);
            return this;
        }

        public PlaylistBuilder setExtras(String value) {
            properties.put("extras", value);
            return this;
        }

        public PlaylistBuilder setAttributes(String value) {
            properties.put("attributes", value);
            return this;
        }

        public PlaylistBuilder setBaseUrls(String value) {
            properties.put("baseUrls", value);
            return this;
        }

        public PlaylistBuilder setVersion(String value) {
            properties.put("version", value);
            return this;
        }

        public PlaylistBuilder setSettings(String value) {
            properties.put("settings", value);
            return this;
        }

        public PlaylistBuilder setSchedule(String value) {
            properties.put("schedule", value);
            return this;
        }

        public PlaylistBuilder setOrder(String value) {
            properties.put("order", value);
            return this;
        }

        public PlaylistBuilder setProfiles(String value) {
            properties.put("profiles", value);
            return this;
        }

        public PlaylistBuilder setAds(String value) {
            properties.put("ads", value);
            return this;
        }

        public PlaylistBuilder setType(String value) {
            properties.put("type", value);
            return this;
        }

        public PlaylistBuilder setTimeSlot(String value) {
            properties.put("timeSlot", value);
            return this;
        }

        public PlaylistBuilder setStation(String value) {
            properties.put("station", value);
            return this;
        }

        public PlaylistBuilder setSource(String value) {
            properties.put("source", value);
            return this;
        }

        public PlaylistBuilder setTrackOrder(String value) {
            properties.put("trackOrder", value);
            return this;
        }

        /** Starts from these tracks, dropping any added before. */
        public PlaylistBuilder setTracks(List<AudioItem> tracks) {
            // Clearing first makes this replace rather than append; tracks added later by
            // addTracks still append after these.
            this.tracks.clear();
            this.tracks.addAll(tracks);
            return this;
        }

        /** Adds the tracks of a station's four resource arrays. */
        public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId,
                int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            // The arrays are matched by index; addTracks fills in for a titles, descriptions or
            // types array shorter than the files.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track for each file, of the type that its track type names; a playlist link is
         * fetched and each of its entries is added as a live stream.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is cleared in the finally even when the loop throws, while started stays
            // true, so an observer can tell a finished builder from an untouched one.
            started = true;
            running = true;
            try {
                // Checked before each file, so a cancel or a failed expansion stops before the
                // next file; tracks already added stay in the builder.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    // A missing type defaults to a live stream, and a missing title or description
                    // to empty text.
                    String type = i < types.length ? types[i] : AudioItem.Source.LIVE_STREAM.name();
                    // Either marker expands the file: a PLAYLIST type, or a .pls name whatever
                    // type is declared.
                    if (PLAYLIST_TYPE.equals(type) || isPlaylistLink(files[i])) {
                        expand(files[i], title, description);
                    } else {
                        // Enum valueOf throws IllegalArgumentException for a type that names no
                        // Source constant, which ends addTracks.
                        tracks.add(new AudioItem(files[i], title, description, AudioItem.Source.valueOf(type)));
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        private void expand(String link, String title, String description) {
            List<String> lines = new ArrayList<String>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
                // Fifteen seconds each for connecting and for reading, so a stalled server ends in
                // an IOException and a failed build.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    // Any answer but 200 fails the whole build.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        failed = true;
                        return;
                    }
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(connection.getInputStream(), "UTF-8"));
                    // Lines are trimmed so leading spaces do not hide a key; a cancel stops
                    // reading early, and build then returns null anyway.
                    for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                        lines.add(line.trim());
                    }
                } finally {
                    // Disconnects on every exit, including the non-200 return above.
                    connection.disconnect();
                }
            } catch (IOException e) {
                failed = true;
                return;
            }
            List<AudioItem> entries = parsePls(lines, title, description);
            // A link whose body holds no usable FileN entry counts as a failure, just as an
            // unreadable one does.
            if (entries.isEmpty()) {
                failed = true;
            }
            tracks.addAll(entries);
        }

        /** FileN=url with an optional TitleN=title. */
        private static List<AudioItem> parsePls(List<String> lines, String title, String description) {
            List<String> files = new ArrayList<String>();
            List<String> titles = new ArrayList<String>();
            for (String line : lines) {
                // Lines without '=', such as the section header, are skipped.
                int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                // Keys are lowercased so File1 and file1 match; values keep their case but are
                // trimmed.
                String key = line.substring(0, equals).toLowerCase();
                String value = line.substring(equals + 1).trim();
                if (key.startsWith("file") || key.startsWith("title")) {
                    int number;
                    try {
                        // The digits after the prefix give N; "file" alone or "filex" fails to
                        // parse and is skipped, and NumberOfEntries starts with neither prefix.
                        number = Integer.parseInt(key.substring(key.startsWith("file") ? 4 : 5));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    List<String> column = key.startsWith("file") ? files : titles;
                    // The column is padded with nulls up to N so entries may come out of order or
                    // with gaps; File3 alone leaves slots 1 and 2 null.
                    while (column.size() < number) {
                        column.add(null);
                    }
                    // N of 0 or below is ignored; a repeated N keeps the last value.
                    if (number > 0) {
                        column.set(number - 1, value);
                    }
                }
            }
            List<AudioItem> entries = new ArrayList<AudioItem>();
            for (int i = 0; i < files.size(); i++) {
                // Gaps are dropped, so File1 and File3 give two entries; each takes its own TitleN
                // or else the station's title, and all share the station's description.
                if (files.get(i) != null) {
                    String entryTitle = i < titles.size() && titles.get(i) != null ? titles.get(i) : title;
                    entries.add(new AudioItem(files.get(i), entryTitle, description, AudioItem.Source.LIVE_STREAM));
                }
            }
            return entries;
        }

        /** The playlist, or null when it was cancelled or a link could not be read. */
        public Playlist build() {
            // Callers must check for null; otherwise a new list is always made from the builder's
            // current contents.
            if (cancelled || failed) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel() {
            // Only sets the flag; addTracks and expand see it at their next check, and build reads
            // it too.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Whether adding tracks has begun. */
        public boolean isStarted() {
            return started;
        }

        /** Whether tracks are being added or fetched now. */
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files and loads it back; timestamp holds the time the
     * loaded copy was saved. A cancelReason set from another thread stops a load.
     */
    public static class PlaylistLoader {

        public enum CancelReason {
            NONE, CANCELLED
        }

        /**
         * Public and volatile so another thread can cancel a running load; nothing in this class
         * sets it back to NONE.
         */
        public volatile CancelReason cancelReason = CancelReason.NONE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * Holds the parsed file between load and getPlaylist; it stays as it was when a load is
         * cancelled or fails to parse.
         */
        private JSONObject json;
        private volatile boolean loading;
        private volatile boolean saving;
        /**
         * Cleared at the start of load and save, and set by a JSON error in load, save or
         * getPlaylist.
         */
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return cancelReason == CancelReason.CANCELLED;
        }

        public boolean isLoading() {
            return loading;
        }

        public boolean isSaving() {
            return saving;
        }

        public boolean hasFailed() {
            return failed;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            loading = true;
            // Clearing failed here lets one loader be used for another attempt.
            failed = false;
            try {
                File file = new File(context.getFilesDir(), filename);
                // Checked up front so a missing file surfaces as FileNotFoundException with its
                // full path; failed stays false in that case.
                if (!file.exists()) {
                    throw new FileNotFoundException(file.getPath());
                }
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                try {
                    // Each line gets its newline back, and a cancel is checked between lines.
                    for (String line = reader.readLine(); line != null && !isCancelled(); line = reader.readLine()) {
                        text.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
                // A cancelled load returns normally without touching json or timestamp, so a
                // caller must test isCancelled to tell it from success.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // savedAt is the save time written by save, not the list's own timestamp field; a
                // file without it fails as a JSONException.
                timestamp = json.getLong("savedAt");
            } catch (JSONException e) {
                failed = true;
                // Parse errors are turned into IOException, so the caller handles one exception
                // type.
                throw new IOException("Not a saved playlist: " + filename, e);
            } finally {
                loading = false;
            }
        }

        /** The playlist that load() read, or null when it read none. */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                // id, the three modes and every track field are required: a missing one raises
                // JSONException, and an unknown mode or source name raises
                // IllegalArgumentException from valueOf, both ending in null.
                PlaylistBuilder builder = new PlaylistBuilder(json.getString("id"), json.optString("name", null))
                        .setDescription(json.optString("description"))
                        .setCategory(json.optString("category"))
                        .setTimestamp(json.optLong("timestamp"))
                        .setOwner(json.optString("owner", null))
                        .setRepeatMode(RepeatMode.valueOf(json.getString("repeatMode")))
                        .setShuffleMode(ShuffleMode.valueOf(json.getString("shuffleMode")))
                        .setAdvanceMode(AdvanceMode.valueOf(json.getString("advanceMode")));
                JSONObject properties = json.getJSONObject("properties");
                // Properties go straight into the builder's map, which the nested class can reach,
                // so every saved key is kept, even one without a setter.
                for (java.util.Iterator<String> keys = properties.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    builder.properties.put(key, properties.getString(key));
                }
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    builder.tracks.add(new AudioItem(item.getString("uri"), item.getString("title"),
                            item.getString("description"), AudioItem.Source.valueOf(item.getString("source"))));
                }
                // No tracks were fetched and nothing cancelled, so build cannot give null here;
                // the constructor sets the index to 0 or -1 first.
                Playlist loaded = builder.build();
                // The saved index is applied afterwards; a missing or out-of-range value is
                // ignored by setCurrentIndex, leaving 0 or -1.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        /** Writes the playlist given to the constructor, with the time of saving. */
        public void save(Context context, String filename) throws IOException {
            saving = true;
            failed = false;
            try {
                JSONObject out = new JSONObject();
                // The save time goes in savedAt, and load copies it into timestamp.
                out.put("savedAt", System.currentTimeMillis());
                out.put("id", playlist.id);
                // org.json's put removes a key whose value is null, so a null name or owner is
                // left out and load's optString fallback brings back null.
                out.put("name", playlist.name);
                out.put("description", playlist.description);
                out.put("category", playlist.category);
                out.put("timestamp", playlist.timestamp);
                out.put("owner", playlist.owner);
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("advanceMode", playlist.advanceMode.name());
                // Read through the synchronized getter, under the same lock that advance and
                // previous use.
                out.put("currentIndex", playlist.getCurrentIndex());
                out.put("properties", new JSONObject(playlist.properties));
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    items.put(new JSONObject().put("uri", track.getUri()).put("title", track.getTitle())
                            .put("description", track.getDescription()).put("source", track.getSource().name()));
                }
                out.put("tracks", items);
                // The named file in the app's private files directory is replaced whole.
                Writer writer = new OutputStreamWriter(
                        new FileOutputStream(new File(context.getFilesDir(), filename)), "UTF-8");
                try {
                    writer.write(out.toString());
                } finally {
                    writer.close();
                }
            } catch (JSONException e) {
                // Only JSON errors set failed; an IOException from opening or writing the file
                // passes through with failed still false.
                failed = true;
                throw new IOException("Cannot save playlist " + filename, e);
            } finally {
                saving = false;
            }
        }
    }
}

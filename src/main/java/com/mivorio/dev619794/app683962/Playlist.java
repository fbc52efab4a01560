package com.mivorio.dev619794.app683962;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order for shuffling, and the modes that
 * decide where playback goes next. The current index is a list index; -1 means no current track.
 */
final class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC goes on to the next track when one ends; MANUAL stops there. */
    enum AdvanceMode { AUTOMATIC, MANUAL }

    /** What asks for the next track: the user, or the end of the current one. */
    enum AdvanceTrigger { MANUAL, AUTOMATIC }

    final String id;
    final String title;
    final String creator;
    final String info;
    final String annotation;
    final String image;
    final String className;
    /** The asset folder of the tracks: the part of the id before its last slash. */
    final String folder;
    private final List<AudioItem> items;
    /** The shuffled play order, as list indices. */
    private int[] order;
    private int currentIndex = -1;

    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    AudioService.State playerState = AudioService.State.Stopped;

    private Playlist(String id, String title, String creator, String info, String annotation, String image,
            String className, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.creator = creator;
        this.info = info;
        this.annotation = annotation;
        this.image = image;
        this.className = className;
        this.folder = id.lastIndexOf('/') > 0 ? id.substring(0, id.lastIndexOf('/')) : "";
        this.items = items;
        this.order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    /**
     * True when an entry of the arrays is an M3U playlist, which must be expanded before it plays.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(trackTypesResId);
        int count = Math.min(types.length, context.getResources().getStringArray(filesResId).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromSpelling(types[i]) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists keep their settings (modes, order, current track) in each instance, so there are
     * no shared settings to reload.
     */
    static void refreshSettings() {
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, by id, whatever its tracks and settings. */
    boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same places. */
    boolean matches(Playlist other) {
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** Draws a new play order that starts with the current track, if there is one. */
    void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            shuffled.remove(Integer.valueOf(currentIndex));
            shuffled.add(0, currentIndex);
        }
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The current track's place in the play order; -1 without a current track. */
    private int position() {
        for (int i = 0; i < order.length; i++) {
            if (playOrder(i) == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int playOrder(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Moves to the next track and returns its index, or -1 at the end of the list when the list
     * does not repeat, leaving the current track as it is. At a track's end ONE_TRACK repeats it.
     */
    int next(AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        int position = position() + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        currentIndex = playOrder(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index, or -1 at the start of the list when the
     * list does not repeat.
     */
    int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = position() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = items.size() - 1;
        }
        currentIndex = playOrder(position);
        return currentIndex;
    }

    static final class Builder {

        String id = "";
        String title = "";
        String className = "";
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        Builder(Context context) {
        }

        /**
         * Adds one track per entry of the files array, with the title, description and type at the
         * same place in the other arrays.
         */
        Builder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                int trackTypesResId) {
            items.addAll(entries(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(trackTypesResId)));
            return this;
        }

        Playlist build() {
            Playlist playlist = new Playlist(id, title, "", "", "", "", className, new ArrayList<AudioItem>(items));
            playlist.advanceMode = advanceMode;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static List<AudioItem> entries(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> entries = new ArrayList<AudioItem>();
        for (int i = 0; i < files.length; i++) {
            entries.add(new AudioItem(files[i], AudioItem.Type.fromSpelling(at(types, i)), at(titles, i),
                    at(descriptions, i), "", "", ""));
        }
        return entries;
    }

    private static String at(String[] values, int index) {
        return index < values.length ? values[index] : "";
    }

    /**
     * Builds a playlist from the resource arrays, replacing each M3U playlist entry by the tracks
     * it lists. Runs on the caller's thread; cancel() may be called from another.
     */
    static final class PlaylistExpander {

        private final String id;
        private final String title;
        String creator = "";
        String info = "";
        String annotation = "";
        String image = "";
        private volatile boolean running;
        private volatile boolean done;
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;
        private List<AudioItem> expanded;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                List<AudioItem> result = new ArrayList<AudioItem>();
                for (AudioItem entry : entries(files, titles, descriptions, types)) {
                    if (cancelled) {
                        return this;
                    }
                    if (entry.type == AudioItem.Type.PLAYLIST) {
                        result.addAll(fetchM3u(entry));
                    } else {
                        result.add(entry);
                    }
                }
                if (!cancelled) {
                    expanded = result;
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                running = false;
                done = true;
            }
            return this;
        }

        /**
         * An #EXTINF line gives the title of the next entry, and a length of -1 marks it a live
         * stream; other lines that start with # are skipped.
         */
        private List<AudioItem> fetchM3u(AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            URL base = new URL(entry.uri);
            connection = (HttpURLConnection) base.openConnection();
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                for (String line = reader.readLine(); line != null && !cancelled; line = reader.readLine()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma != -1 ? line.substring(comma + 1).trim() : null;
                        live = line.substring(8).trim().startsWith("-");
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(new URL(base, line).toString(),
                                live ? AudioItem.Type.STREAM : AudioItem.Type.URL,
                                title != null && title.length() > 0 ? title : entry.title, entry.description, "", "", ""));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        /** The expanded playlist; null when expanding failed or was cancelled. */
        Playlist toPlaylist() {
            if (expanded == null || cancelled) {
                return null;
            }
            return new Playlist(id, title, creator, info, annotation, image, "", expanded);
        }

        boolean isPending() {
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }

        boolean isCancelled() {
            return cancelled;
        }

        void cancel() {
            cancelled = true;
            HttpURLConnection open = connection;
            if (open != null) {
                open.disconnect();
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was saved, and loads it back.
     */
    static final class PlaylistStorage {

        enum CancelMode { NONE, CANCELLED }

        volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the loaded playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private final Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        private volatile boolean done;
        private boolean failed;

        PlaylistStorage() {
            this(null);
        }

        PlaylistStorage(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when no playlist was saved under the name. */
        void load(Context context, String filename) throws IOException {
            running = true;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (!isCancelled()) {
                    json = new JSONObject(bytes.toString("UTF-8"));
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
                done = true;
            }
        }

        void save(Context context, String filename) throws IOException {
            running = true;
            try {
                JSONObject out = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("creator", playlist.creator)
                        .put("info", playlist.info)
                        .put("annotation", playlist.annotation)
                        .put("image", playlist.image)
                        .put("className", playlist.className)
                        .put("currentIndex", playlist.currentIndex)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("advanceMode", playlist.advanceMode.name())
                        .put("playerState", playlist.playerState.name());
                JSONArray order = new JSONArray();
                for (int position : playlist.order) {
                    order.put(position);
                }
                out.put("order", order);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("type", item.type.name())
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("year", item.year));
                }
                out.put("items", items);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
                done = true;
            }
        }

        /** The loaded playlist; null when nothing was loaded or the file does not hold one. */
        Playlist toPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject item = array.getJSONObject(i);
                    items.add(new AudioItem(item.getString("uri"), AudioItem.Type.valueOf(item.getString("type")),
                            item.getString("title"), item.getString("description"), item.getString("album"),
                            item.getString("artist"), item.getString("year")));
                }
                Playlist loaded = new Playlist(json.getString("id"), json.getString("title"), json.getString("creator"),
                        json.getString("info"), json.getString("annotation"), json.getString("image"),
                        json.getString("className"), items);
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < order.length() && i < loaded.order.length; i++) {
                    loaded.order[i] = order.getInt(i);
                }
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.advanceMode = AdvanceMode.valueOf(json.getString("advanceMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                return loaded;
            } catch (JSONException | IllegalArgumentException e) {
                failed = true;
                return null;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isPending() {
            return !running && !done;
        }

        boolean isRunning() {
            return running;
        }
    }
}

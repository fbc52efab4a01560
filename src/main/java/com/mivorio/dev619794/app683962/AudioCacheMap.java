/*
 * Keeps one CacheItem per track key. Setters create the entry on first use, while getters fall
 * back to a shared empty item and add nothing. Only setStatus and setProgressStatus notify the
 * listener, and they do so after the item is updated. The JSON text is both the stored form and
 * the parcel form, so the two forms carry the same fields and neither carries the listener.
 */
package com.mivorio.dev619794.app683962;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev619794.app683962.CacheItem.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's entries in memory. It travels between the cache service and its loader and
 * saver as a Parcelable, and is stored as JSON.
 */
public final class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * This is a shared mutable instance: any setter called on it adds or changes entries that
     * every holder of EMPTY then sees.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * A LinkedHashMap keeps first-insertion order, so toJson visits entries in the order they were
     * first set.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Null until setListener is called; status changes made before then notify no one.
     */
    private StatusListener listener;

    AudioCacheMap() {
    }

    /**
     * Get-or-create. A missing key gets a new CacheItem stored under it, so repeated setters on
     * one key update one shared item.
     */
    private CacheItem entry(String filename) {
        CacheItem item = items.get(filename);
        if (item == null) {
            item = new CacheItem();
            items.put(filename, item);
        }
        return item;
    }

    private void notifyStatus(String filename, Status status) {
        if (listener != null) {
            listener.onStatusChanged(filename, status);
        }
    }

    @Override
    public CacheItem getItem(String filename) {
        // No insert happens here, so looking up an unknown key leaves contains false.
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCachePath() {
        // This depends on MivorioApplication's context having been set before the call.
        return new File(MivorioApplication.getAppContext().getCacheDir(), "audio").getPath();
    }

    @Override
    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String filename, int progress) {
        entry(filename).progress = progress;
    }

    @Override
    public void setProgressStatus(String filename, int progress, Status status) {
        entry(filename).progress = progress;
        // Progress is stored before setStatus notifies, so a listener that reads the item sees the
        // new progress.
        setStatus(filename, status);
    }

    @Override
    public void setStatus(String filename, Status status) {
        entry(filename).status = status;
        notifyStatus(filename, status);
    }

    @Override
    public void setPath(String filename, String filePath) {
        entry(filename).path = filePath;
    }

    @Override
    public void setComplete(String filename, boolean complete) {
        entry(filename).downloaded = complete;
    }

    @Override
    public boolean contains(String filename) {
        return items.containsKey(filename);
    }

    @Override
    public boolean isCached(String filename) {
        return getItem(filename).downloaded;
    }

    @Override
    public Status getStatus(String filename) {
        return getItem(filename).status;
    }

    @Override
    public String getFilePath(String filename) {
        return getItem(filename).path;
    }

    @Override
    public String getFileName(String filename) {
        // For example, a stored path ending in audio/1a2b_song.mp3 gives 1a2b_song.mp3.
        return new File(getFilePath(filename)).getName();
    }

    /** The uri's last segment, made safe for a file name, after the uri's hash. */
    @Override
    public String generatePath(String filename) {
        String name = Uri.parse(filename).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // For example, a uri ending in song(1).mp3 becomes <cache>/audio/<hex of the uri's
        // hashCode>_song_1_.mp3. The hash prefix separates uris that share a last segment unless
        // their hashes collide. A uri with no path segment yields just the hash and an underscore.
        return new File(getCachePath(), Integer.toHexString(filename.hashCode()) + "_" + name).getPath();
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Each entry becomes an object with four keys: status as its enum name, downloaded,
            // path and progress. fromJson reads back the same four keys.
            json.put(entry.getKey(), new JSONObject()
                    .put("status", item.status.name())
                    .put("downloaded", item.downloaded)
                    .put("path", item.path)
                    .put("progress", item.progress));
        }
        return json;
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // valueOf throws IllegalArgumentException for a name that is not a Status constant.
            item.status = Status.valueOf(value.getString("status"));
            item.downloaded = value.getBoolean("downloaded");
            item.path = value.getString("path");
            item.progress = value.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** Travels as its JSON text. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // writeToParcel cannot declare JSONException, so it is rethrown as an unchecked
            // exception.
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                // Reads back the single string that writeToParcel wrote; the result has no
                // listener.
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

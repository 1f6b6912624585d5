package com.prinemex.kehlani;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The cache items by URI, least recently used first. Past its capacity the least recently used
 * item is dropped and its file deleted. Saver, loader and updater threads use a map while the
 * main thread changes it, so every access holds the map's lock.
 */
public class AudioCacheMap {
    public interface CacheMapListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The folder of the audio files, in app-private storage; AudioCacheService sets it once.
     */
    private static String directory = "";

    public AudioCacheStatusListener statusListener;
    public CacheMapListener mapListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity)
                return false;
            deleteFile(eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, CacheMapListener mapListener) {
        this.capacity = capacity;
        this.mapListener = mapListener;
    }

    static void setDirectory(String directory) {
        AudioCacheMap.directory = directory;
    }

    /**
     * The file is deleted in the background; the listener is asked for when the result arrives,
     * so a map whose service has gone tells no one.
     */
    private void deleteFile(CacheItem item) {
        final String key = item.key, path = item.filePath;
        if ((path.length() > 0) && new File(path).exists()) {
            new AudioFileDeleter(new AudioFileDeleter.DeleteCallback() {
                @Override public void onDeleted(boolean success) {
                    CacheMapListener listener = mapListener;
                    if (listener != null)
                        listener.onFileDeleted(key, path, success);
                }
            }).execute(path);
        }
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem(item.key);
        copy.filePath = item.filePath;
        copy.size = item.size;
        copy.state = item.state;
        copy.cached = item.cached;
        return copy;
    }

    // the item of the URI, added when missing
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    public synchronized void setSize(String uri, int size) {
        item(uri).size = size;
    }

    public void setSizeAndState(String uri, int size, CacheItem.CacheState state) {
        setSize(uri, size);
        setState(uri, state);
    }

    /**
     * The status listener is told outside the lock, on the thread that made the change.
     */
    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            item(uri).state = state;
        }
        AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    public synchronized void setCached(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    public synchronized void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) && item.cached);
    }

    public synchronized String getFilePath(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) ? item.filePath : "");
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) ? item.state : CacheItem.CacheState.READY);
    }

    /**
     * A copy, or an empty item for a URI not in the map.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return ((item != null) ? copy(item) : CacheItem.empty());
    }

    public synchronized boolean contains(String uri) {
        return (items.get(uri) != null);
    }

    /**
     * The URI whose item has this file path, or an empty string.
     */
    public synchronized String getKey(String filePath) {
        for (CacheItem item : items.values()) {
            if (item.filePath.equals(filePath))
                return item.key;
        }
        return "";
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Named by a hash of the whole URI, so two URIs never share a file; the extension of the
     * URI's last path segment is kept.
     */
    public String createFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        int index = ((name != null) ? name.lastIndexOf('.') : -1);
        String extension = ((index >= 0) ? name.substring(index) : "");
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(UTF_8)) + extension).getPath();
    }

    /**
     * Copies of the other map's items replace any of the same URI here.
     */
    public void merge(AudioCacheMap cacheMap) {
        List<CacheItem> copies = new ArrayList<>();
        synchronized (cacheMap) {
            for (CacheItem item : cacheMap.items.values())
                copies.add(copy(item));
        }
        synchronized (this) {
            for (CacheItem item : copies)
                items.put(item.key, item);
        }
    }

    /**
     * Writes the items, least recently used first, as a JSON array to the cache file in the
     * app's files folder.
     */
    public void write(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (CacheItem item : items.values()) {
                    array.put(new JSONObject().put("key", item.key).put("filePath", item.filePath).put("size", item.size)
                            .put("state", item.state.name()).put("cached", item.cached));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(UTF_8));
        }
    }

    /**
     * Reads a cache file written by write into a new map of the service's size; a missing file
     * throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) >= 0; )
                bytes.write(buffer, 0, count);
        }
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem(object.getString("key"));
                item.filePath = object.getString("filePath");
                item.size = object.getInt("size");
                item.state = CacheItem.CacheState.valueOf(object.getString("state"));
                item.cached = object.getBoolean("cached");
                cacheMap.items.put(item.key, item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return cacheMap;
    }
}

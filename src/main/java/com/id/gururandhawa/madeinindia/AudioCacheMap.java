package com.id.gururandhawa.madeinindia;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Maps audio URIs to their {@link CacheItem}. The service and the helper services' threads share
 * maps, so every access is synchronized. A cache file holds a map as a JSON object: each URI to its
 * "path" and "cached" flag.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String fromUri, String path, boolean success);
    }

    // never written to by the service, which replaces it with a map of its own
    public static final AudioCacheMap emptyMap = new AudioCacheMap(null);

    DeleteListener deleteListener;
    /**
     * Null means status changes go unreported; setItemStatus copies it to a local before testing
     * and calling it.
     */
    StatusListener itemStatusListener;

    /**
     * LinkedHashMap keeps first-insertion order, so writeTo lists URIs in the order they were
     * first added, and putAll on an existing key replaces the value without moving it.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri)
    {
        return items.containsKey(uri);
    }

    // an unknown URI gives an empty item, which is not added
    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isCached(String uri)
    {
        // An unknown URI reads as not cached, through the empty item.
        return getItem(uri).cached;
    }

    public synchronized String getFilePath(String uri)
    {
        return getItem(uri).path;
    }

    public synchronized void setPath(String uri, String path)
    {
        item(uri).path = path;
    }

    public synchronized void setCached(String uri, boolean cached)
    {
        item(uri).cached = cached;
    }

    public synchronized void setProgress(String uri, int progress)
    {
        item(uri).progress = progress;
    }

    public void setItemStatus(String uri, CacheItem.Status status)
    {
        boolean changed;
        synchronized (this)
        {
            CacheItem item = item(uri);
            // Enum identity decides the change: READY to DOWNLOADING fires the listener, while a
            // second DOWNLOADING on the same URI does not.
            changed = item.status != status;
            item.status = status;
        }
        // called outside the lock, as the listener may broadcast
        StatusListener listener = itemStatusListener;
        if (changed && listener != null)
            listener.onStatusChanged(uri, status);
    }

    public String getDirectory()
    {
        // Only builds the path; nothing here creates the folder or checks that storage is mounted.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    // The file name keeps the URI's last path segment behind a prefix made from the whole URI, so
    // two URIs ending alike get two files.
    public String generatePath(String uri)
    {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.isEmpty())
            name = "audio";
        // nameUUIDFromBytes is deterministic, so the same URI always yields the same prefix and so
        // the same file path across runs.
        String prefix = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), prefix + "_" + name).getAbsolutePath();
    }

    // adds the other map's items; where both hold a URI, the other's item wins
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs;
        synchronized (other)
        {
            // The other map's entries are copied under its lock alone, and that lock is released
            // before this map's lock is taken, so the two locks are never held together. The
            // CacheItem objects themselves are shared after the merge, so a later setter on either
            // map changes both.
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this)
        {
            items.putAll(theirs);
        }
    }

    public synchronized void writeTo(OutputStream out) throws IOException
    {
        try
        {
            JSONObject json = new JSONObject();
            // Only path and cached are written; status and progress are not saved, so an item read
            // back starts as READY with progress 0.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
                json.put(entry.getKey(), new JSONObject()
                        .put("path", entry.getValue().path)
                        .put("cached", entry.getValue().cached));
            out.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (JSONException e)
        {
            // Wrapping the JSONException means callers handle only IOException, as the saver does.
            throw new IOException(e);
        }
    }

    public void readFrom(InputStream in) throws IOException, JSONException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The stream is read to its end outside the lock; closing it is left to the caller.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        // The whole content must be one JSON object, or a JSONException is thrown before this map
        // is touched.
        JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

        synchronized (this)
        {
            for (Iterator<String> uris = json.keys(); uris.hasNext(); )
            {
                String uri = uris.next();
                // A value that is not an object throws here, and the entries already applied
                // before it stay in this map.
                JSONObject entry = json.getJSONObject(uri);
                CacheItem item = item(uri);
                // A missing key gives "" or false. An item that already exists keeps its status
                // and progress.
                item.path = entry.optString("path", "");
                item.cached = entry.optBoolean("cached", false);
            }
        }
    }

    // the item for a URI, added when missing
    private CacheItem item(String uri)
    {
        // Callers must hold this map's lock; every caller is synchronized or runs inside a
        // synchronized block.
        CacheItem item = items.get(uri);
        if (item == null)
        {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }
}

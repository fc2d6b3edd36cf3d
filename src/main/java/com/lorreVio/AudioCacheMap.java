package com.lorreVio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI. It is bounded: past its capacity the
 * least recently used entry is dropped and its downloaded file deleted. All access is
 * synchronized, because the screens' sync tasks read it on worker threads. The status listener is
 * called outside the lock.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String fromUri, String toPath, boolean success);
    }

    // A marker for "no map"; compared by reference and never written
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public DeleteListener deleteListener;
    public AudioCacheApi.StatusListener statusListener;

    private final int capacity;
    // Access order, so the first entry is the least recently used one
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener)
    {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory downloads go to: the app's external files when storage is mounted, else its
     * internal files. Without a context (before the service ran) a temporary directory is used.
     */
    static String cacheDirectory()
    {
        Context context = NetworkChecker.appContext;
        File dir;
        if (context != null) {
            dir = context.getExternalFilesDir("audio_cache");
            if (dir == null) dir = new File(context.getFilesDir(), "audio_cache");
        } else {
            dir = new File(System.getProperty("java.io.tmpdir"), "audio_cache");
        }
        return dir.getPath();
    }

    public String getCacheDirectory()
    {
        return cacheDirectory();
    }

    // Returns the entry for key, creating it when missing; the caller holds the lock
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict();
        }
        return item;
    }

    // Drops least recently used entries past capacity, except running downloads and the newest
    private void evict()
    {
        List<String[]> deleted = new ArrayList<>();
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        int excess = items.size() - capacity;
        while (excess > 0 && it.hasNext()) {
            Map.Entry<String, CacheItem> e = it.next();
            CacheItem item = e.getValue();
            if (item.state == CacheItem.CacheState.QUEUED || item.state == CacheItem.CacheState.DOWNLOADING || !it.hasNext()) continue;
            it.remove();
            excess--;
            if (item.filePath.length() > 0 && new File(item.filePath).exists()) {
                deleted.add(new String[] { e.getKey(), item.filePath });
            }
        }
        for (String[] d : deleted) {
            boolean success = new File(d[1]).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDeleted(d[0], d[1], success);
        }
    }

    public void addMissingFromCache(AudioCacheMap other)
    {
        if (other == null || other == this) return;
        List<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> e : entries) {
                if (!items.containsKey(e.getKey())) {
                    items.put(e.getKey(), e.getValue().copy());
                }
            }
            evict();
        }
    }

    public synchronized boolean contains(String key)
    {
        return (key != null) && items.containsKey(key);
    }

    /** The entry exists and its file was downloaded */
    public synchronized boolean isCached(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) && item.cached;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        if (key == null) return;
        synchronized (this) {
            obtain(key).state = state;
        }
        notifyStatus(key, state);
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state)
    {
        if (key == null) return;
        synchronized (this) {
            CacheItem item = obtain(key);
            item.size = size;
            item.state = state;
        }
        notifyStatus(key, state);
    }

    private void notifyStatus(String key, CacheItem.CacheState state)
    {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded)
    {
        if (key != null) obtain(key).cached = downloaded;
    }

    public synchronized void setSize(String key, int size)
    {
        if (key != null) obtain(key).size = size;
    }

    public synchronized void setFilePath(String key, String path)
    {
        if (key != null) obtain(key).setFilePath(path);
    }

    /**
     * The local path of an entry. The screens also pass an entry's bare file name (no '/'), which
     * is resolved inside the cache directory.
     */
    public synchronized String getFilePath(String key)
    {
        if (key == null) return "";
        CacheItem item = items.get(key);
        if (item != null) return item.filePath;
        if (key.length() > 0 && key.indexOf('/') < 0) return new File(getCacheDirectory(), key).getPath();
        return "";
    }

    public synchronized String getFileName(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item.fileName : "";
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = (key != null) ? items.get(key) : null;
        return (item != null) ? item : CacheItem.empty();
    }

    /**
     * A path in the cache directory named by a digest of the URI, so the same track always maps
     * to the same file, keeping the URI's extension (players guess the format from it).
     */
    public String createFilePath(String uri)
    {
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0) name = name.substring(0, query);
        String ext = name.substring(name.lastIndexOf('/') + 1);
        int dot = ext.lastIndexOf('.');
        ext = (dot >= 0 && ext.length() - dot <= 5) ? ext.substring(dot).toLowerCase() : "";
        StringBuilder hex = new StringBuilder();
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(uri.getBytes("UTF-8"))) {
                hex.append(String.format("%02x", b));
            }
        } catch (NoSuchAlgorithmException e) {
            hex.append(Integer.toHexString(uri.hashCode()));
        } catch (IOException e) {
            hex.append(Integer.toHexString(uri.hashCode()));
        }
        return new File(getCacheDirectory(), hex + ext).getPath();
    }

    /** Writes the entries, least recently used first */
    public void save(File file) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            synchronized (this) {
                out.writeInt(items.size());
                for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                    CacheItem item = e.getValue();
                    out.writeUTF(e.getKey());
                    out.writeUTF(item.state.name());
                    out.writeBoolean(item.cached);
                    out.writeUTF(item.filePath);
                    out.writeInt(item.size);
                    out.writeInt(item.position);
                }
            }
        } finally {
            out.close();
        }
    }

    /** Adds the entries of a file written by save */
    public void load(File file) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            int count = in.readInt();
            synchronized (this) {
                for (int i = 0; i < count; i++) {
                    CacheItem item = obtain(in.readUTF());
                    try {
                        item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    } catch (IllegalArgumentException e) {
                        item.state = CacheItem.CacheState.NONE;
                    }
                    item.cached = in.readBoolean();
                    item.setFilePath(in.readUTF());
                    item.size = in.readInt();
                    item.position = in.readInt();
                }
            }
        } finally {
            in.close();
        }
    }
}

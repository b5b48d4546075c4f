/*
 * Wraps android.util.LruCache and stamps each value with SystemClock.elapsedRealtime when it is
 * put. get then treats entries older than maxAgeMs as absent and removes them. Size limits and
 * least-recently-used eviction come from LruCache, and all three methods are synchronized on the
 * instance. An expired entry keeps its slot until a get for its key or LRU eviction removes it.
 */
package org.ixritra.sdk.utils;

import android.os.SystemClock;
import android.util.LruCache;

/**
 * An LruCache whose entries are dropped once they are older than the given age.
 */
public class ExpiringLruCache<K, V> {
    private final LruCache<K, Entry<V>> mCache;
    private final long mMaxAgeMs;

    private static class Entry<V> {
        final V value;
        final long createdAt;

        Entry(V value, long createdAt) {
            this.value = value;
            this.createdAt = createdAt;
        }
    }

    public ExpiringLruCache(int maxSize, long maxAgeMs) {
        mCache = new LruCache<>(maxSize);
        mMaxAgeMs = maxAgeMs;
    }

    public synchronized V get(K key) {
        Entry<V> entry = mCache.get(key);
        if(entry == null) {
            return null;
        }
        // With maxAgeMs 5000, an entry put at 10000 ms is still returned at 15000 and is dropped
        // at 15001.
        if(SystemClock.elapsedRealtime() - entry.createdAt > mMaxAgeMs) {
            mCache.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void put(K key, V value) {
        // Putting an existing key replaces the entry and restarts its age.
        mCache.put(key, new Entry<>(value, SystemClock.elapsedRealtime()));
    }

    public synchronized void evictAll() {
        mCache.evictAll();
    }
}

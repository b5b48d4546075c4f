/*
 * Wraps two Dns resolvers with a per-host cache. Lookups try the primary first and fall back to
 * the other when it throws, and the answer from either is cached with the same TTL.
 */
package org.ixritra.resolver;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

public class FallbackCachedDns implements Dns {
    private static final String TAG = "AS/FCDNS";

    private final Dns primary;
    private final Dns fallback;
    private final long ttlMillis;
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    public FallbackCachedDns(Dns primary, Dns fallback, long ttlMillis) {
        this.primary = primary;
        this.fallback = fallback;
        this.ttlMillis = ttlMillis;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        long now = System.currentTimeMillis();

        CacheEntry entry = this.cache.get(hostname);
        // For example, with ttlMillis 60000 and an entry stamped at 1000, a lookup at 60999 is
        // served from cache and one at 61000 queries again.
        if(entry != null && (now - entry.timestamp) < this.ttlMillis) {
            return entry.addresses;
        }

        List<InetAddress> addrs;
        try {
            addrs = primary.lookup(hostname);
            this.cache.put(hostname, new CacheEntry(addrs, now));
        }
        catch(Exception e) {
            addrs = fallback.lookup(hostname);
            this.cache.put(hostname, new CacheEntry(addrs, now));
        }
        return addrs;
    }

    private static class CacheEntry {
        final List<InetAddress> addresses;
        final long timestamp;

        CacheEntry(List<InetAddress> addresses, long timestamp) {
            this.addresses = addresses;
            this.timestamp = timestamp;
        }
    }
}

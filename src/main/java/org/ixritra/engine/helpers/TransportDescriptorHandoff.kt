package org.ixritra.engine.helpers

import android.content.Intent

import java.util.LinkedHashMap
import java.util.UUID

import org.ixritra.sdk.controller.api.TransportFileDescriptor
import org.ixritra.sdk.utils.Logger

/**
 * Process-local side channel for handing `TransportFileDescriptor`
 * objects from one component to another via a token carried in an Intent.
 */
object TransportDescriptorHandoff {
    private val TAG = "AS/DescriptorHandoff"

    /**
     * Hard cap on the number of simultaneously-pending descriptors. When the
     * cap is reached, the oldest pending entry is evicted.
     */
    private const val MAX_PENDING = 2

    // LinkedHashMap gives us insertion-order iteration so evict-oldest is
    // a single iterator step. All accesses go through synchronized methods
    // below to keep the map consistent across threads.
    private val store = LinkedHashMap<String, TransportFileDescriptor>()

    /**
     * Register a descriptor under a freshly-generated UUID token. Returns
     * the token so the caller can stash it as an Intent String extra.
     * If the store is already at capacity, the oldest entry is evicted to
     * make room (see MAX_PENDING kdoc).
     */
    @Synchronized
    fun stash(descriptor: TransportFileDescriptor): String {
        // With a cap of 2, a third stash evicts the first entry, and popping that token then
        // returns null.
        while (store.size >= MAX_PENDING) {
            val oldest = store.keys.iterator().next()
            store.remove(oldest)
            Logger.v(TAG, "stash: evict oldest token=$oldest")
        }
        // Random UUID tokens make collision with a pending entry practically impossible, so this
        // put does not overwrite another descriptor.
        val token = UUID.randomUUID().toString()
        store[token] = descriptor
        Logger.v(TAG, "stash: token=$token pending=${store.size}")
        return token
    }

    /**
     * Look up the descriptor without removing it. Returns null if the
     * token was never stashed or has already been popped.
     */
    @Synchronized
    fun peek(token: String?): TransportFileDescriptor? {
        if (token == null) return null
        // Peek leaves the entry pending, so it still counts toward the cap until it is popped or
        // evicted.
        return store[token]
    }

    /**
     * Remove and return a descriptor. Returns null if the token was never
     * stashed or has already been popped.
     */
    @Synchronized
    fun pop(token: String?): TransportFileDescriptor? {
        if (token == null) return null
        val removed = store.remove(token)
        Logger.v(TAG, "pop: token=$token hit=${removed != null} remaining=${store.size}")
        return removed
    }

    /**
     * Register [descriptor] in the handoff store and put its token onto
     * [intent] as a `String` extra (`EXTRA_TRANSPORT_DESCRIPTOR_TOKEN`),
     * removing any inline descriptor extra. The receiving side should
     * `pop()` the token.
     */
    @JvmStatic
    fun applyToIntent(intent: Intent, descriptor: TransportFileDescriptor) {
        // After this, the token is the only route to the descriptor, and it resolves only within
        // this process.
        intent.removeExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR")
        val token = stash(descriptor)
        intent.putExtra("org.ixritra.EXTRA_TRANSPORT_DESCRIPTOR_TOKEN", token)
    }
}

/*
 * Keeps a list of favorite links in shared preferences as JSON and reduces each link to a
 * canonical ixritra form, so different spellings of one item collapse into a single entry. The
 * infohash form is preferred, then the content-id form, and otherwise the raw string is kept.
 * Deletions are soft: entries are flagged removed and kept, so a later add revives them and their
 * aliases. Every mutating call normalizes or merges, then dedupes, then writes the whole list
 * back. Construction loads, migrates and dedupes before any call, and onP2PResolved upgrades
 * matching entries to the infohash form once one is learned.
 */
package org.ixritra.sdk.controller

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import org.ixritra.sdk.model.FavoriteItem
import org.ixritra.sdk.model.Favorites
import org.ixritra.sdk.utils.IxriTraLinks
import org.ixritra.sdk.utils.Logger
import org.ixritra.sdk.utils.MiscUtils

class FavoritesManager(context: Context) {
    companion object {
        const val TAG = "AS/FAV"
        const val PREF_KEY_FAVORITES = "favorites"
    }

    /**
     * canonicalize sets at most one of contentId and infohash; when neither is set, canonicalUri
     * is the input string unchanged.
     */
    private data class CanonicalIxriTra(
        val canonicalUri: String,
        val contentId: String? = null,
        val infohash: String? = null,
    )

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    private val gson = Gson()

    /**
     * Holds active and removed entries together, and only getAll filters the removed ones out;
     * loadFromStorage and dedupeInPlace replace the whole list, so outside code should not keep a
     * reference to it.
     */
    private var items: MutableList<FavoriteItem> = mutableListOf()

    init {
        loadFromStorage()
    }

    fun add(item: FavoriteItem) {
        // Clearing removed means re-adding a soft-deleted favorite revives it, since mergeItems
        // keeps removed only when both sides are removed.
        val normalizedItem = normalizeForStorage(item.copy(removed = false))
        // Searching removed entries too makes a tombstone get reused and merged instead of sitting
        // beside a second copy.
        val existingIndex = findIndex(normalizedItem.uri, includeRemoved = true)
        if (existingIndex == -1) {
            Logger.v(TAG, "add: title=${normalizedItem.title} uri=${normalizedItem.uri}")
            items.add(normalizedItem)
        } else {
            val existingItem = items[existingIndex]
            val merged = mergeItems(existingItem, normalizedItem)
            Logger.v(TAG, "add: updating existing item: title=${merged.title} uri=${merged.uri} timestamp=${merged.timestamp}")
            items[existingIndex] = merged
        }

        // The merge may give the entry an infohash or content id that another entry already has,
        // so duplicates are collapsed before saving.
        if (dedupeInPlace()) {
            Logger.v(TAG, "add: deduped favorites after add")
        }
        persist()
    }

    fun exists(uri: String): Boolean {
        return findIndex(uri, includeRemoved = false) != -1
    }

    fun remove(uri: String) {
        // Only an active match is flagged; with no match the list is still deduped and written
        // back.
        val index = findIndex(uri, includeRemoved = false)

        Logger.v(TAG, "remove: uri=$uri index=$index")

        if (index != -1) {
            val item = items[index]
            if (!item.removed) {
                items[index] = item.copy(removed = true)
            }
        }
        dedupeInPlace()

        persist()
    }

    // Active entries take precedence over removed ones.
    private fun findIndex(uri: String, includeRemoved: Boolean): Int {
        val query = canonicalize(uri)
        val activeIndex = items.indexOfFirst { !it.removed && matches(it, query) }.takeIf { it != -1 }
        if (activeIndex != null) {
            return activeIndex
        }

        if (!includeRemoved) {
            return -1
        }

        // Returns -1 when no removed entry matches either.
        return items.indexOfFirst { it.removed && matches(it, query) }
    }

    /**
     * Flags every entry instead of emptying the list, so aliases survive for a later add; nothing
     * is written when no entry changed and dedupe merged nothing.
     */
    fun clear() {
        var changed = false
        items.indices.forEach { index ->
            val item = items[index]
            if (!item.removed) {
                items[index] = item.copy(removed = true)
                changed = true
            }
        }
        val deduped = dedupeInPlace()
        if (!changed && !deduped) {
            return
        }
        persist()
    }

    fun getAll(): Favorites {
        return Favorites(items.filter { !it.removed })
    }

    fun onP2PResolved(
        inputUri: String,
        infohash: String,
    ) {
        // A value that is not 40 hex characters is ignored and no entry changes.
        val normalizedInfohash = normalizeSha1(infohash) ?: return
        val infohashUri = canonicalInfohashUri(normalizedInfohash)
        val inputCanonical = canonicalize(inputUri).canonicalUri
        var changed = false

        items.indices.forEach { index ->
            val item = items[index]
            val aliases = normalizedAliases(item).toMutableSet()
            val itemInfohash = extractInfohash(item)
            // An entry qualifies if it already knows the input link, the infohash link, or the
            // same stored infohash.
            val shouldUpdate =
                aliases.contains(inputCanonical) ||
                aliases.contains(infohashUri) ||
                itemInfohash == normalizedInfohash

            if (!shouldUpdate) {
                return@forEach
            }

            // The input link stays as an alias, so lookups by the old link keep matching after uri
            // switches to the infohash form.
            aliases += inputCanonical
            aliases += infohashUri
            val updated = item.copy(
                uri = infohashUri,
                aliases = aliases.toList(),
                infohash = normalizedInfohash,
            )

            if (updated != item) {
                items[index] = updated
                changed = true
            }
        }

        // Two entries that now share the infohash are merged into one.
        val deduped = dedupeInPlace()
        if (changed || deduped) {
            persist()
        }
    }

    private fun loadFromStorage() {
        try {
            // Null when nothing was ever saved; items stays empty and the steps below change
            // nothing.
            val data = prefs.getString(PREF_KEY_FAVORITES, null)
            if (data != null) {
                val favorites: Favorites = gson.fromJson(data, Favorites::class.java)
                items = favorites.items.toMutableList()

                Logger.v(TAG, "loadFromStorage: loaded ${items.size} items")
            }

            val migrated = migrateAndCanonicalize()
            val deduped = dedupeInPlace()
            if (migrated || deduped) {
                Logger.v(TAG, "loadFromStorage: migrated=$migrated deduped=$deduped, persist")
                persist()
            }
        }
        catch (e: Throwable) {
            // On failure items keeps whatever was assigned before the throw, which may be the
            // loaded list before migration, and nothing is written back.
            Logger.e(TAG, "loadFromStorage:error: ${e.message}", e)
        }
    }

    /**
     * Serializes every entry, tombstones included; apply writes asynchronously, so this returns
     * before the write finishes.
     */
    private fun persist() {
        val favorites = Favorites(items)
        val data = gson.toJson(favorites)
        prefs.edit()
            .putString(PREF_KEY_FAVORITES, data)
            .apply()
    }

    /**
     * Rewrites an item into stored form: canonical aliases first, then the item's own canonical
     * link, then the infohash link if known. For example, a content_id link in upper-case hex with
     * a valid infohash field gets uri set to the infohash form, and the lower-case content-id link
     * is kept as an alias.
     */
    private fun normalizeForStorage(item: FavoriteItem): FavoriteItem {
        val query = canonicalize(item.uri)
        val aliases = linkedSetOf<String>()

        item.aliases.orEmpty().forEach { alias ->
            if (!TextUtils.isEmpty(alias)) {
                aliases += canonicalize(alias).canonicalUri
            }
        }
        aliases += query.canonicalUri

        // An infohash in the link wins over the item's infohash field.
        val infohash = query.infohash ?: normalizeSha1(item.infohash)

        if (infohash != null) {
            aliases += canonicalInfohashUri(infohash)
        }

        val uri = when {
            infohash != null -> canonicalInfohashUri(infohash)
            query.contentId != null -> canonicalContentIdUri(query.contentId)
            else -> query.canonicalUri
        }

        return item.copy(
            uri = uri,
            aliases = aliases.toList(),
            infohash = infohash,
        )
    }

    /**
     * Combines two records of one favorite. Title and other fields come from incoming, timestamp
     * is the later of the two, and the entry stays removed only if both were. Without an infohash,
     * the first content-id alias (existing's before incoming's) becomes the uri; otherwise
     * incoming's uri is kept.
     */
    private fun mergeItems(
        existing: FavoriteItem,
        incoming: FavoriteItem,
    ): FavoriteItem {
        val aliases = linkedSetOf<String>()
        aliases.addAll(normalizedAliases(existing))
        aliases.addAll(normalizedAliases(incoming))

        // existing's infohash wins when both records have one.
        val infohash = extractInfohash(existing) ?: extractInfohash(incoming)
        if (infohash != null) {
            val infohashUri = canonicalInfohashUri(infohash)
            aliases += infohashUri
        }

        val canonicalUri = when {
            infohash != null -> canonicalInfohashUri(infohash)
            else -> {
                val contentAlias = aliases.firstOrNull { it.startsWith("ixritra:?content_id=") }
                if (contentAlias != null) {
                    return incoming.copy(
                        uri = contentAlias,
                        timestamp = maxOf(existing.timestamp, incoming.timestamp),
                        aliases = aliases.toList(),
                        infohash = infohash,
                        removed = existing.removed && incoming.removed,
                    )
                }
                incoming.uri
            }
        }

        return incoming.copy(
            uri = canonicalUri,
            timestamp = maxOf(existing.timestamp, incoming.timestamp),
            aliases = aliases.toList(),
            infohash = infohash,
            removed = existing.removed && incoming.removed,
        )
    }

    /**
     * An infohash query matches the stored infohash or the infohash alias. A content-id query
     * needs the content-id alias. Any other link needs an exact string match, so a plain https
     * link matches only an entry holding that same string.
     */
    private fun matches(
        item: FavoriteItem,
        query: CanonicalIxriTra,
    ): Boolean {
        val aliases = normalizedAliases(item)

        return when {
            query.infohash != null ->
                extractInfohash(item) == query.infohash ||
                aliases.contains(canonicalInfohashUri(query.infohash))

            query.contentId != null ->
                aliases.contains(canonicalContentIdUri(query.contentId))

            else ->
                aliases.contains(query.canonicalUri)
        }
    }

    /**
     * Always includes the item's own uri in canonical form; empty aliases are skipped.
     */
    private fun normalizedAliases(item: FavoriteItem): Set<String> {
        val aliases = linkedSetOf<String>()
        aliases += canonicalize(item.uri).canonicalUri
        item.aliases.orEmpty().forEach { alias ->
            if (!TextUtils.isEmpty(alias)) {
                aliases += canonicalize(alias).canonicalUri
            }
        }
        return aliases
    }

    private fun migrateAndCanonicalize(): Boolean {
        var changed = false
        items.indices.forEach { index ->
            val before = items[index]
            val after = normalizeForStorage(before)
            // A record saved without an aliases list is rewritten even when normalizing leaves it
            // equal, so every stored entry ends up with a list.
            if (after != before || before.aliases == null) {
                items[index] = after
                changed = true
            }
        }

        return changed
    }

    // Collapses entries with the same identity into one, keeping the newest
    // (preferably active) entry and merging the aliases of all of them.
    private fun dedupeInPlace(): Boolean {
        if (items.isEmpty()) {
            return false
        }

        // Group order follows the first appearance of each key, so a merged entry takes the place
        // of its earliest member.
        val groups = linkedMapOf<String, MutableList<FavoriteItem>>()
        items.forEach { item ->
            val key = identityKey(item)
            groups.getOrPut(key) { mutableListOf() }.add(item)
        }

        // No two entries share a key, so the list is left as is.
        if (groups.size == items.size) {
            return false
        }

        val newItems = mutableListOf<FavoriteItem>()
        var changed = false

        groups.values.forEach { group ->
            if (group.size == 1) {
                newItems += group.first()
                return@forEach
            }

            changed = true

            val hasActive = group.any { !it.removed }
            // Tombstones only add aliases when an active entry exists. For example, active A with
            // timestamp 5 and removed B with timestamp 9 yield A's fields and removed false.
            val source = if (hasActive) {
                group.filter { !it.removed }
            } else {
                group
            }

            // source is never empty, so the fallback to first only satisfies the nullable type.
            val newest = source.maxByOrNull { it.timestamp } ?: source.first()
            val aliases = linkedSetOf<String>()
            var infohash: String? = null

            // The infohash comes from the first member in list order that has one.
            for (item in group) {
                aliases.addAll(normalizedAliases(item))
                if (infohash == null) {
                    infohash = extractInfohash(item)
                }
            }

            if (infohash != null) {
                aliases += canonicalInfohashUri(infohash)
            }

            val uri = when {
                infohash != null -> canonicalInfohashUri(infohash)
                else -> {
                    val contentAlias = aliases.firstOrNull { it.startsWith("ixritra:?content_id=") }
                    contentAlias ?: canonicalize(newest.uri).canonicalUri
                }
            }

            newItems += newest.copy(
                uri = uri,
                aliases = aliases.toList(),
                infohash = infohash,
                removed = !hasActive,
            )
        }

        items = newItems
        return changed
    }

    /**
     * The prefixes keep an infohash, a content id and a raw link with the same text in separate
     * groups.
     */
    private fun identityKey(item: FavoriteItem): String {
        val infohash = extractInfohash(item)
        if (infohash != null) {
            return "ih:$infohash"
        }

        val contentId = extractContentId(item)
        if (contentId != null) {
            return "cid:$contentId"
        }

        return "uri:${canonicalize(item.uri).canonicalUri}"
    }

    /**
     * Checks the stored field first, then the uri, then each alias in order.
     */
    private fun extractInfohash(item: FavoriteItem): String? {
        normalizeSha1(item.infohash)?.let { return it }

        val query = canonicalize(item.uri)
        if (query.infohash != null) {
            return query.infohash
        }

        item.aliases.orEmpty().forEach { alias ->
            val aliasQuery = canonicalize(alias)
            if (aliasQuery.infohash != null) {
                return aliasQuery.infohash
            }
        }

        return null
    }

    private fun extractContentId(item: FavoriteItem): String? {
        val query = canonicalize(item.uri)
        if (query.contentId != null) {
            return query.contentId
        }

        item.aliases.orEmpty().forEach { alias ->
            val aliasQuery = canonicalize(alias)
            if (aliasQuery.contentId != null) {
                return aliasQuery.contentId
            }
        }

        return null
    }

    /**
     * Reduces a link to one of two canonical forms: the infohash form or the content-id form.
     * Non-ixritra links, ids that are not 40 hex chars, and any parsing error all return the
     * input unchanged, so callers never see an exception from here.
     */
    private fun canonicalize(input: String): CanonicalIxriTra {
        if (TextUtils.isEmpty(input)) {
            return CanonicalIxriTra(canonicalUri = input)
        }

        return try {
            // A null result from preprocessUri throws here and is handled by the catch below.
            val uri = IxriTraLinks.preprocessUri(Uri.parse(input))!!
            if (!TextUtils.equals(uri.scheme, "ixritra")) {
                return CanonicalIxriTra(canonicalUri = input)
            }

            val infohash = normalizeSha1(MiscUtils.getQueryParameter(uri, "infohash"))
            if (infohash != null) {
                return CanonicalIxriTra(
                    canonicalUri = canonicalInfohashUri(infohash),
                    infohash = infohash,
                )
            }

            // The id is taken from the content_id parameter, else the host, else the
            // scheme-specific part; leading slashes and spaces are stripped before validation.
            var contentIdParam: String? = MiscUtils.getQueryParameter(uri, "content_id")
            if (contentIdParam.isNullOrEmpty()) {
                contentIdParam = uri.host
            }
            if (contentIdParam.isNullOrEmpty()) {
                contentIdParam = uri.schemeSpecificPart
            }

            val contentId = normalizeSha1(
                contentIdParam
                    ?.trimStart('/')
                    ?.trim()
            )

            if (contentId != null) {
                CanonicalIxriTra(
                    canonicalUri = canonicalContentIdUri(contentId),
                    contentId = contentId,
                )
            } else {
                CanonicalIxriTra(canonicalUri = input)
            }
        } catch (e: Throwable) {
            Logger.e(TAG, "canonicalize:error: ${e.message}")
            CanonicalIxriTra(canonicalUri = input)
        }
    }

    private fun canonicalContentIdUri(contentId: String): String {
        return "ixritra:?content_id=$contentId"
    }

    private fun canonicalInfohashUri(infohash: String): String {
        return "ixritra:?infohash=$infohash"
    }

    /**
     * Accepts only exactly 40 hex characters after trimming and returns them in lower case, so
     * mixed-case copies of one hash compare equal; anything else returns null.
     */
    private fun normalizeSha1(value: String?): String? {
        if (value.isNullOrEmpty()) {
            return null
        }

        val normalized = value.trim()
        if (normalized.length != 40) {
            return null
        }

        for (char in normalized) {
            if (char !in '0'..'9' && char !in 'a'..'f' && char !in 'A'..'F') {
                return null
            }
        }

        return normalized.lowercase()
    }
}

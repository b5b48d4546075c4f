/*
 * Keeps a playback history in the default SharedPreferences as Gson JSON, and folds entries that
 * name the same content under different ixritra URIs into one. Every lookup first reduces URIs
 * through canonicalize, which yields an infohash form, a content-id form, or the input unchanged.
 * Public mutations find items by alias matching, merge them, regroup the whole list by identity
 * key (infohash, then content id, then canonical URI), and write the full list back. The
 * constructor loads stored items and renormalizes and dedupes them. onP2PResolved later ties an
 * input URI to the infohash it resolved to.
 */
package org.ixritra.sdk.controller

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.text.TextUtils

import androidx.preference.PreferenceManager

import com.google.gson.Gson

import java.util.Locale

import kotlin.math.max

import org.ixritra.sdk.model.PlaybackHistory
import org.ixritra.sdk.model.PlaybackHistoryItem
import org.ixritra.sdk.utils.IxriTraLinks
import org.ixritra.sdk.utils.Logger
import org.ixritra.sdk.utils.MiscUtils

class PlaybackHistoryManager(context: Context) {
    companion object {
        const val TAG = "AS/PHM"
        const val PREF_KEY_HISTORY = "playback_history"
    }

    /**
     * Result of canonicalize: at most one of contentId or infohash is set, and both are null when
     * the input was returned unchanged.
     */
    private data class CanonicalIxriTra(
        val canonicalUri: String,
        val contentId: String? = null,
        val infohash: String? = null
    )

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private val gson: Gson = Gson()

    /**
     * In-memory copy of the history; dedupeInPlace and remove replace this list object rather than
     * edit it.
     */
    private var items: MutableList<PlaybackHistoryItem> = mutableListOf()

    /**
     * Loading runs in the constructor, so the stored JSON is read and, if it needed migration,
     * rewritten as soon as the manager is created.
     */
    init {
        // Load from storage
        loadFromStorage()
    }

    /**
     * The first matching item absorbs the new one, and only that one. The dedupe pass afterwards
     * is needed because a merge can give an item an identity key that another item already has.
     * The list is persisted on every call.
     */
    fun add(item: PlaybackHistoryItem) {
        val normalized = normalizeForStorage(item)
        val existingIndex = findIndex(normalized.uri)

        if(existingIndex == -1) {
            Logger.v(TAG, "add: title=${normalized.title} uri=${normalized.uri}")
            items.add(normalized)
        }
        else {
            val merged = mergeItems(items[existingIndex], normalized)
            Logger.v(
                TAG,
                "add: updating existing item: title=${merged.title} uri=${merged.uri} timestamp=${merged.timestamp}"
            )
            items[existingIndex] = merged
        }

        if(dedupeInPlace()) {
            Logger.v(TAG, "add: deduped history after add")
        }

        persist()
    }

    /**
     * Uses the same matching as add, so any alias form of a known item counts as existing.
     */
    fun exists(uri: String): Boolean {
        return findIndex(uri) != -1
    }

    /**
     * Removes every item whose identity key equals that of any match, so a whole group sharing an
     * infohash or content id goes, not just the first hit. Nothing is persisted when nothing
     * matched.
     */
    fun remove(uri: String) {
        val target = canonicalize(uri)
        val matchedIdentities = items
            .filter { matches(it, target) }
            .mapTo(linkedSetOf()) { identityKey(it) }

        Logger.v(TAG, "remove: uri=$uri matchedGroups=${matchedIdentities.size}")
        if (matchedIdentities.isEmpty()) {
            return
        }

        val beforeCount = items.size
        items = items
            .filterNot { identityKey(it) in matchedIdentities }
            .toMutableList()
        Logger.v(TAG, "remove: removed=${beforeCount - items.size}")
        persist()
    }

    /**
     * Returns the index of the first match in list order, or -1.
     */
    private fun findIndex(uri: String): Int {
        val target = canonicalize(uri)
        for ((index, item) in items.withIndex()) {
            if (matches(item, target)) {
                return index
            }
        }
        return -1
    }

    fun clear() {
        items.clear()
        persist()
    }

    fun getAll(): PlaybackHistory {
        return PlaybackHistory(items)
    }

    /**
     * Returns silently unless infohash is exactly 40 hex digits. Each item already tied to the
     * input URI or infohash gains both aliases and takes the input as its uri. Items that then
     * share an "ih:" key collapse in the dedupe step, which sets their uri to the infohash form.
     */
    fun onP2PResolved(inputUri: String, infohash: String) {
        val normalizedInfohash = normalizeSha1(infohash) ?: return
        val canonicalInfohash = canonicalInfohashUri(normalizedInfohash)
        val canonicalInput = canonicalize(inputUri).canonicalUri

        var modified = false
        for (i in items.indices) {
            val item = items[i]
            val aliases = normalizedAliases(item).toMutableSet()
            val itemInfohash = extractInfohash(item)

            // The alias test compares against the infohash URI without data, so an alias carrying
            // &data= does not match it; the infohash comparison covers that case.
            if (aliases.contains(canonicalInput) || aliases.contains(canonicalInfohash) || itemInfohash == normalizedInfohash) {
                aliases.add(canonicalInput)
                aliases.add(canonicalInfohash)
                val updated = item.copy(
                    uri = canonicalInput,
                    aliases = aliases.toList(),
                    infohash = normalizedInfohash
                )
                if (updated != item) {
                    items[i] = updated
                    modified = true
                }
            }
        }

        val deduped = dedupeInPlace()
        if (modified || deduped) {
            persist()
        }
    }

    /**
     * Any failure is logged and swallowed. If parsing throws, items keeps its empty initial list,
     * and nothing is migrated or written back.
     */
    private fun loadFromStorage() {
        try {
            val raw = prefs.getString(PREF_KEY_HISTORY, null)
            if (raw != null) {
                val loaded = gson.fromJson(raw, PlaybackHistory::class.java)
                items = loaded.items.toMutableList()
                Logger.v(TAG, "loadFromStorage: loaded ${items.size} items")
            }

            val migrated = migrateAndCanonicalize()
            val deduped = dedupeInPlace()
            if (migrated || deduped) {
                Logger.v(TAG, "loadFromStorage: migrated=$migrated deduped=$deduped, persist")
                persist()
            }
        } catch (e: Throwable) {
            Logger.e(TAG, "loadFromStorage:error: ${e.message}", e)
        }
    }

    /**
     * The whole list is serialized on each call; apply() commits the edit asynchronously.
     */
    private fun persist() {
        val history = PlaybackHistory(items)
        prefs.edit().putString(PREF_KEY_HISTORY, gson.toJson(history)).apply()
    }

    /**
     * The infohash parsed from the URI wins over the item's infohash field, and a field that is
     * not 40 hex digits is dropped. Aliases come out in this order: canonicalized old aliases, the
     * item's own canonical URI, then the bare infohash URI.
     */
    private fun normalizeForStorage(item: PlaybackHistoryItem): PlaybackHistoryItem {
        val canonical = canonicalize(item.uri)
        val aliases = linkedSetOf<String>()

        item.aliases?.forEach { alias ->
            if (!TextUtils.isEmpty(alias)) {
                aliases.add(canonicalize(alias).canonicalUri)
            }
        }

        aliases.add(canonical.canonicalUri)
        val infohash = canonical.infohash
            ?: normalizeSha1(item.infohash)
        if (infohash != null) {
            aliases.add(canonicalInfohashUri(infohash))
        }

        return item.copy(
            uri = canonical.canonicalUri,
            aliases = aliases.toList(),
            infohash = infohash
        )
    }

    /**
     * Title and other fields come from incoming; only the timestamp takes the larger value.
     * Example: existing has infohash H and timestamp 100, and incoming has no hash and timestamp
     * 200. The result has uri "ixritra:?infohash=" plus H, timestamp 200, and both alias sets.
     * That uri drops any data parameter; the data form stays among the aliases.
     */
    private fun mergeItems(existing: PlaybackHistoryItem, incoming: PlaybackHistoryItem): PlaybackHistoryItem {
        val aliases = linkedSetOf<String>()
        aliases.addAll(normalizedAliases(existing))
        aliases.addAll(normalizedAliases(incoming))

        val infohash = extractInfohash(existing) ?: extractInfohash(incoming)
        if (infohash != null) {
            aliases.add(canonicalInfohashUri(infohash))
        }

        val canonicalUri = when {
            infohash != null -> canonicalInfohashUri(infohash)
            aliases.any { it.startsWith("ixritra:?content_id=") } -> aliases.first { it.startsWith("ixritra:?content_id=") }
            else -> incoming.uri
        }

        return incoming.copy(
            uri = canonicalUri,
            timestamp = max(existing.timestamp, incoming.timestamp),
            aliases = aliases.toList(),
            infohash = infohash
        )
    }

    /**
     * Items stored without an alias list are flagged as changed, so they get rewritten.
     */
    private fun migrateAndCanonicalize(): Boolean {
        var modified = false
        for (index in items.indices) {
            val item = items[index]
            val next = normalizeForStorage(item)
            if (next != item || item.aliases == null) {
                items[index] = next
                modified = true
            }
        }
        return modified
    }

    /**
     * The kind of target decides the test. An infohash target matches only on the item's infohash
     * or the bare infohash alias, and a content-id target only on the content-id alias. Any other
     * target needs its exact canonical string among the aliases.
     */
    private fun matches(item: PlaybackHistoryItem, target: CanonicalIxriTra): Boolean {
        val aliases = normalizedAliases(item)
        if (target.infohash != null) {
            return extractInfohash(item) == target.infohash || aliases.contains(canonicalInfohashUri(target.infohash))
        }
        if (target.contentId != null) {
            val targetContentIdUri = canonicalContentIdUri(target.contentId)
            return aliases.contains(targetContentIdUri)
        }
        return aliases.contains(target.canonicalUri)
    }

    /**
     * Recomputed on each call: the canonical uri comes first, then canonicalized non-empty
     * aliases, without duplicates.
     */
    private fun normalizedAliases(item: PlaybackHistoryItem): Set<String> {
        val aliases = linkedSetOf<String>()
        aliases.add(canonicalize(item.uri).canonicalUri)
        item.aliases?.forEach { alias ->
            if (!TextUtils.isEmpty(alias)) {
                aliases.add(canonicalize(alias).canonicalUri)
            }
        }
        return aliases
    }

    /**
     * Groups keep the position of their first member. A merged group takes its fields from the
     * newest member, with ties going to the earliest, and the infohash from the first member that
     * has one. The list is left untouched when every key is distinct.
     */
    private fun dedupeInPlace(): Boolean {
        if (items.isEmpty()) {
            return false
        }

        val grouped = linkedMapOf<String, MutableList<PlaybackHistoryItem>>()
        for (item in items) {
            val key = identityKey(item)
            grouped.getOrPut(key) { mutableListOf() }.add(item)
        }

        if (grouped.size == items.size) {
            return false
        }

        val deduped = ArrayList<PlaybackHistoryItem>(grouped.size)
        var modified = false
        for ((_, group) in grouped) {
            if (group.size == 1) {
                deduped.add(group[0])
                continue
            }

            modified = true
            val newest = group.maxBy { it.timestamp }
            val aliases = linkedSetOf<String>()
            var infohash: String? = null
            for (item in group) {
                aliases.addAll(normalizedAliases(item))
                if (infohash == null) {
                    infohash = extractInfohash(item)
                }
            }
            if (infohash != null) {
                aliases.add(canonicalInfohashUri(infohash))
            }

            val canonicalUri = when {
                infohash != null -> canonicalInfohashUri(infohash)
                aliases.any { it.startsWith("ixritra:?content_id=") } -> aliases.first { it.startsWith("ixritra:?content_id=") }
                else -> canonicalize(newest.uri).canonicalUri
            }

            deduped.add(
                newest.copy(
                    uri = canonicalUri,
                    aliases = aliases.toList(),
                    infohash = infohash
                )
            )
        }

        items = deduped
        return modified
    }

    /**
     * The prefixes keep the three kinds of key apart. Example: an item with infohash H gets "ih:"
     * plus H in lowercase, whatever its uri.
     */
    private fun identityKey(item: PlaybackHistoryItem): String {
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
     * Checks the infohash field, then the uri, then aliases in order, and returns the first valid
     * hash.
     */
    private fun extractInfohash(item: PlaybackHistoryItem): String? {
        val direct = normalizeSha1(item.infohash)
        if (direct != null) {
            return direct
        }

        val canonical = canonicalize(item.uri)
        if (canonical.infohash != null) {
            return canonical.infohash
        }

        item.aliases?.forEach { alias ->
            val parsed = canonicalize(alias)
            if (parsed.infohash != null) {
                return parsed.infohash
            }
        }

        return null
    }

    /**
     * Unlike infohashes, there is no stored field to check, so only the uri and then the aliases
     * are parsed.
     */
    private fun extractContentId(item: PlaybackHistoryItem): String? {
        val canonical = canonicalize(item.uri)
        if (canonical.contentId != null) {
            return canonical.contentId
        }

        item.aliases?.forEach { alias ->
            val parsed = canonicalize(alias)
            if (parsed.contentId != null) {
                return parsed.contentId
            }
        }

        return null
    }

    /**
     * Anything that is not an ixritra URI, or fails to parse, comes back unchanged as its own
     * canonical form. Only a value of exactly 40 hex digits becomes an infohash or content id.
     */
    private fun canonicalize(input: String): CanonicalIxriTra {
        if (TextUtils.isEmpty(input)) {
            return CanonicalIxriTra(input)
        }

        try {
            val uri = IxriTraLinks.preprocessUri(Uri.parse(input))
            if (!TextUtils.equals(uri.scheme, "ixritra")) {
                return CanonicalIxriTra(input)
            }

            val infohash = normalizeSha1(MiscUtils.getQueryParameter(uri, "infohash"))
            if (infohash != null) {
                val data = MiscUtils.getQueryParameter(uri, "data")
                // The data parameter stays in the canonical form, so two infohash links with
                // different data canonicalize to different strings.
                return CanonicalIxriTra(canonicalInfohashUri(infohash, data), infohash = infohash)
            }

            // The content id comes from the content_id parameter; if that is empty, the host; if
            // that is empty too, the scheme-specific part. Leading slashes and surrounding
            // whitespace are then removed.
            val rawIdentitySource = MiscUtils.getQueryParameter(uri, "content_id")
                .ifNullOrEmpty { uri.host.ifNullOrEmpty { uri.schemeSpecificPart } }
                ?.trimStart('/')
                ?.trim()
            val contentId = normalizeSha1(rawIdentitySource)
            if (contentId != null) {
                return CanonicalIxriTra(canonicalContentIdUri(contentId), contentId = contentId)
            }
        } catch (e: Throwable) {
            Logger.e(TAG, "canonicalize:error: ${e.message}")
        }

        return CanonicalIxriTra(input)
    }

    private fun canonicalContentIdUri(contentId: String): String {
        return "ixritra:?content_id=$contentId"
    }

    /**
     * The data value is percent-encoded with Uri.encode. With no data, the result is the bare
     * infohash URI used for aliases and uri fields.
     */
    private fun canonicalInfohashUri(infohash: String, data: String? = null): String {
        val builder = StringBuilder("ixritra:?infohash=$infohash")
        if (data != null) {
            builder.append("&data=")
            builder.append(Uri.encode(data))
        }
        return builder.toString()
    }

    /**
     * Returns null unless the trimmed value is exactly 40 hex digits. Lowercasing with Locale.ROOT
     * makes the same hash in different cases compare equal.
     */
    private fun normalizeSha1(value: String?): String? {
        if (value.isNullOrEmpty()) {
            return null
        }

        val normalized = value.trim()
        if (normalized.length != 40) {
            return null
        }

        if (!normalized.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            return null
        }

        return normalized.lowercase(Locale.ROOT)
    }

    /**
     * Treats an empty string like null, so the fallback chain in canonicalize moves on past empty
     * parts.
     */
    private fun String?.ifNullOrEmpty(block: () -> String?): String? {
        return if (this.isNullOrEmpty()) block() else this
    }
}

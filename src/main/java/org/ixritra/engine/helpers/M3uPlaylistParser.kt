/*
 * Turns M3U playlist text into M3uPlaylistItem entries. parse walks the lines and hands each
 * #EXTINF line to parseExtinfLine, which returns the duration, attribute tags and title. parse
 * pairs that result with the next line that is not a directive, which becomes the URL.
 * indexOfUnquotedComma marks where the attributes end and the title begins.
 */
package org.ixritra.engine.helpers

import org.ixritra.engine.model.M3uPlaylistItem
import org.ixritra.engine.model.M3uPlaylistTag
import org.ixritra.sdk.utils.Logger

object M3uPlaylistParser {
    private val TAG = "AS/M3uParser"

    private data class ExtinfData(
        val duration: Int,
        val tags: List<M3uPlaylistTag>,
        val title: String
    )

    fun parse(playlistContent: String): List<M3uPlaylistItem> {
        val items = mutableListOf<M3uPlaylistItem>()

        /**
         * Leading whitespace is allowed, but input without the #EXTM3U header gives an empty list.
         */
        if (!playlistContent.trim().startsWith("#EXTM3U")) {
            Logger.e(TAG, "parse: not an M3U playlist")
            return items
        }

        /**
         * Each line is trimmed before use, so a trailing carriage return from CRLF input does not
         * matter.
         */
        val lines = playlistContent.split("\n")
        var i = 0

        while (i < lines.size) {
            val line = lines[i].trim()

            // Any line that is not part of an #EXTINF entry is ignored, including a URL with no
            // #EXTINF before it.
            if (line.startsWith("#EXTINF")) {
                // Parse EXTINF line
                val extinfData = parseExtinfLine(line)

                // Find the next non-empty line (the URL)
                do {
                    // Blank lines and directives between #EXTINF and its URL are skipped. If
                    // another #EXTINF comes first, the entry is dropped and that line is parsed
                    // next.
                    i++
                } while (i < lines.size && (lines[i].trim().isEmpty() ||
                    (lines[i].trim().startsWith("#") && !lines[i].trim().startsWith("#EXTINF"))))

                // Skipping the increment at the bottom makes the next iteration parse this #EXTINF
                // line as a new entry.
                if (i < lines.size && lines[i].trim().startsWith("#EXTINF")) {
                    continue
                }

                // If the input ends here, the pending entry is dropped.
                if (i < lines.size) {
                    val url = lines[i].trim()

                    // Accept any non-empty line that is not a directive
                    if (url.isNotEmpty() && !url.startsWith("#")) {
                        if (url.startsWith("http://") && url.contains("/ace/getstream")) {
                            // ace/getstream URLs are kept like any other entry
                        }
                        items.add(M3uPlaylistItem(
                            extinfData.title,
                            url,
                            extinfData.duration,
                            extinfData.tags,
                            null,
                        ))
                    }
                }
            }

            // After an entry, this steps past its URL line.
            i++
        }

        Logger.v(TAG, "parse: parsed ${items.size} items")

        return items
    }

    /**
     * Example: '#EXTINF:-1 tvg-id="a" group-title="News, Sports",Channel 1' gives duration -1, the
     * tags tvg-id=a and group-title=News, Sports, and the title Channel 1.
     */
    private fun parseExtinfLine(extinfLine: String): ExtinfData {
        var remaining = extinfLine.substringAfter("#EXTINF").trim()

        var duration = -1

        val durationPattern = Regex("^:(-?\\d+)")
        val durationMatch = durationPattern.find(remaining)
        if (durationMatch != null) {
            // -1 means no duration was given, and a number too large for Int, such as
            // :99999999999, also falls back to -1.
            duration = durationMatch.groupValues[1].toIntOrNull() ?: -1
            remaining = remaining.substringAfter(durationMatch.value).trim()
        } else {
            // This handles forms like '#EXTINF:,Title', where the colon has no number after it.
            if (remaining.startsWith(":")) {
                remaining = remaining.substring(1).trim()
            }
        }

        val tags = mutableListOf<M3uPlaylistTag>()
        // Only the first comma outside a quoted attribute value splits attributes from the
        // title, so later commas stay in the title.
        val commaIndex = indexOfUnquotedComma(remaining)

        val title: String
        if (commaIndex >= 0) {
            val tagsPart = remaining.substring(0, commaIndex).trim()
            // A value must be wrapped in matching quotes and cannot contain either quote
            // character, so unquoted attributes are not collected.
            val tagPattern = Regex("([\\w-]+)=([\"'])([^\"']*)\\2")

            var pos = 0
            while (true) {
                val match = tagPattern.find(tagsPart, pos) ?: break
                val key = match.groupValues[1]
                val value = match.groupValues[3]
                tags.add(M3uPlaylistTag(key, value))
                pos = match.range.last + 1
            }

            // An empty title, as in '#EXTINF:-1,', becomes Untitled.
            title = remaining.substring(commaIndex + 1).trim().ifEmpty { "Untitled" }
        } else {
            // Without a comma, no tags are read and any attribute text stays in the title.
            title = remaining.trim().ifEmpty { "Untitled" }
        }

        return ExtinfData(duration, tags, title)
    }

    /**
     * A quote opens only directly after '=', and commas are ignored until the same quote character
     * closes it. For name="a,b",T this returns 10, and it returns -1 when there is no such comma.
     */
    private fun indexOfUnquotedComma(text: String): Int {
        var quote: Char? = null
        for ((index, c) in text.withIndex()) {
            if (quote != null) {
                if (c == quote) quote = null
            } else if ((c == '"' || c == '\'') && index > 0 && text[index - 1] == '=') {
                quote = c
            } else if (c == ',') {
                return index
            }
        }
        return -1
    }
}

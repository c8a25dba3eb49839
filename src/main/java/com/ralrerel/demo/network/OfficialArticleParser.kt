/*
 * Turns an article's HTML page into a TingArticle with timed subtitles, or into a lighter
 * OfficialArticleSummary. parse finds the object literal assigned to `var translate`, reads its
 * subtitles array, and cleans each line's text. It then takes word timings as offsets into that
 * cleaned text and settles each line's start and end from bracketed timestamps, falling back to
 * word timings. Title and source come from the page <title>, split around a fixed suffix.
 * parseSummary reads title and image from title and meta tags and calls parse only for the
 * duration; the object keeps no state.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import com.ralrerel.demo.model.TingWord
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object OfficialArticleParser {
    fun parse(
        id: String,
        fallbackTitle: String,
        html: String,
    ): TingArticle {
        // Throws IllegalStateException if no `translate` object is found, and JSONObject throws on
        // malformed JSON; parseSummary catches both through runCatching.
        val payload = JSONObject(extractTranslateJson(html))
        val sourceLines = payload.optJSONArray("subtitles")
            ?: throw IllegalStateException("\u539f\u7248\u9875\u9762\u6ca1\u6709\u5b57\u5e55\u6570\u636e")
        // Non-object entries and lines whose cleaned text is blank are skipped, so each subtitle's
        // index, taken from the list's current size, counts only kept lines.
        val parsed = buildList(sourceLines.length()) {
            for (index in 0 until sourceLines.length()) {
                val line = sourceLines.optJSONObject(index) ?: continue
                val text = cleanText(line.optString("origintext"))
                if (text.isBlank()) continue
                val translation = cleanText(line.optString("translation"))
                val timestamps = line.optJSONArray("timestamps")
                val startText = timestamps?.optString(0).orEmpty()
                val endText = timestamps?.optString(1).orEmpty()
                val words = buildList(line.optJSONArray("words")?.length() ?: 0) {
                    val wordJson = line.optJSONArray("words") ?: return@buildList
                    for (wordIndex in 0 until wordJson.length()) {
                        val word = wordJson.optJSONObject(wordIndex) ?: continue
                        val wordStart = word.optInt("offset", -1)
                        val wordLength = word.optInt("length", -1)
                        // A fractional start is truncated toward zero by toLong.
                        val wordStartMs = word.optDouble("start", -1.0).toLong()
                        // Entries missing a field (defaults of -1) or reaching past the cleaned
                        // text are dropped; offset 4 with length 3 on a 6-character line is
                        // skipped because 7 > 6.
                        if (wordStart < 0 || wordLength <= 0 || wordStartMs < 0 || wordStart+wordLength > text.length) continue
                        add(
                            TingWord(
                                text = text.substring(wordStart, wordStart+wordLength),
                                offset = wordStart,
                                length = wordLength,
                                startMs = wordStartMs,
                            ),
                        )
                    }
                }
                // With no usable start timestamp, the first kept word's start is used; a line with
                // neither is dropped entirely.
                val startMs = parseTimestamp(startText) ?: words.firstOrNull()?.startMs ?: continue
                // The fallback scans all raw word entries, including those dropped above, for the
                // largest next_start, then uses -1.
                val endMs =
                    parseTimestamp(endText)
                        ?: line.optJSONArray("words")?.maxOfNext()
                        ?: -1L
                // Coercing the end keeps it after the start: with the -1 fallback and a start of
                // 2000, endMs becomes 2001.
                add(
                    TingSubtitle(
                        index = size,
                        origin = text,
                        translation = translation,
                        startMs = startMs,
                        endMs = endMs.coerceAtLeast(startMs + 1L),
                        words = words,
                    ),
                )
            }
        }
        if (parsed.isEmpty()) throw IllegalStateException("\u539f\u7248\u9875\u9762\u8fd4\u56de\u4e86\u7a7a\u5b57\u5e55")

        val parsedPageTitle = pageTitle(html)
        // A non-blank fallbackTitle wins; otherwise the page title before the fixed suffix is
        // used, then the fixed default.
        val title =
            fallbackTitle.trim().ifBlank {
                parsedPageTitle.substringBefore(" | \u6bcf\u65e5\u82f1\u8bed\u542c\u529b").trim()
            }.ifBlank { "\u6bcf\u65e5\u82f1\u8bed\u542c\u529b" }
        // Source is whatever the page title holds after the title; a page title of "Story BBC"
        // plus the suffix, with title "Story", gives "BBC".
        val source =
            parsedPageTitle
                .substringBefore(" | \u6bcf\u65e5\u82f1\u8bed\u542c\u529b")
                .removePrefix(title)
                .trim()
                .ifBlank { "\u6bcf\u65e5\u82f1\u8bed\u542c\u529b" }

        return TingArticle(
            uuid = id.lowercase(Locale.US),
            title = title,
            source = source,
            durationMs = parsed.maxOf { it.endMs },
            subtitles = parsed,
        )
    }

    internal fun parseSummary(
        id: String,
        html: String,
    ): OfficialArticleSummary {
        val title = pageTitle(html).substringBefore(" | \u6bcf\u65e5\u82f1\u8bed\u542c\u529b").trim()
            .ifBlank { "\u6bcf\u65e5\u82f1\u8bed\u542c\u529b" }
        val imageUrl =
            Regex("<meta\\b[^>]*>", RegexOption.IGNORE_CASE)
                .findAll(html)
                .firstNotNullOfOrNull { match ->
                    val tag = match.value
                    // The key comes from property, or from name when property is absent, and the
                    // first meta tag whose key equals og:image, ignoring case, supplies its
                    // content.
                    val key = attribute(tag, "property").ifBlank { attribute(tag, "name") }
                    attribute(tag, "content").takeIf { key.equals("og:image", true) }
                }.orEmpty()
                .ifBlank {
                    // With no og:image, the first quoted poster attribute anywhere in the page is
                    // used.
                    Regex("\\bposter\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
                        .find(html)
                        ?.groupValues
                        ?.get(2)
                        .orEmpty()
                }
        val resolvedImage =
            decodeAttribute(imageUrl).let { value ->
                if (value.startsWith("//")) "https:$value" else value
            }.ifBlank {
                val resourceId = id.lowercase(Locale.US)
                "https://static-sq.esdict.cn/VideoPool/${resourceId.take(2)}/$resourceId/index.png"
            }
        // Runs a full parse just for the duration; any failure yields 0.
        val durationMs = runCatching { parse(id, title, html).durationMs }.getOrDefault(0L)

        return OfficialArticleSummary(
            uuid = id.lowercase(Locale.US),
            title = title,
            imageUrl = resolvedImage,
            durationMs = durationMs,
        )
    }

    /**
     * Accepts "mm:ss" or "hh:mm:ss", optionally bracketed, with a fraction after '.' or ',';
     * "[01:02.5]" pads "5" to 500 and gives 60000 + 2000 + 500 = 62500, while other part counts or
     * non-numeric fields return null.
     */
    internal fun parseTimestamp(raw: String): Long? {
        val value = raw.trim().removePrefix("[").removeSuffix("]")
        if (value.isBlank()) return null
        val parts = value.split(':')
        if (parts.size !in 2..3) return null
        val secondParts = parts.last().replace(',', '.').split('.', limit = 2)
        val seconds = secondParts[0].toLongOrNull() ?: return null
        val milliseconds =
            secondParts.getOrNull(1)?.take(3)?.padEnd(3, '0')?.toLongOrNull() ?: 0L
        val minutes = parts[parts.lastIndex-1].toLongOrNull() ?: return null
        val hours = if (parts.size == 3) parts[0].toLongOrNull() ?: return null else 0L
        return hours*3_600_000L +
            minutes*60_000L +
            seconds*1_000L +
            milliseconds
    }

    /**
     * Entries without next_start count as -1; null is returned only for an empty array.
     */
    private fun JSONArray.maxOfNext(): Long? =
        (0 until length()).maxOfOrNull { index ->
            optJSONObject(index)?.optDouble("next_start", -1.0)?.toLong() ?: -1L
        }

    private fun extractTranslateJson(html: String): String {
        val assignment =
            Regex("""\bvar\s+translate\s*=""", RegexOption.IGNORE_CASE)
                .find(html) ?: throw IllegalStateException("\u539f\u7248\u9875\u9762\u6ca1\u6709 translate \u65f6\u95f4\u8f74")
        // The object starts at the first '{' after the first `var translate =` match.
        val start = html.indexOf('{', assignment.range.last+1)
        if (start < 0) {
            throw IllegalStateException("")
        }

        // Walk to the matching closing brace, ignoring braces inside quoted strings.
        var depth = 0
        // Holds the open quote character while inside a string; escaped makes the next character
        // ignored, so \" does not close the string.
        var quote: Char? = null
        var escaped = false
        for (index in start until html.length) {
            val char = html[index]
            if (quote != null) {
                when {
                    escaped -> escaped = false
                    char == '\\' -> escaped = true
                    char == quote -> quote = null
                }
                continue
            }
            // Braces are counted only outside quotes, and the substring returned ends at the brace
            // that brings depth back to 0.
            when (char) {
                '"', '\'' -> quote = char
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return html.substring(start, index + 1)
                }
            }
        }

        throw IllegalStateException("")
    }

    /**
     * Tags are removed before entities are decoded, and &amp; is decoded last, so "&amp;lt;"
     * becomes "&lt;" rather than "<".
     */
    private fun cleanText(value: String): String =
        value.replace(Regex("<[^>]+>"), "")
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)
            .replace("&lt;", "<", ignoreCase = true)
            .replace("&gt;", ">", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .trim()

    /**
     * Takes the first title element, which may span lines; yields an empty string when there is
     * none.
     */
    private fun pageTitle(html: String): String =
        Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
            .find(html)
            ?.groupValues
            ?.get(1)
            ?.let(::cleanText)
            .orEmpty()

    /**
     * Returns the first value wrapped in matching quotes; unquoted values are not matched and give
     * an empty string.
     */
    private fun attribute(
        tag: String,
        name: String,
    ): String =
        Regex("\\b" + Regex.escape(name) + "\\s*=\\s*([\"'])(.*?)\\1", RegexOption.IGNORE_CASE)
            .find(tag)
            ?.groupValues
            ?.get(2)
            .orEmpty()

    /**
     * Decodes only three entities and, unlike cleanText, leaves tags in place.
     */
    private fun decodeAttribute(value: String): String =
        value.replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .trim()
}

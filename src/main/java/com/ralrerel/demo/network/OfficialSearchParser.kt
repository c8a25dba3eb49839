/*
 * Turns search-service JSON into a search configuration (hot words and filters) and into pages of
 * result groups. Both entry points accept either a response wrapped in a "data" object or the bare
 * object. All display text goes through clean, which strips tags, decodes a few entities and
 * collapses whitespace. Missing arrays and non-object entries are skipped, and lists are
 * deduplicated before being capped.
 */
package com.ralrerel.demo.network

import org.json.JSONArray
import org.json.JSONObject

object OfficialSearchParser {
    private val HTML_TAG = Regex("<[^>]+>")
    private val WHITESPACE = Regex("\\s+")
    private val FILTER_TYPE = Regex("[A-Za-z0-9_-]{1,64}")
    private const val MAX_HOTWORDS = 30
    private const val MAX_FILTERS = 12
    private const val MAX_FILTER_OPTIONS = 50
    private const val MAX_FILTER_VALUE_LENGTH = 256
    private const val MAX_DISPLAY_LENGTH = 120

    fun parseConfig(response: JSONObject): OfficialSearchConfig {
        // Falls back to the response itself when it has no "data" object.
        val data = response.optJSONObject("data") ?: response
        // Hot words that are blank after cleaning are dropped, and duplicates are removed before
        // the cap, so up to 30 distinct words are kept.
        val hotwords = data.optJSONArray("hotwords").objects()
            .mapNotNull { json -> clean(json.optString("title")).takeIf { it.isNotBlank() } }
            .distinct()
            .take(MAX_HOTWORDS)
            .toList()
        val filters = data.optJSONArray("filters").objects()
            .mapNotNull { json ->
                val type = json.optString("type").trim()
                // A filter type must match the same pattern the request factory enforces, so a
                // parsed type can be sent back in a search.
                if (!FILTER_TYPE.matches(type)) return@mapNotNull null
                val options = json.optJSONArray("items").objects()
                    .mapNotNull { item ->
                        val key = item.optString("key").trim()
                        val display = clean(item.optString("display"))
                        // Overlong keys are rejected, because the key is what gets sent back. An
                        // overlong display text is only truncated to 120 characters.
                        if (key.isBlank() || key.length > MAX_FILTER_VALUE_LENGTH || display.isBlank()) {
                            null
                        } else {
                            OfficialSearchFilterOption(key, display.take(MAX_DISPLAY_LENGTH))
                        }
                    }
                    .distinctBy { it.key }
                    .take(MAX_FILTER_OPTIONS)
                    .toList()
                // A filter with no usable options is dropped entirely.
                if (options.isEmpty()) {
                    null
                } else {
                    OfficialSearchFilter(
                        type = type,
                        title = clean(json.optString("title")).ifBlank { type }.take(MAX_DISPLAY_LENGTH),
                        multiCheck = json.optBoolean("multiCheck", false),
                        options = options
                    )
                }
            }
            .distinctBy { it.type }
            .take(MAX_FILTERS)
            .toList()
        return OfficialSearchConfig(hotwords, filters)
    }

    fun parsePage(response: JSONObject): OfficialSearchPage {
        val data = response.optJSONObject("data") ?: response
        // A single group object yields a one-group page. Otherwise only entries of "items" that
        // carry "classification" become groups.
        return if (data.has("classification")) {
            OfficialSearchPage(listOf(parseGroup(data)))
        } else {
            OfficialSearchPage(
                data.optJSONArray("items").objects()
                    .filter { it.has("classification") }
                    .map(::parseGroup)
                    .toList()
            )
        }
    }

    private fun parseGroup(json: JSONObject): OfficialSearchGroup {
        val classification = json.optInt("classification", 0)
        val items = json.optJSONArray("items").objects()
            .map(::parseItem)
            .toList()
        return OfficialSearchGroup(
            name = clean(json.optString("name")).takeIf { it.isNotBlank() }
                ?: classificationName(classification),
            classification = classification,
            currentPage = json.optionalInt("cur_page"),
            showMore = json.optBoolean("show_more", false),
            totalCount = json.optInt("total_count", items.size).coerceAtLeast(items.size),
            items = items
        )
    }

    /**
     * Missing string fields read as empty strings, so firstNonBlank picks the first present value.
     * Image prefers the thumbnail, time prefers create_time, and a blank title gets a fixed
     * placeholder.
     */
    internal fun parseItem(json: JSONObject): OfficialSearchItem = OfficialSearchItem(
        uuid = json.optString("uuid").trim(),
        title = clean(json.optString("title")).ifBlank { "未命名内容" },
        excerpt = clean(json.optString("excerpt")),
        imageUrl = firstNonBlank(
            json.optString("image_url_thumbnail"),
            json.optString("image_url_origin")
        ),
        sourceUrl = json.optString("source_url").trim(),
        itemType = json.optInt("item_type", -1),
        childCount = json.optionalInt("child_count"),
        durationMillis = json.optionalLong("duration"),
        fileSizeBytes = json.optionalLong("file_size"),
        viewCount = json.optionalLong("view_count"),
        createTime = firstNonBlank(
            json.optString("create_time"),
            json.optString("actual_sort_time"),
            json.optString("sort_time")
        ),
        authorName = clean(
            firstNonBlank(
                json.optString("author_name"),
                json.optJSONObject("author_info")?.optString("nick_name").orEmpty(),
                json.optString("nickname"),
                json.optString("username")
            )
        )
    )

    /**
     * Returns null for a missing or JSON-null field, so an absent value is not confused with 0.
     */
    private fun JSONObject.optionalInt(name: String): Int? =
        if (has(name) && !isNull(name)) optInt(name) else null

    private fun JSONObject.optionalLong(name: String): Long? =
        if (has(name) && !isNull(name)) optLong(name) else null

    /**
     * Lazily yields only the object elements; a null array yields nothing.
     */
    private fun JSONArray?.objects(): Sequence<JSONObject> = sequence {
        if (this@objects == null) return@sequence
        for (index in 0 until length()) {
            optJSONObject(index)?.let { yield(it) }
        }
    }

    /**
     * Only the chosen value is trimmed; if all are blank the result is empty.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }?.trim().orEmpty()

    private fun classificationName(value: Int): String = when (value) {
        CLASSIFICATION_CHANNEL -> "频道"
        CLASSIFICATION_ARTICLE -> "文章"
        else -> "搜索结果"
    }

    /**
     * Tags are replaced with a space so neighbouring words don't merge. &amp; is decoded last, so
     * "&amp;lt;" becomes "&lt;" rather than "<".
     */
    private fun clean(value: String): String = value
        .replace(HTML_TAG, " ")
        .replace("&quot;", "\"", ignoreCase = true)
        .replace("&#39;", "'", ignoreCase = true)
        .replace("&lt;", "<", ignoreCase = true)
        .replace("&gt;", ">", ignoreCase = true)
        .replace("&amp;", "&", ignoreCase = true)
        .replace(WHITESPACE, " ")
        .trim()
}

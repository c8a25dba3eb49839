/*
 * Turns a home-page JSON response into an OfficialHome made of categories, hero articles,
 * shortcuts, channel sections, ads and leaderboards. parseHome reads each JSON array through
 * objects(), which yields only object elements. Each entry's text is cleaned, entries without a
 * title or image are dropped, and each list is then capped by a size constant. Optional numbers
 * come through optionalInt and optionalLong, so a missing value stays null instead of becoming
 * zero.
 */
package com.ralrerel.demo.network

import org.json.JSONArray
import org.json.JSONObject

object OfficialHomeParser {

    /**
     * Each tag becomes a space, not nothing, so "a<br>b" cleans to "a b" rather than "ab".
     */
    private val htmlTag = Regex("<[^>]+>")
    /**
     * Applied last in clean, so runs of spaces left by removed tags collapse into one.
     */
    private val whitespace = Regex("\\s+")

    fun parseHome(response: JSONObject): OfficialHome {
        // Falls back to the top-level object when there is no "data" wrapper, so both wrapped and
        // bare payloads parse.
        val root = response.optJSONObject("data") ?: response
        val categoryInfo = root.optJSONObject("categoryInfo")
        // A missing categoryInfo or categories array gives an empty sequence. Because filter runs
        // before take, up to 12 titled categories are kept even when blank ones come first.
        val categories = categoryInfo?.optJSONArray("categories").objects()
            .map { item ->
                OfficialHomeCategory(
                    uuid = item.optString("uuid").trim(),
                    title = item.optString("title").clean(),
                    actionData = item.optString("action_data").trim(),
                    itemAction = item.optInt("item_action"),
                )
            }
            .filter { it.title.isNotBlank() }
            .take(MAX_CATEGORIES)
            .toList()

        // Hero articles prefer the full-size image and fall back to the thumbnail.
        val heroArticles = root.optJSONArray("recommendArticle").objects()
            .map { it.parseItem(preferOrigin = true) }
            .filter { it.title.isNotBlank() }
            .take(MAX_HERO_ARTICLES)
            .toList()

        // Shortcuts prefer the thumbnail and fall back to the full-size image.
        val shortcuts = root.optJSONArray("recommendExtend").objects()
            .map { it.parseItem(preferOrigin = false) }
            .filter { it.title.isNotBlank() }
            .take(MAX_SHORTCUTS)
            .toList()

        // take follows mapNotNull, so the cap of 20 counts only sections that still have channels.
        val sections = root.optJSONArray("recommendTag").objects()
            .mapNotNull { tag ->
                val channels = tag.optJSONArray("channel_list").objects()
                    .map { channel ->
                        OfficialHomeChannel(
                            channel = OfficialChannelParser.parseChannel(channel),
                            playCount = channel.optionalLong("download_count"),
                        )
                    }
                    .filter { it.channel.title.isNotBlank() }
                    .take(MAX_CHANNELS_PER_SECTION)
                    .toList()
                // A tag whose channels all lack titles yields no section at all.
                if (channels.isEmpty()) {
                    null
                } else {
                    OfficialHomeSection(
                        uuid = tag.optString("uuid").trim(),
                        title = tag.optString("title").clean().ifBlank { "推荐" },
                        channels = channels,
                    )
                }
            }
            .take(MAX_SECTIONS)
            .toList()

        // Ads without an image URL are dropped. Their position stays null when absent or
        // unparseable.
        val ads = root.optJSONArray("ads").objects()
            .map { ad ->
                OfficialHomeAd(
                    title = ad.optString("title").clean(),
                    imageUrl = ad.optString("image_url").trim(),
                    sourceUrl = ad.optString("source_url").trim(),
                    position = ad.optionalInt("position"),
                )
            }
            .filter { it.imageUrl.isNotBlank() }
            .take(MAX_ADS)
            .toList()

        val leaderboardRoot = root.optJSONObject("leaderboard")
        // A board is kept only with a non-blank title and at least one non-blank item title.
        val leaderboards = leaderboardRoot?.optJSONArray("leaderboards").objects()
            .mapNotNull { board ->
                val title = board.optString("title").clean()
                val items = board.optJSONArray("items").objects()
                    .map { it.optString("title").clean() }
                    .filter { it.isNotBlank() }
                    .take(MAX_LEADERBOARD_ITEMS)
                    .toList()
                if (title.isBlank() || items.isEmpty()) {
                    null
                } else {
                    OfficialHomeLeaderboard(
                        uuid = board.optString("uuid").trim(),
                        title = title,
                        itemTitles = items,
                    )
                }
            }
            .take(MAX_LEADERBOARDS)
            .toList()

        return OfficialHome(
            searchPlaceholder = root.optJSONObject("config")?.optString("search_placeholder").orEmpty().clean(),
            categories = categories,
            heroArticles = heroArticles,
            shortcuts = shortcuts,
            sections = sections,
            ads = ads,
            leaderboards = leaderboards,
            leaderboardPosition = leaderboardRoot?.optionalInt("position"),
        )
    }

    /**
     * Both URL fields are trimmed first, so a whitespace-only preferred URL still triggers the
     * fallback.
     */
    private fun JSONObject.parseItem(preferOrigin: Boolean): OfficialHomeItem =
        OfficialHomeItem(
            uuid = optString("uuid").trim(),
            title = optString("title").clean(),
            imageUrl = if (preferOrigin) {
                optString("image_url_origin").trim().ifBlank { optString("image_url_thumbnail").trim() }
            } else {
                optString("image_url_thumbnail").trim().ifBlank { optString("image_url_origin").trim() }
            },
            sourceUrl = optString("source_url").trim(),
            itemType = optInt("item_type"),
            itemAction = optInt("item_action"),
        )

    /**
     * A number is truncated (3.7 gives 3), a numeric string is parsed ("3" gives 3), and other
     * strings or types give null.
     */
    private fun JSONObject.optionalInt(name: String): Int? =
        if (!has(name) || isNull(name)) {
            null
        } else {
            when (val raw = opt(name)) {
                is Number -> raw.toInt()
                is String -> raw.toIntOrNull()
                else -> null
            }
        }

    /**
     * Works like optionalInt but keeps large counts, so "12000" gives 12000 and "abc" gives null.
     */
    private fun JSONObject.optionalLong(name: String): Long? =
        if (!has(name) || isNull(name)) {
            null
        } else {
            when (val raw = opt(name)) {
                is Number -> raw.toLong()
                is String -> raw.toLongOrNull()
                else -> null
            }
        }

    // Strips HTML tags, decodes a few common entities and collapses whitespace.
    private fun String.clean(): String =
        replace(htmlTag, " ")
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("&#39;", "'", ignoreCase = true)
            .replace("&lt;", "<", ignoreCase = true)
            .replace("&gt;", ">", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)
            .replace(whitespace, " ")
            .trim()

    /**
     * The sequence is lazy, so a later take stops reading the array early. Elements that are not
     * JSON objects are skipped.
     */
    private fun JSONArray?.objects(): Sequence<JSONObject> = sequence {
        if (this@objects == null) {
            return@sequence
        }
        for (index in 0 until length()) {
            val item = optJSONObject(index)
            if (item != null) {
                yield(item)
            }
        }
    }

    /**
     * All caps count entries that remain after blank entries are filtered out.
     */
    private const val MAX_CATEGORIES = 12
    private const val MAX_HERO_ARTICLES = 12
    private const val MAX_SHORTCUTS = 10
    private const val MAX_SECTIONS = 20
    private const val MAX_CHANNELS_PER_SECTION = 12
    private const val MAX_LEADERBOARDS = 6
    private const val MAX_LEADERBOARD_ITEMS = 4
    private const val MAX_ADS = 20
}

/*
 * Builds request URIs for the search service and checks every caller input with require, which
 * throws IllegalArgumentException with a message. searchUri appends the keyword, paging,
 * classification and each filter as a query parameter; configUri is a fixed address used without
 * parameters.
 */
package com.ralrerel.demo.network

import java.net.URI
import java.net.URISyntaxException
import java.net.URLEncoder

object OfficialSearchRequestFactory {
    val configUri: URI = URI("https://api.frdic.com/api/v5/ting/SearchInfos")
    private const val SEARCH_ENDPOINT = "https://api.frdic.com/api/v5/ting/search"
    private const val MAX_KEYWORD_LENGTH = 60
    private const val MAX_FILTER_VALUE_LENGTH = 256
    private const val MAX_FILTER_VALUES = 20
    private const val MAX_PAGE = 10_000
    private const val MAX_PAGE_SIZE = 50
    private val FILTER_TYPE = Regex("[A-Za-z0-9_-]{1,64}")

    @Throws(URISyntaxException::class)
    fun searchUri(
        keyword: String,
        classification: Int,
        page: Int,
        pageSize: Int = DEFAULT_PAGE_SIZE,
        filters: List<OfficialSearchSelection> = emptyList()
    ): URI {
        val normalizedKeyword = keyword.trim()
        // The keyword is trimmed before the checks, so surrounding spaces don't count toward the
        // 60-character limit.
        require(normalizedKeyword.isNotBlank() && normalizedKeyword.length <= MAX_KEYWORD_LENGTH) {
            "搜索关键词格式不正确"
        }
        require(classification in setOf(CLASSIFICATION_ALL, CLASSIFICATION_CHANNEL, CLASSIFICATION_ARTICLE)) {
            "搜索分类不受支持"
        }
        // Both ranges are inclusive: page 0 to 10000, page size 1 to 50.
        require(page in 0..MAX_PAGE && pageSize in 1..MAX_PAGE_SIZE) {
            "搜索分页参数不正确"
        }
        val query = buildString {
            // URLEncoder applies form encoding, so a space becomes "+".
            append("keyword=").append(encode(normalizedKeyword))
            append("&type=homepage")
            append("&showtype=1")
            append("&page=").append(page)
            append("&pageSize=").append(pageSize)
            append("&classification=").append(classification)
            // The filter type is appended unencoded, which is why it must match the restricted
            // pattern.
            filters.forEach { filter ->
                require(FILTER_TYPE.matches(filter.type)) {
                    "搜索筛选类型不正确"
                }
                // Keys are trimmed, blanks removed and duplicates dropped before the count check,
                // so [" a", "a", ""] becomes ["a"].
                val keys = filter.keys
                    .asSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .distinct()
                    .toList()
                // A filter left with no keys is left out of the query.
                if (keys.isEmpty()) return@forEach
                require(keys.size <= MAX_FILTER_VALUES) {
                    "搜索筛选值过多"
                }
                require(keys.all { it.length <= MAX_FILTER_VALUE_LENGTH }) {
                    "搜索筛选值不正确"
                }
                append('&').append(filter.type).append('=')
                // Each key is encoded on its own, so a comma inside a key becomes %2C and cannot
                // be confused with the separator.
                append(keys.joinToString(",") { encode(it) })
            }
        }
        return URI("$SEARCH_ENDPOINT?$query")
    }

    private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())
}

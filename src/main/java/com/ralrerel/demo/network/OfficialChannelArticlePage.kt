/*
 * One page of article items, with a flag saying whether more pages follow.
 */
package com.ralrerel.demo.network

data class OfficialChannelArticlePage(
    val items: List<OfficialSearchItem>,
    val hasMore: Boolean
) {
    override fun toString(): String = "OfficialChannelArticlePage(items=$items, hasMore=$hasMore)"
}

/*
 * Holds a named group of search items with its paging fields; currentPage may be null.
 */
package com.ralrerel.demo.network

data class OfficialSearchGroup(
    val name: String,
    val classification: Int,
    val currentPage: Int?,
    val showMore: Boolean,
    val totalCount: Int,
    val items: List<OfficialSearchItem>
)

/*
 * Wraps the list of groups that make up one page of search results.
 */
package com.ralrerel.demo.network

data class OfficialSearchPage(
    val groups: List<OfficialSearchGroup>
)

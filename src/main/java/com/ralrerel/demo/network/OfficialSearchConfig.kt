/*
 * Pairs the hot search words with the filters offered for search.
 */
package com.ralrerel.demo.network

data class OfficialSearchConfig(
    val hotwords: List<String>,
    val filters: List<OfficialSearchFilter>
)

/*
 * Immutable value holding a search filter's type, title, multiCheck flag and options.
 */
package com.ralrerel.demo.network

data class OfficialSearchFilter(
    val type: String,
    val title: String,
    val multiCheck: Boolean,
    val options: List<OfficialSearchFilterOption>
)

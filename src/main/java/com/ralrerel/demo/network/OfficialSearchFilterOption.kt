/*
 * Pairs an option's key with its display text; data-class equality compares both fields.
 */
package com.ralrerel.demo.network

data class OfficialSearchFilterOption(
    val key: String,
    val display: String
)

/*
 * Holds one leaderboard's identifier, title and its item titles.
 */
package com.ralrerel.demo.network

data class OfficialHomeLeaderboard(
    val uuid: String,
    val title: String,
    val itemTitles: List<String>,
)

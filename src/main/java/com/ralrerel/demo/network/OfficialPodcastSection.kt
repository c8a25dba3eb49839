/*
 * Groups channels and episodes under a uuid and title; childCount may be null.
 */
package com.ralrerel.demo.network

internal data class OfficialPodcastSection(
    val uuid: String,
    val title: String,
    val childCount: Int?,
    val channels: List<OfficialChannel>,
    val episodes: List<OfficialPodcastEpisode>,
)

/*
 * Bundles an ad count, recommended episodes and sections into one result.
 */
package com.ralrerel.demo.network

internal data class OfficialPodcastHome(
    val adCount: Int,
    val recommendedEpisodes: List<OfficialPodcastEpisode>,
    val sections: List<OfficialPodcastSection>,
)

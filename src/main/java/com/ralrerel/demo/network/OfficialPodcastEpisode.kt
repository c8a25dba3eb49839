/*
 * Holds one podcast episode record with a nullable duration in milliseconds, plus its parent's
 * title and uuid.
 */
package com.ralrerel.demo.network

internal data class OfficialPodcastEpisode(
    val uuid: String,
    val title: String,
    val secondaryTitle: String,
    val parentTitle: String,
    val parentUuid: String,
    val excerpt: String,
    val imageUrl: String,
    val durationMillis: Long?,
    val publishedAt: String,
    val itemType: Int,
    val itemAction: Int,
) {
    /**
     * Prints every field except two: the excerpt shows only its length, the image URL is masked,
     * and publishedAt is omitted entirely.
     */
    override fun toString(): String {
        return "OfficialPodcastEpisode(" +
            "uuid=$uuid, " +
            "title=$title, " +
            "secondaryTitle=$secondaryTitle, " +
            "parentTitle=$parentTitle, " +
            "parentUuid=$parentUuid, " +
            "excerptLength=${excerpt.length}, " +
            "imageUrl=[REDACTED], " +
            "durationMillis=$durationMillis, " +
            "itemType=$itemType, " +
            "itemAction=$itemAction)"
    }
}

/*
 * Stores playback progress for one article; toString masks the article id, title and image URL but
 * shows the numeric fields.
 */
package com.ralrerel.demo.data

data class LearningHistoryEntry(
    val articleId: String,
    val title: String,
    val positionMs: Long,
    val durationMs: Long,
    val lastPlayedAt: Long,
    val imageUrl: String = "",
) {
    override fun toString() = "LearningHistoryEntry(article=[REDACTED], positionMs=$positionMs, " +
        "durationMs=$durationMs, lastPlayedAt=$lastPlayedAt, imageUrl=[REDACTED])"
}

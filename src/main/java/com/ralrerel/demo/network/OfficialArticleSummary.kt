/*
 * Carries an article's id, title, image URL and duration; toString masks id and URL.
 */
package com.ralrerel.demo.network

data class OfficialArticleSummary(
    val uuid: String,
    val title: String,
    val imageUrl: String,
    val durationMs: Long,
) {
    override fun toString(): String =
        "OfficialArticleSummary(uuid=[REDACTED], title=$title, imageUrl=[REDACTED], durationMs=$durationMs)"
}

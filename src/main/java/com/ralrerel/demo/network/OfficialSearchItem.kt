/*
 * Carries one search result's fields, where the counts, duration and size are nullable and
 * authorName defaults to an empty string when omitted.
 */
package com.ralrerel.demo.network

data class OfficialSearchItem(
    val uuid: String,
    val title: String,
    val excerpt: String,
    val imageUrl: String,
    val sourceUrl: String,
    val itemType: Int,
    val childCount: Int?,
    val durationMillis: Long?,
    val fileSizeBytes: Long?,
    val viewCount: Long?,
    val createTime: String,
    val authorName: String = ""
) {
    /**
     * Replaces the generated toString so that logs show both URLs as [REDACTED] and only the
     * lengths of excerpt and authorName; the generated equals and hashCode still use every field.
     */
    override fun toString(): String {
        return "OfficialSearchItem(" +
            "uuid=$uuid, " +
            "title=$title, " +
            "excerptLength=${excerpt.length}, " +
            "imageUrl=[REDACTED], " +
            "sourceUrl=[REDACTED], " +
            "itemType=$itemType, " +
            "childCount=$childCount, " +
            "durationMillis=$durationMillis, " +
            "fileSizeBytes=$fileSizeBytes, " +
            "viewCount=$viewCount, " +
            "createTime=$createTime, " +
            "authorNameLength=${authorName.length})"
    }
}

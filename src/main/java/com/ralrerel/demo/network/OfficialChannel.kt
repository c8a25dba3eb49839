/*
 * Holds one official channel's fields, and its custom string form hides the excerpt text and the
 * image URL.
 */
package com.ralrerel.demo.network

data class OfficialChannel(
    val uuid: String,
    val title: String,
    val excerpt: String,
    val imageUrl: String,
    val itemType: Int,
    val itemAction: Int,
    val childCount: Int?,
    val subscribed: Boolean?,
    val level: String,
    val tags: List<String>
) {
    /**
     * Logs only the excerpt's length and a fixed marker for imageUrl.
     */
    override fun toString(): String =
        "OfficialChannel(uuid=$uuid, title=$title, excerptLength=${excerpt.length}, " +
            "imageUrl=[REDACTED], itemType=$itemType, " +
            "itemAction=$itemAction, childCount=$childCount, subscribed=$subscribed, " +
            "level=$level, tags=$tags)"
}

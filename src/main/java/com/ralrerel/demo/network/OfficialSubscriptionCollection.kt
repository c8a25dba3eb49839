/*
 * Holds one subscription collection with its channels, where count, type and the subscribed flag
 * may be null.
 */
package com.ralrerel.demo.network

data class OfficialSubscriptionCollection(
    val uuid: String,
    val title: String,
    val childCount: Int?,
    val collectionType: Int?,
    val subscribed: Boolean?,
    val channels: List<OfficialChannel>,
) {
    /**
     * Prints neither uuid nor title, only the channel count.
     */
    override fun toString(): String =
        "OfficialSubscriptionCollection(uuid=[REDACTED], title=[REDACTED], childCount=$childCount, collectionType=$collectionType, subscribed=$subscribed, channelCount=${channels.size})"
}

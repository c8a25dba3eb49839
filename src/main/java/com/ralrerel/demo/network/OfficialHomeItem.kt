/*
 * Home-feed entry with identifier, title, two URLs and integer type and action codes; toString
 * masks both URLs.
 */
package com.ralrerel.demo.network

data class OfficialHomeItem(
    val uuid: String,
    val title: String,
    val imageUrl: String,
    val sourceUrl: String,
    val itemType: Int,
    val itemAction: Int
) {
    override fun toString(): String {
        return "OfficialHomeItem(uuid=$uuid, title=$title, imageUrl=[REDACTED], sourceUrl=[REDACTED], itemType=$itemType, itemAction=$itemAction)"
    }
}

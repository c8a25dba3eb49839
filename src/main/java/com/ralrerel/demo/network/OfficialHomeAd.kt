/*
 * Home-feed banner entry whose toString masks both URLs, so logging it leaves them out.
 */
package com.ralrerel.demo.network

data class OfficialHomeAd(
    val title: String,
    val imageUrl: String,
    val sourceUrl: String,
    val position: Int?
) {
    override fun toString(): String {
        return "OfficialHomeAd(title=$title, imageUrl=[REDACTED], sourceUrl=[REDACTED], position=$position)"
    }
}

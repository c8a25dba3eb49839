package com.ralrerel.demo.network

/**
 * An article's playable media: an online URL from OfficialMediaResolver, or a file URI from an
 * offline copy.
 */
data class OfficialMedia(
    val url: String,
    val mimeType: String,
    val isVideo: Boolean,
    val isOffline: Boolean,
)

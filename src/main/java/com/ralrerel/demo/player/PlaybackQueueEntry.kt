/*
 * Article id and title pair, compared by value as a data class.
 */
package com.ralrerel.demo.player

data class PlaybackQueueEntry(
    val articleId: String,
    val title: String
)

/*
 * Defines shared search constants and formats a millisecond duration as m:ss, or as h:mm:ss from
 * one hour up, with US locale digits.
 */
@file:JvmName("OfficialSearchApiKt")

package com.ralrerel.demo.network

import java.util.Locale

const val CLASSIFICATION_ALL = 0
const val CLASSIFICATION_CHANNEL = 2
const val CLASSIFICATION_ARTICLE = 3
const val DEFAULT_PAGE_SIZE = 20

fun formatSearchDuration(milliseconds: Long?): String? {
    // Null, zero and negative input give null; 3,725,000 ms is 3,725 s, which gives 1:02:05.
    val safeMilliseconds = milliseconds?.takeIf { it > 0 } ?: return null
    val totalSeconds = safeMilliseconds / 1_000L
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds / 60L) % 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.US, "%d:%02d", minutes, seconds)
    }
}

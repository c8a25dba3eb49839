/*
 * Holds the user's listening, reading and word-lookup preferences as one immutable value; a change
 * is made with copy(), replacing a single field.
 */
package com.ralrerel.demo.settings

/**
 * The constructor does no validation, so fontSizeStep, brightness and both String options accept
 * any value.
 */
data class ListeningSettings(
    val autoPlay: Boolean,
    val wiredControls: Boolean,
    val wiredVolumeMode: Boolean,
    val allowMixedAudio: Boolean,
    val desktopSubtitles: Boolean,
    val notificationSubtitles: Boolean,
    val bluetoothSubtitles: String,
    val castEnabled: Boolean,
    val splitLongSentences: Boolean,
    val pureReadClickPlay: Boolean,
    val playFromWord: Boolean,
    val bluetoothControl: Boolean,
    val volumeKeysTurnPage: Boolean,
    val lookupGesture: String,
    val autoPronounce: Boolean,
    val autoWordbook: Boolean,
    val fontSizeStep: Int,
    val brightness: Int,
    val highlightCentered: Boolean
)

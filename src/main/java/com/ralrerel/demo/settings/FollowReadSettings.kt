/*
 * Immutable bundle of follow-read options: flags for hiding content and automation, plus timing,
 * scoring, accent and color values.
 */
package com.ralrerel.demo.settings

data class FollowReadSettings(
    val hideOrigin: Boolean,
    val hideWhileRecording: Boolean,
    val hideTranslation: Boolean,
    val hideVideo: Boolean,
    val autoStart: Boolean,
    val echoSeconds: Int,
    val scoreThreshold: Int,
    val autoReplay: Boolean,
    val ding: Boolean,
    val accent: String,
    val durationPercent: Int,
    val autoScore: Boolean,
    val noiseReduction: Boolean,
    val colorMode: Int
)

/*
 * Pronunciation preferences; speak plays only the first entry of sourceOrder.
 */
package com.ralrerel.demo.settings

data class PronunciationSettings(
    val speedStep: Int,
    val autoAfterLookup: Boolean,
    val earpiece: Boolean,
    val repeat: Boolean,
    val sourceOrder: List<String>,
)

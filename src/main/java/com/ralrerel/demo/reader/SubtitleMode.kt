/*
 * Subtitle display modes, pairing a UI label with page value.
 */
package com.ralrerel.demo.reader

enum class SubtitleMode(val label: String, val jsValue: String) {
    BILINGUAL("双语", "bilingual"),
    ORIGINAL("仅原文", "original"),
    TRANSLATION("仅译文", "translation")
}

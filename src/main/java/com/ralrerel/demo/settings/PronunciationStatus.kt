/*
 * Status values passed to speak's callback on the main looper, including the user-facing failure
 * message.
 */
package com.ralrerel.demo.settings

sealed class PronunciationStatus {
    data class Loading(val sourceTitle: String) : PronunciationStatus()
    data class Playing(val sourceTitle: String, val fromCache: Boolean) : PronunciationStatus()
    data class Failed(val safeMessage: String) : PronunciationStatus()
}

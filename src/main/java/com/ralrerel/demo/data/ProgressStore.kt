/*
 * Stores one playback position per id in shared preferences; load gives 0 when none was saved, and
 * save writes asynchronously through apply.
 */
package com.ralrerel.demo.data

import android.content.Context

class ProgressStore(context: Context) {
    private val prefs = context.getSharedPreferences("ting_progress", Context.MODE_PRIVATE)
    fun load(id: String): Long = prefs.getLong("${id}_last_play_position", 0)
    fun save(id: String, pos: Long) = prefs.edit().putLong("${id}_last_play_position", pos).apply()
}

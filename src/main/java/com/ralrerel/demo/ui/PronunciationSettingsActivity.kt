/*
 * Pronunciation settings screen built on the shared settings surface. The toolbar action speaks a
 * test phrase and shows a toast while it loads and when it starts playing. render builds rows from
 * the current values in PlaybackSettingsConfig.pronunciation. Each control writes its new value
 * straight into prefs() under its own key.
 */
package com.ralrerel.demo.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.demo.settings.PronunciationEngine
import com.ralrerel.demo.settings.PronunciationStatus

class PronunciationSettingsActivity : OriginalSettingsSurfaceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A Failed status shows nothing, so a failed test gives the user no message.
        installSettingsSurface(title = "发音设置", actionText = "测试", onAction = {
            PronunciationEngine.speak(this, "Welcome to Daily English", force = true) { status ->
                when (status) {
                    is PronunciationStatus.Loading ->
                        Toast.makeText(this, "正在连接${status.sourceTitle}", Toast.LENGTH_SHORT).show()
                    is PronunciationStatus.Playing ->
                        Toast.makeText(this, "官方在线发音已开始", Toast.LENGTH_SHORT).show()
                    is PronunciationStatus.Failed -> Unit
                }
            }
        })
        render()
    }

    private fun render() {
        // Clears existing rows first, so calling render again rebuilds the screen instead of
        // appending a second copy.
        clearRows()
        val current = PlaybackSettingsConfig.pronunciation(this)
        group("发音语速", 48)
        speechSpeedRow(current.speedStep) { prefs().edit().putInt("speech_speed", it).apply() }
        switchRow("查询单词后自动发音", current.autoAfterLookup, 53) { prefs().edit().putBoolean("speech_auto_after_lookup", it).apply() }
        switchRow("听筒模式", current.earpiece, 52) { prefs().edit().putBoolean("speech_earpiece", it).apply() }
        switchRow("复读模式", current.repeat, 53) { prefs().edit().putBoolean("speech_repeat", it).apply() }
        group("发音库顺序", 48)
        // The order is stored as one pipe-joined string, so the list [a, b, c] becomes "a|b|c".
        // commit writes it synchronously, unlike the apply calls above.
        speechSourceList(current.sourceOrder) { reordered ->
            prefs().edit().putString("speech_source_order", reordered.joinToString("|")).commit()
        }
        wideActionButton("下载离线发音库") { startActivity(Intent(this, OfflineSpeechLibraryActivity::class.java)) }
    }
}

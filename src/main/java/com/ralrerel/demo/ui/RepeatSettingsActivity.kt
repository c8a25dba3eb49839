/*
 * Builds a settings screen of repeat counts for single sentences, whole articles and AB playback,
 * shows current values from PlaybackSettingsConfig and saves each change at once under its own
 * preference key.
 */
package com.ralrerel.demo.ui

import android.os.Bundle

import com.ralrerel.demo.settings.PlaybackSettingsConfig

class RepeatSettingsActivity : OriginalSettingsSurfaceActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSettingsSurface("循环次数")
        val values = PlaybackSettingsConfig.repeat(this)
        // Ten labels for counts 0 through 9; the picked index is stored as the count itself, so
        // label position must equal its value, e.g. choosing the fourth label stores 3.
        val labels = (0..9).map { PlaybackSettingsConfig.repeatLabel(it) }
        group("单句播放/单句听写循环次数")
        choiceRow("原文循环次数", PlaybackSettingsConfig.repeatLabel(values.originCount), labels) { index, _ ->
            prefs().edit().putInt("repeat_origin_count", index).apply()
        }
        choiceRow("译文循环次数", PlaybackSettingsConfig.repeatLabel(values.translationCount), labels) { index, _ ->
            prefs().edit().putInt("repeat_translation_count", index).apply()
        }
        switchRow("自动播放下一句", values.autoNext) { prefs().edit().putBoolean("repeat_auto_next", it).apply() }
        group("单篇循环次数（频道循环有效）")
        choiceRow("循环次数", PlaybackSettingsConfig.repeatLabel(values.articleCount), labels) { index, _ ->
            prefs().edit().putInt("repeat_article_count", index).apply()
        }
        group("AB复读")
        choiceRow("循环次数", PlaybackSettingsConfig.repeatLabel(values.abCount), labels) { index, _ ->
            prefs().edit().putInt("repeat_ab_count", index).apply()
        }
    }
}

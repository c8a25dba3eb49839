/*
 * Reads and writes one private SharedPreferences file holding listening, repeat, sleep-timer,
 * follow-read, pronunciation and lock-screen settings. Each reader opens the file through
 * preferences(), gives every key a default and clamps numbers into range, then builds one settings
 * object. Some readers fall back to older integer keys when the newer key is absent. The sleep
 * timer is stored as a minutes value plus an absolute deadline in milliseconds; the two writers
 * always set both together, and the readers compare the deadline with the current time. Helper
 * functions turn stored steps into speech rates, text-scale percentages and locales, and keep the
 * speech source order inside the fixed source list.
 */
package com.ralrerel.demo.settings

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale

object PlaybackSettingsConfig {
    /**
     * Every key in this object lives in this one file, so renaming it would make every reader
     * return defaults.
     */
    const val PREFERENCES = "demo_shell"

    const val ACCENT_UK = "en-GB"
    const val ACCENT_US = "en-US"
    const val LOOKUP_LONG_PRESS = "long_press_lookup"
    const val LOOKUP_SINGLE_TAP = "single_tap_lookup"

    const val KEY_AUTO_PLAY = "listening_auto_play"
    const val KEY_PURE_READ_CLICK_PLAY = "listening_pure_read_click_play"
    const val KEY_PLAY_FROM_WORD = "listening_play_from_word"
    const val KEY_AUTO_WORDBOOK = "listening_auto_wordbook"
    const val KEY_AUTO_PRONOUNCE = "listening_auto_pronounce"
    const val KEY_DESKTOP_SUBTITLES = "listening_desktop_subtitles"
    const val KEY_NOTIFICATION_SUBTITLES = "listening_notification_subtitles"
    const val KEY_BLUETOOTH_SUBTITLES = "listening_bluetooth_subtitles"
    const val KEY_CAST = "listening_cast"
    const val KEY_SPLIT_LONG_SENTENCES = "listening_split_long_sentences"
    const val KEY_TEXT_SCALE = "reader_font_size_step"
    const val KEY_BRIGHTNESS = "reader_brightness_255"
    const val KEY_HIGHLIGHT_CENTER = "reader_highlight_center"

    const val KEY_DESKTOP_SUBTITLE_COLOR = "desktop_subtitle_color"
    const val KEY_DESKTOP_SUBTITLE_FONT = "desktop_subtitle_font"
    const val KEY_DESKTOP_SUBTITLE_LOCKED = "desktop_subtitle_locked"
    const val KEY_DESKTOP_SUBTITLE_TRANSLATION = "desktop_subtitle_translation"
    const val KEY_DESKTOP_SUBTITLE_Y = "desktop_subtitle_y"

    const val KEY_FOLLOW_ACCENT = "follow_accent"
    const val KEY_FOLLOW_AUTO_REPLAY = "follow_auto_replay"
    const val KEY_FOLLOW_AUTO_SCORE = "follow_auto_score"
    const val KEY_FOLLOW_AUTO_START = "follow_auto_start"
    const val KEY_FOLLOW_COLOR_MODE = "follow_color_mode"
    const val KEY_FOLLOW_DING = "follow_ding"
    const val KEY_FOLLOW_DURATION_PERCENT = "follow_duration_percent"
    const val KEY_FOLLOW_ECHO_SECONDS = "follow_echo_seconds"
    const val KEY_FOLLOW_HIDE_ORIGIN = "follow_hide_origin"
    const val KEY_FOLLOW_HIDE_TRANSLATION = "follow_hide_translation"
    const val KEY_FOLLOW_HIDE_VIDEO = "follow_hide_video"
    const val KEY_FOLLOW_HIDE_WHILE_RECORDING = "follow_hide_while_recording"
    const val KEY_FOLLOW_NOISE_REDUCTION = "follow_noise_reduction"
    const val KEY_FOLLOW_SCORE_THRESHOLD = "follow_score_threshold"

    /**
     * This fixed list is the whole set of allowed speech sources. pronunciation() uses entries 0
     * and 1 as legacy defaults, normalizeSpeechOrder() filters against it and fills the order from
     * it, and localeForSource() matches on these prefixes.
     */
    private val speechSources = listOf(
        "美式英语在线发音",
        "英式英语在线发音",
        "法语在线发音",
        "德语在线发音",
        "西语在线发音",
        "俄语在线发音",
        "意大利语在线发音",
        "葡萄牙语在线发音"
    )

    /**
     * Returns the same list instance each time, not a new list.
     */
    fun getSpeechSources(): List<String> = speechSources

    // ── 复读与听力设置 ──────────────────────────────────────────────────────────
    const val KEY_AUTO_NEXT_SENTENCE      = "repeat_auto_next"
    const val KEY_LINE_ORIGIN_REPEATS     = "repeat_origin_count"
    const val KEY_LINE_TRANSLATION_REPEATS = "repeat_translation_count"
    const val KEY_ARTICLE_REPEATS         = "repeat_article_count"
    const val KEY_AB_REPEATS              = "repeat_ab_count"

    const val KEY_ALLOW_MIXED_AUDIO       = "listening_allow_mixed_audio"
    const val KEY_BLUETOOTH_CONTROL        = "listening_bluetooth_control"
    const val KEY_VOLUME_KEYS              = "listening_volume_keys"
    const val KEY_WIRED_CONTROLS           = "listening_wired_controls"
    const val KEY_WIRED_VOLUME_MODE        = "listening_wired_volume_mode"
    const val KEY_LOOKUP_GESTURE           = "listening_lookup_gesture"
    const val KEY_SLEEP_TIMER_DEADLINE     = "listening_sleep_timer_deadline"
    const val KEY_SLEEP_TIMER_MINUTES      = "listening_sleep_timer_minutes"

    fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Each field has its own default. fontSizeStep is clamped to 0..6, the index range of the
     * readerTextScale table, and brightness to 0..255. The elvis fallbacks on the string reads
     * only cover getString's nullable return type.
     */
    fun listening(context: Context): ListeningSettings {
        val p = preferences(context)
        return ListeningSettings(
            autoPlay                  = p.getBoolean(KEY_AUTO_PLAY, true),
            wiredControls             = p.getBoolean(KEY_WIRED_CONTROLS, false),
            wiredVolumeMode           = p.getBoolean(KEY_WIRED_VOLUME_MODE, false),
            allowMixedAudio           = p.getBoolean(KEY_ALLOW_MIXED_AUDIO, false),
            desktopSubtitles          = p.getBoolean(KEY_DESKTOP_SUBTITLES, false),
            notificationSubtitles     = p.getBoolean(KEY_NOTIFICATION_SUBTITLES, false),
            bluetoothSubtitles        = p.getString(KEY_BLUETOOTH_SUBTITLES, "原文") ?: "原文",
            castEnabled               = p.getBoolean(KEY_CAST, false),
            splitLongSentences        = p.getBoolean(KEY_SPLIT_LONG_SENTENCES, false),
            pureReadClickPlay         = p.getBoolean(KEY_PURE_READ_CLICK_PLAY, true),
            playFromWord              = p.getBoolean(KEY_PLAY_FROM_WORD, true),
            bluetoothControl          = p.getBoolean(KEY_BLUETOOTH_CONTROL, true),
            volumeKeysTurnPage        = p.getBoolean(KEY_VOLUME_KEYS, false),
            lookupGesture             = p.getString(KEY_LOOKUP_GESTURE, LOOKUP_LONG_PRESS) ?: LOOKUP_LONG_PRESS,
            autoPronounce             = p.getBoolean(KEY_AUTO_PRONOUNCE, false),
            autoWordbook              = p.getBoolean(KEY_AUTO_WORDBOOK, false),
            fontSizeStep              = p.getInt(KEY_TEXT_SCALE, 3).coerceIn(0, 6),
            brightness                = p.getInt(KEY_BRIGHTNESS, 127).coerceIn(0, 255),
            highlightCentered         = p.getBoolean(KEY_HIGHLIGHT_CENTER, false),
        )
    }

    /**
     * Repeat counts are clamped to 0..9, the origin count to 0..10 (the reader's largest pick).
     * repeatLabel shows 0 as "无限".
     */
    fun repeat(context: Context): RepeatSettings {
        val p = preferences(context)
        // For example, a stored article count of 15 reads as 9, while an origin count of 10 is
        // kept as it is.
        return RepeatSettings(
            originCount            = p.getInt(KEY_LINE_ORIGIN_REPEATS, 0).coerceIn(0, 10),
            translationCount       = p.getInt(KEY_LINE_TRANSLATION_REPEATS, 1).coerceIn(0, 9),
            autoNext               = p.getBoolean(KEY_AUTO_NEXT_SENTENCE, true),
            articleCount           = p.getInt(KEY_ARTICLE_REPEATS, 1).coerceIn(0, 9),
            abCount                = p.getInt(KEY_AB_REPEATS, 0).coerceIn(0, 9),
        )
    }

    /** 0=关, otherwise minutes. Returns 0 once the deadline has passed. */
    fun sleepTimerMinutes(context: Context, nowMs: Long = System.currentTimeMillis()): Int {
        val p = preferences(context)
        // A deadline of 0 means no timer was set.
        val deadline = p.getLong(KEY_SLEEP_TIMER_DEADLINE, 0L)
        // Once the deadline has passed, the timer reads as off even though the stored minutes are
        // still nonzero. Nothing is cleared here.
        if (deadline <= nowMs) return 0
        return p.getInt(KEY_SLEEP_TIMER_MINUTES, 0).coerceAtLeast(0)
    }

    fun setSleepTimer(context: Context, minutes: Int, nowMs: Long = System.currentTimeMillis()) {
        // Negative minutes become 0, which also writes a 0 deadline and so turns the timer off.
        val safe = minutes.coerceAtLeast(0)
        // The deadline is an absolute time. For example, 30 minutes at nowMs 1_000_000 stores
        // 1_000_000 + 1_800_000 = 2_800_000. Because 60_000L is a Long, the multiplication is done
        // in Long.
        preferences(context).edit()
            .putInt(KEY_SLEEP_TIMER_MINUTES, safe)
            .putLong(KEY_SLEEP_TIMER_DEADLINE, if (safe == 0) 0L else nowMs + safe * 60_000L)
            .apply()
    }

    fun sleepTimerExpired(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val deadline = preferences(context).getLong(KEY_SLEEP_TIMER_DEADLINE, 0L)
        // The deadline > 0 check keeps a timer that was never set from counting as expired. When
        // nowMs equals the deadline, this returns true and sleepTimerMinutes returns 0.
        return deadline > 0 && nowMs >= deadline
    }

    fun clearSleepTimer(context: Context) {
        // Resets both keys together, so afterwards sleepTimerExpired returns false and
        // sleepTimerMinutes returns 0.
        preferences(context).edit()
            .putInt(KEY_SLEEP_TIMER_MINUTES, 0)
            .putLong(KEY_SLEEP_TIMER_DEADLINE, 0L)
            .apply()
    }

    // ── 发音键与跟读设置 ────────────────────────────────────────────────────────
    const val KEY_SPEECH_SPEED            = "speech_speed"
    const val KEY_SPEECH_AUTO             = "speech_auto_after_lookup"
    const val KEY_SPEECH_EARPIECE         = "speech_earpiece"
    const val KEY_SPEECH_REPEAT           = "speech_repeat"
    const val KEY_SPEECH_ORDER            = "speech_source_order"

    fun followRead(context: Context): FollowReadSettings {
        val p = preferences(context)
        // The legacy key follow_read_accent is read only to build the default for
        // KEY_FOLLOW_ACCENT. A stored 2 maps to the UK accent; any other value, or no key at all,
        // maps to the US accent.
        val legacyAccent = if (p.contains("follow_read_accent") &&
            p.getInt("follow_read_accent", 0) == 2
        ) {
            ACCENT_UK
        } else {
            ACCENT_US
        }
        // Ranges: echoSeconds 0..15, scoreThreshold 0..100, durationPercent 100..200 with a
        // default of 130, and colorMode 0 or 1. hideVideo and autoScore default to true.
        return FollowReadSettings(
            hideOrigin          = p.getBoolean(KEY_FOLLOW_HIDE_ORIGIN, false),
            hideWhileRecording  = p.getBoolean(KEY_FOLLOW_HIDE_WHILE_RECORDING, false),
            hideTranslation     = p.getBoolean(KEY_FOLLOW_HIDE_TRANSLATION, false),
            hideVideo           = p.getBoolean(KEY_FOLLOW_HIDE_VIDEO, true),
            autoStart           = p.getBoolean(KEY_FOLLOW_AUTO_START, false),
            echoSeconds         = p.getInt(KEY_FOLLOW_ECHO_SECONDS, 3).coerceIn(0, 15),
            scoreThreshold      = p.getInt(KEY_FOLLOW_SCORE_THRESHOLD, 0).coerceIn(0, 100),
            autoReplay          = p.getBoolean(KEY_FOLLOW_AUTO_REPLAY, false),
            ding                = p.getBoolean(KEY_FOLLOW_DING, false),
            accent              = p.getString(KEY_FOLLOW_ACCENT, legacyAccent) ?: legacyAccent,
            durationPercent     = p.getInt(KEY_FOLLOW_DURATION_PERCENT, 130).coerceIn(100, 200),
            autoScore           = p.getBoolean(KEY_FOLLOW_AUTO_SCORE, true),
            noiseReduction      = p.getBoolean(KEY_FOLLOW_NOISE_REDUCTION, false),
            colorMode           = p.getInt(KEY_FOLLOW_COLOR_MODE, 0).coerceIn(0, 1),
        )
    }

    // ── 发音设置 ────────────────────────────────────────────────────────────────
    fun pronunciation(context: Context): PronunciationSettings {
        val p = preferences(context)
        // A legacy pronunciation_accent of 1 puts the second source first. This choice only
        // matters when the stored order has no recognized entry.
        val legacyFirst = if (p.contains("pronunciation_accent") &&
            p.getInt("pronunciation_accent", 0) == 1
        ) {
            speechSources[1]
        } else {
            speechSources[0]
        }
        // The order is stored as one string joined by '|'. A missing key gives an empty list,
        // which normalizes to the preferred source followed by the rest. speedStep is clamped to
        // 1..8, the range ttsRate accepts.
        return PronunciationSettings(
            speedStep           = p.getInt(KEY_SPEECH_SPEED, 4).coerceIn(1, 8),
            autoAfterLookup     = p.getBoolean(KEY_SPEECH_AUTO, false),
            earpiece            = p.getBoolean(KEY_SPEECH_EARPIECE, false),
            repeat              = p.getBoolean(KEY_SPEECH_REPEAT, false),
            sourceOrder         = normalizeSpeechOrder(
                values = p.getString(KEY_SPEECH_ORDER, null)?.split('|') ?: emptyList(),
                preferredFirst = legacyFirst
            ),
        )
    }

    // ── 锁屏字幕 ────────────────────────────────────────────────────────────────
    const val KEY_LOCK_SCREEN_ENABLED = "lock_screen_enabled"
    const val KEY_LOCK_SCREEN_STYLE   = "lock_screen_style"

    fun lockScreen(context: Context): LockScreenSettings {
        val p = preferences(context)
        // If the newer boolean key is present, it decides the result even when it is false.
        val hasNewEnabled = p.contains(KEY_LOCK_SCREEN_ENABLED)
        // Without the newer key, a legacy lock_screen_mode of 0 means enabled. Any other legacy
        // value, or no key at all, means disabled. style is clamped to 0..2.
        val legacyVisible = p.contains("lock_screen_mode") &&
            p.getInt("lock_screen_mode", 2) == 0
        val enabled = when {
            hasNewEnabled -> p.getBoolean(KEY_LOCK_SCREEN_ENABLED, false)
            legacyVisible -> true
            else -> false
        }
        return LockScreenSettings(
            enabled      = enabled,
            style        = p.getInt(KEY_LOCK_SCREEN_STYLE, 0).coerceIn(0, 2),
        )
    }

    /**
     * For example, 0 gives "无限" and 3 gives "3次".
     */
    fun repeatLabel(value: Int): String = if (value == 0) "无限" else "${value}次"

    /**
     * After clamping, steps 1..8 give rates from 0.7 to 1.4. The default speed step of 4 gives
     * about 1.0.
     */
    fun ttsRate(step: Int): Float = 0.6f + 0.1f * step.coerceIn(1, 8)

    fun readerTextScale(step: Int): Int {
        val s = step.coerceIn(0, 6)
        // The table holds percentages indexed by the clamped step. The default step 3 gives 100,
        // and an out-of-range step such as 9 clamps to 6 and gives 136.
        return intArrayOf(75, 83, 91, 100, 110, 122, 136)[s]
    }

    /**
     * Matching is by prefix, and no prefix here is a prefix of another. The American source, like
     * any unknown string, falls through to Locale.US.
     */
    fun localeForSource(source: String): Locale = when {
        source.startsWith("英式英语") -> Locale.UK
        source.startsWith("法语")      -> Locale.FRANCE
        source.startsWith("德语")      -> Locale.GERMANY
        source.startsWith("西语")      -> Locale("es", "ES")
        source.startsWith("俄语")      -> Locale("ru", "RU")
        source.startsWith("意大利语")  -> Locale.ITALY
        source.startsWith("葡萄牙语")  -> Locale("pt", "PT")
        else                            -> Locale.US
    }

    /**
     * The result always holds every source exactly once. Recognized stored entries come first in
     * their stored order, and the remaining sources follow in list order.
     */
    internal fun normalizeSpeechOrder(values: List<String>, preferredFirst: String = speechSources[0]): List<String> {
        val allowed = speechSources.toSet()
        // Unknown entries are dropped. If nothing recognized is left, the preferred source is used
        // as the only seed. A preferredFirst that is not in the list is removed by the next
        // filter.
        val seeds = values.filter(allowed::contains).ifEmpty { listOf(preferredFirst) }
        // For example, the stored values [speechSources[2], "x", speechSources[2]] become
        // speechSources[2], then entries 0, 1 and 3..7, because distinct() keeps only the first
        // occurrence of each.
        return (seeds + speechSources)
            .filter(allowed::contains)
            .distinct()
    }
}

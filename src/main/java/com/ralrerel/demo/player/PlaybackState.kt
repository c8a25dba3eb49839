package com.ralrerel.demo.player

/**
 * Defaults describe an idle start: nothing playing, first sentence, word -1, one origin play per
 * line and no repeat, translation or article progress counted yet.
 */
data class PlaybackState(
    val positionMs: Long = 0,
    val playing: Boolean = false,
    val playRequested: Boolean = false,
    val speed: Float = 1f,
    val mode: PlayMode = PlayMode.SEQUENCE,
    val sentence: Int = 0,
    val word: Int = -1,
    val durationMs: Long = 0,
    val buffering: Boolean = false,
    val bufferedPercent: Int = 0,
    val recovering: Boolean = false,
    val error: String? = null,
    /** Origin sentence repeat run (cycles before translation). */
    val repeatCount: Int = 1,
    val completedRepeats: Int = 0,
    /** Translation TTS in progress. */
    val translationSpeaking: Boolean = false,
    /** Translation plays finished for current line. */
    val translationRepeats: Int = 0,
    /** 文章已完整循环的次数。 */
    val articleRepeats: Int = 0,
    /** User skipped article background music for this article session. */
    val skipBackground: Boolean = false,
)

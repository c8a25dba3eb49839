/*
 * Tracks playback of one article against its subtitle timeline, keeping a single PlaybackState
 * that each change replaces with a modified copy. User controls (play toggles, seeks, sentence
 * jumps, speed, mode, repeat count) edit that state directly. syncFromPlayer overwrites it from an
 * external player's report, and advance moves the position by scaled real time and applies the
 * play mode at line and article ends. Each change of position passes through stateAt, so sentence
 * and word indices always match positionMs.
 */
package com.ralrerel.demo.player

import com.ralrerel.demo.model.TingArticle
import kotlin.math.roundToLong

class PlaybackEngine(
    private val article: TingArticle,
    initialPositionMs: Long = 0L
) {
    companion object {
        /**
         * Ten speeds from 0.2 to 2.0 in steps of 0.2; setSpeed checks membership by Float
         * equality, so only these exact values pass.
         */
        val SPEEDS = (1..10).map { it / 5f }
    }

    var state: PlaybackState = stateAt(initialPositionMs, PlaybackState())
        private set

    /**
     * Toggles on playRequested rather than playing, so a state that has requested play but is not
     * yet playing toggles to off.
     */
    fun togglePlaying() = setPlaying(!state.playRequested)

    fun setPlaying(playing: Boolean) = update(state.copy(playing = playing, playRequested = playing))

    fun seek(positionMs: Long) {
        // Clamps to the last playable millisecond, e.g. 70000 on a 60000 ms article becomes 59999;
        // resetting completedRepeats restarts any line-repeat count at the new spot.
        val bounded = positionMs.coerceIn(0L, article.durationMs - 1)
        update(stateAt(bounded, state).copy(completedRepeats = 0))
    }

    fun seekSentence(index: Int) {
        // Clamping makes previousSentence on the first line and nextSentence on the last restart
        // that same line; with no subtitles the range 0..-1 is empty and coerceIn throws.
        val safeIndex = index.coerceIn(0, article.subtitles.lastIndex)
        seek(article.subtitles[safeIndex].startMs)
    }

    fun previousSentence() = seekSentence(state.sentence - 1)

    fun nextSentence() = seekSentence(state.sentence + 1)

    fun setSpeed(speed: Float) {
        require(speed in SPEEDS) { "Unsupported playback speed: $speed" }
        update(state.copy(speed = speed))
    }

    fun setMode(mode: PlayMode) = update(state.copy(mode = mode, completedRepeats = 0))

    fun setRepeatCount(count: Int) {
        require(count in 1..10) { "Repeat count must be between 1 and 10" }
        update(state.copy(repeatCount = count, completedRepeats = 0))
    }

    fun toggleSkipBackground() = update(state.copy(skipBackground = !state.skipBackground))

    fun syncFromPlayer(
        positionMs: Long,
        playing: Boolean,
        playRequested: Boolean = playing,
        durationMs: Long = article.durationMs,
        buffering: Boolean = false,
        bufferedPercent: Int = 0,
        recovering: Boolean = false,
        error: String? = null,
        completedRepeats: Int = state.completedRepeats,
        translationSpeaking: Boolean = state.translationSpeaking,
        translationRepeats: Int = state.translationRepeats,
        articleRepeats: Int = state.articleRepeats
    ) {
        // The reported duration may extend but never shorten the article's own, so a 0 reported
        // before loading falls back to article.durationMs.
        val safeDurationMs = durationMs.coerceAtLeast(article.durationMs)
        // The upper bound is kept at least 0 so coerceIn never gets an empty range; positions past
        // article.durationMs are allowed when the player reports a longer duration.
        val safePositionMs = positionMs.coerceIn(0L, maxOf(article.durationMs, safeDurationMs).coerceAtLeast(1L) - 1L)
        update(
            stateAt(safePositionMs, state).copy(
                playing = playing,
                playRequested = playRequested,
                durationMs = safeDurationMs,
                buffering = buffering,
                bufferedPercent = bufferedPercent.coerceIn(0, 100),
                recovering = recovering,
                error = error,
                completedRepeats = completedRepeats,
                translationSpeaking = translationSpeaking,
                translationRepeats = translationRepeats,
                articleRepeats = articleRepeats
            )
        )
    }

    fun advance(realElapsedMs: Long) {
        if (!state.playing || realElapsedMs <= 0) return
        // Scales by speed and rounds, with a floor of 1 ms so short ticks at low speed still move:
        // 1 ms at 0.2 gives 0.2, rounded to 0, raised to 1.
        val elapsed = (realElapsedMs * state.speed).roundToLong().coerceAtLeast(1L)
        val old = state.sentence
        var target = state.positionMs + elapsed

        if (state.mode == PlayMode.LINE_REPEAT) {
            val subtitle = article.subtitles[old]
            val lineDuration = subtitle.endMs - subtitle.startMs
            val firstPassRemaining = subtitle.endMs - state.positionMs
            // Time left until the current line has been played repeatCount times.
            val remainingInCurrentCycle =
                firstPassRemaining + (state.repeatCount - state.completedRepeats - 1L) * lineDuration

            if (elapsed < remainingInCurrentCycle) {
                // Still repeating: wrap the position back into the line.
                val completedLineMs = state.completedRepeats * lineDuration +
                    (state.positionMs - subtitle.startMs) + elapsed
                // Continuing the example with 2000 ms elapsed: 500 ms into the line plus 2000
                // gives 2500, so the position wraps to 1500 with completedRepeats 1, leaving 3500
                // of the cycle.
                val lineLocalPosition = completedLineMs % lineDuration
                val completedCycles = (completedLineMs / lineDuration).toInt()
                update(
                    stateAt(subtitle.startMs + lineLocalPosition, state).copy(
                        playing = true,
                        playRequested = true,
                        completedRepeats = completedCycles
                    )
                )
                return
            }

            // Once the cycle is used up, the surplus carries past the line end: 6000 elapsed in
            // the example lands at 3000 + 500 = 3500. Resetting completedRepeats on state now
            // makes the later branches start the next line's count at zero.
            target = subtitle.endMs + (elapsed - remainingInCurrentCycle)
            state = state.copy(completedRepeats = 0)
        }

        if (target >= article.durationMs) {
            when (state.mode) {
                // Sequential and line-repeat playback stop paused on the last millisecond.
                PlayMode.SEQUENCE, PlayMode.LINE_REPEAT -> update(
                    stateAt(article.durationMs - 1L, state).copy(
                        playing = false,
                        playRequested = false,
                        completedRepeats = 0
                    )
                )
                // Wraps the overshoot: 60500 on a 60000 ms article restarts at 500.
                PlayMode.CHANNEL_REPEAT, PlayMode.ARTICLE_REPEAT ->
                    update(stateAt(target % article.durationMs, state).copy(playing = true, playRequested = true, completedRepeats = 0))
                PlayMode.RANDOM -> {
                    // Deterministic pick of the next sentence derived from the current one.
                    val random = (state.sentence * 3 + 1) % article.subtitles.size
                    update(
                        stateAt(article.subtitles[random].startMs, state).copy(
                            playing = true,
                            playRequested = true,
                            completedRepeats = 0
                        )
                    )
                }
            }
            return
        }

        // Ordinary move inside the article; after a finished line-repeat cycle completedRepeats is
        // already 0 from the reset above.
        update(stateAt(target, state).copy(completedRepeats = state.completedRepeats))
    }

    // Resolves the current sentence and word for a position; word is -1 before the first word.
    private fun stateAt(positionMs: Long, base: PlaybackState): PlaybackState {
        // Picks the highest-indexed subtitle starting at or before the position; a position before
        // every start gives -1, which is coerced to the first sentence.
        val sentence = article.subtitles.indexOfLast { positionMs >= it.startMs }.coerceAtLeast(0)
        val currentSubtitle = article.subtitles[sentence]
        val word = currentSubtitle.words.indexOfLast { positionMs >= it.startMs }
        return base.copy(positionMs = positionMs, sentence = sentence, word = word)
    }

    private fun update(next: PlaybackState) {
        state = next
    }
}

/*
 * Checks that togglePlaying, called while the engine is buffering on a play request, cancels the
 * request instead of starting playback.
 */
package com.ralrerel.demo.player

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import org.junit.Assert.assertFalse
import org.junit.Test

class PlaybackEngineTest {
    @Test
    fun toggleWhileBufferingAPlayRequestPauses() {
        val engine = PlaybackEngine(TingArticle("a", "A", "S", 10_000L, listOf(TingSubtitle(0, "Hi.", "你好。", 0L, 10_000L, emptyList()))))
        // Here playing is false but playRequested is true, so a toggle that looked only at playing
        // would start playback.
        engine.syncFromPlayer(positionMs = 0L, playing = false, playRequested = true, buffering = true)

        engine.togglePlaying()

        assertFalse(engine.state.playing || engine.state.playRequested)
    }
}

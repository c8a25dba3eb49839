/*
 * Tabulates RepeatRuntimePolicy.atArticleEnd for each PlayMode, given how many times the article
 * has completed, the repeat count, and whether a next article exists.
 */
package com.ralrerel.demo.player

import com.ralrerel.demo.player.RepeatRuntimePolicy.ArticleAction.ADVANCE_QUEUE
import com.ralrerel.demo.player.RepeatRuntimePolicy.ArticleAction.REPLAY
import com.ralrerel.demo.player.RepeatRuntimePolicy.ArticleAction.STOP
import org.junit.Assert.assertEquals
import org.junit.Test

class RepeatRuntimePolicyTest {
    @Test
    fun articleEndPerPlayMode() {
        fun end(mode: PlayMode, completed: Int, count: Int, successor: Boolean) =
            RepeatRuntimePolicy.atArticleEnd(mode, completed, count, successor)

        // Sequence mode moves on when there is a next article and stops when there is none.
        assertEquals(ADVANCE_QUEUE, end(PlayMode.SEQUENCE, 1, 2, true))
        assertEquals(STOP, end(PlayMode.SEQUENCE, 1, 2, false))
        // Channel repeat replays until completed reaches count (1 of 2 replays, 2 of 2 moves on),
        // and with no next article it replays.
        assertEquals(REPLAY, end(PlayMode.CHANNEL_REPEAT, 1, 2, true))
        assertEquals(ADVANCE_QUEUE, end(PlayMode.CHANNEL_REPEAT, 2, 2, true))
        assertEquals(REPLAY, end(PlayMode.CHANNEL_REPEAT, 2, 2, false))
        // Article repeat stops once completed reaches count, while a count of 0 never runs out, so
        // 50 completions still replay.
        assertEquals(REPLAY, end(PlayMode.ARTICLE_REPEAT, 1, 2, true))
        assertEquals(STOP, end(PlayMode.ARTICLE_REPEAT, 2, 2, true))
        assertEquals(REPLAY, end(PlayMode.ARTICLE_REPEAT, 50, 0, false))
        assertEquals(ADVANCE_QUEUE, end(PlayMode.RANDOM, 1, 2, true))
        assertEquals(REPLAY, end(PlayMode.RANDOM, 1, 2, false))
        // Line repeat replays whatever the counts are.
        assertEquals(REPLAY, end(PlayMode.LINE_REPEAT, 9, 2, true))
    }
}

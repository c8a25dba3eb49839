/*
 * Checks that SubtitleSegmenter splits a long line even when its translation is a single
 * character, and that the translation is neither lost nor duplicated across the pieces.
 */
package com.ralrerel.demo.player

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SubtitleSegmenterTest {
    @Test
    fun longLineWithAOneCharacterTranslationIsSegmented() {
        val origin = "We walked along the river for an hour and then sat down on a bench to watch the boats go by"
        val line = TingSubtitle(0, origin, "好", 0L, 20_000L, emptyList())

        val pieces = SubtitleSegmenter.transform(TingArticle("a", "A", "S", 20_000L, listOf(line)), enabled = true).subtitles

        assertTrue(pieces.size > 1)
        // Joining all the pieces' translations must give exactly 好, so the character sits in one
        // piece and the other pieces are empty.
        assertEquals("好", pieces.joinToString("") { it.translation })
    }
}

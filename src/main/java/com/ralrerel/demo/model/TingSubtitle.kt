/*
 * One subtitle line with original text, translation, timing and words.
 */
package com.ralrerel.demo.model

data class TingSubtitle(
    val index: Int,
    val origin: String,
    val translation: String,
    val startMs: Long,
    val endMs: Long,
    val words: List<TingWord>
)

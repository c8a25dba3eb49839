/*
 * Holds a voice evaluation's overall scores and its per-word results.
 */
package com.ralrerel.demo.network

data class OfficialVoiceEvaluation(
    val score: Int,
    val fluency: Int,
    val pronunciation: Int,
    val alignment: Int,
    val words: List<VoiceEvaluationWord>
) {
    /**
     * The string shows only the word count, not each word's details.
     */
    override fun toString(): String =
        "OfficialVoiceEvaluation(score=$score, fluency=$fluency, pronunciation=$pronunciation, alignment=$alignment, wordCount=${words.size})"
}

/*
 * Holds one word's overall, pronunciation and alignment scores.
 */
package com.ralrerel.demo.network

data class VoiceEvaluationWord(
    val word: String,
    val score: Int,
    val pronunciation: Int,
    val alignment: Int,
)

/*
 * Turns the evaluation response JSON into an OfficialVoiceEvaluation with integer scores from 0 to
 * 100. parse finds the result object under data.result, under a top-level result, or in data
 * itself when it has a score. It requires a valid overall score and fills the fluency,
 * pronunciation and alignment sub-scores, falling back to the overall score. toWords builds
 * per-word entries the same way, and normalizedScore and fallback supply the shared scale
 * conversion and the -1 sentinel.
 */
package com.ralrerel.demo.network

import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToInt

object OfficialVoiceEvaluationParser {
    fun parse(bytes: ByteArray): OfficialVoiceEvaluation {
        val json = try {
            JSONObject(String(bytes, Charsets.UTF_8))
        } catch (_: Exception) {
            throw OfficialVoiceEvaluationException("官方评分响应格式异常")
        }
        // Without a data object, the top-level object is searched in its place.
        val data = json.optJSONObject("data") ?: json
        val result = data.optJSONObject("result")
            ?: json.optJSONObject("result")
            ?: data.takeIf { it.has("score") }
            ?: throw OfficialVoiceEvaluationException("本次录音无法生成有效评分")
        // A missing score becomes NaN, normalizes to -1 and is rejected on the next line.
        val overall = result.optDouble("score", Double.NaN).normalizedScore()
        if (overall < 0) throw OfficialVoiceEvaluationException("本次录音无法生成有效评分")

        return OfficialVoiceEvaluation(
            score = overall,
            fluency = result.optDouble("fluency_score", overall / 100.0).normalizedScore().fallback(overall),
            pronunciation = result.optDouble("gop_score", overall / 100.0).normalizedScore().fallback(overall),
            alignment = result.optDouble("align_score", overall / 100.0).normalizedScore().fallback(overall),
            words = result.optJSONArray("words").toWords()
        )
    }

    private fun JSONArray?.toWords(): List<VoiceEvaluationWord> {
        if (this == null) return emptyList()
        val words = mutableListOf<VoiceEvaluationWord>()
        for (index in 0 until length()) {
            // Non-object entries and blank words are skipped, so the list may be shorter than the
            // array.
            val item = optJSONObject(index) ?: continue
            val text = item.optString("word").trim()
            if (text.isBlank()) continue
            // A missing word score becomes 0, and the word's pronunciation and alignment then fall
            // back to that value.
            val overall = item.optDouble("score", Double.NaN).normalizedScore().fallback(0)
            words += VoiceEvaluationWord(
                word = text,
                score = overall,
                pronunciation = item.optDouble("gop_score", Double.NaN).normalizedScore().fallback(overall),
                alignment = item.optDouble("align_score", Double.NaN).normalizedScore().fallback(overall)
            )
        }
        return words
    }

    // Values up to 1.5 are taken as fractions and scaled to a 0..100 percentage; -1 marks an invalid score.
    private fun Double.normalizedScore(): Int {
        if (!isFinite() || this < 0) return -1
        // Examples: 0.87 → 87, 1.2 → 120 then clamped to 100, 1.6 → 2, 87.4 → 87, 150 → 100.
        val raw = if (this <= 1.5) this * 100.0 else this
        return raw.roundToInt().coerceIn(0, 100)
    }

    private fun Int.fallback(value: Int): Int = if (this < 0) value else this
}

// Stand-in for the official service: pronunciation scoring, as network/OfficialVoiceEvaluationClient
// asks for it (a signed POST with the line in the query and the recording as the multipart part
// "voice.m4a"). No speech can be recognised here: the scores are computed from the request. The
// recording is cut into one stretch per word of the line (as long as its letters); a word's score is
// the share of its stretch that is not silence (zero bytes); pronunciation is the mean word score,
// completeness the share of words scoring 60 or more, fluency how near the recording's length (at
// the recorder's 96 kbit/s) comes to the time the line takes to read. Scores are fractions of 1.
package com.ralrerel.stub

import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

object VoiceEndpoints : StubEndpoints {
    private const val BYTES_PER_SECOND = 96_000 / 8
    private const val MS_PER_LETTER = 70
    private const val MS_PER_WORD = 150

    override fun register(server: OfficialStubServer) {
        server.route("/api/v2/speech/voiceevaluation") { call ->
            if (call.method != "POST") throw StubError(405)
            call.requireAccount()
            if (call.query("contentid") != "sent.eval" || call.query("lang").isNullOrBlank()) throw StubError(400)
            val words = Regex("[A-Za-z0-9']+").findAll(call.query("line").orEmpty()).map { it.value }.toList()
            val audio = voicePart(call)
            if (words.isEmpty() || audio == null || audio.isEmpty()) throw StubError(400)
            StubReply.json(JSONObject().put("data", JSONObject().put("result", score(words, audio))))
        }
    }

    /** The bytes of the part named voice.m4a of the multipart body, or null. */
    private fun voicePart(call: StubCall): ByteArray? {
        val boundary = call.header("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return null
        val body = String(call.body, Charsets.ISO_8859_1)
        return body.split("--$boundary").firstOrNull { it.contains("name=\"voice.m4a\"") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    }

    private fun score(words: List<String>, audio: ByteArray): JSONObject {
        val letters = words.sumOf { it.length }
        var offset = 0
        val wordScores = words.mapIndexed { index, word ->
            val end = if (index == words.lastIndex) audio.size else offset + audio.size * word.length / letters
            val stretch = audio.copyOfRange(offset, max(offset, end))
            offset = max(offset, end)
            if (stretch.isEmpty()) 0.0 else stretch.count { it != 0.toByte() }.toDouble() / stretch.size
        }
        val pronunciation = wordScores.average()
        val completeness = wordScores.count { it >= 0.6 }.toDouble() / words.size
        val expectedMs = letters * MS_PER_LETTER + words.size * MS_PER_WORD
        val recordedMs = audio.size * 1000L / BYTES_PER_SECOND
        val fluency = min(expectedMs.toLong(), recordedMs).toDouble() / max(expectedMs.toLong(), recordedMs).coerceAtLeast(1)
        val overall = 0.5 * pronunciation + 0.25 * fluency + 0.25 * completeness
        return JSONObject()
            .put("score", overall.fraction())
            .put("fluency_score", fluency.fraction())
            .put("gop_score", pronunciation.fraction())
            .put("align_score", completeness.fraction())
            .put("words", JSONArray(words.zip(wordScores).map { (word, score) ->
                JSONObject().put("word", word).put("score", score.fraction())
                    .put("gop_score", score.fraction()).put("align_score", if (score >= 0.6) 1.0 else 0.0)
            }))
    }

    private fun Double.fraction(): Double = Math.round(this * 100) / 100.0
}

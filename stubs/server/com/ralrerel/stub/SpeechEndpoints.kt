// Stand-in for the official service: speech audio and offline pronunciation libraries, as
// network/OfficialSpeechClient asks for them (signed GETs). No voice can be had here: the audio is
// a WAV (8 kHz, 8-bit, mono) built from the request, one short tone per letter group of the text,
// its pitch set by the language tag and the group's letters. A library is a zip built from the
// request: a manifest naming id and version, and a word's audio for each word of the article data.
package com.ralrerel.stub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.json.JSONObject

object SpeechEndpoints : StubEndpoints {
    private const val RATE = 8_000
    private const val TONE_MS = 120
    private const val GAP_MS = 30

    /** The libraries the service offers, by id: their language. */
    private val LIBRARIES = mapOf(4005 to "en-US", 4010 to "en-GB")

    override fun register(server: OfficialStubServer) {
        server.route("/api/v2/speech/speak") { call ->
            call.requireAccount()
            val language = call.query("lang")?.takeIf { it.isNotBlank() } ?: throw StubError(400)
            val text = call.query("text")?.trim()?.takeIf { it.isNotEmpty() } ?: throw StubError(400)
            StubReply(200, wav(language, text), "audio/wav")
        }
        server.route("/api/v2/speech/offlinelibrary") { call ->
            call.requireAccount()
            val id = call.query("id")?.toIntOrNull() ?: throw StubError(400)
            val version = call.query("version")?.takeIf { it.isNotBlank() } ?: throw StubError(400)
            val language = LIBRARIES[id] ?: throw StubError(404)
            StubReply(200, library(id, version, language), "application/zip")
        }
    }

    private fun library(id: Int, version: String, language: String): ByteArray {
        val words = ArticleEndpoints.articles.flatMap { article -> article.lines.flatMap { Regex("[A-Za-z']+").findAll(it.origin).map { match -> match.value.lowercase() } } }
            .distinct().sorted()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(JSONObject().put("id", id).put("version", version).put("language", language).put("words", words.size).toString().toByteArray())
            words.forEach { word ->
                zip.putNextEntry(ZipEntry("$language/$word.wav"))
                zip.write(wav(language, word))
            }
        }
        return out.toByteArray()
    }

    private fun wav(language: String, text: String): ByteArray {
        val groups = Regex("[\\p{L}\\p{N}]{1,3}").findAll(text.lowercase()).map { it.value }.toList().ifEmpty { listOf(text) }
        val base = 180.0 + language.sumOf { it.code } % 120
        val toneSamples = RATE * TONE_MS / 1000
        val gapSamples = RATE * GAP_MS / 1000
        val samples = ByteArray(groups.size * (toneSamples + gapSamples)) { 128.toByte() }
        groups.forEachIndexed { index, group ->
            val frequency = base * (1 + (group.sumOf { it.code } % 12) / 12.0)
            val start = index * (toneSamples + gapSamples)
            for (i in 0 until toneSamples) {
                samples[start + i] = (128 + 90 * sin(2 * PI * frequency * i / RATE)).toInt().toByte()
            }
        }
        return ByteBuffer.allocate(44 + samples.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + samples.size).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE).putShort(1).putShort(8)
            put("data".toByteArray()).putInt(samples.size).put(samples)
        }.array()
    }
}

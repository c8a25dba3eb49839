/*
 * Builds the evaluation request URI and the multipart framing around the uploaded audio. buildUri
 * puts the trimmed text and the language into the query. multipartPrefix and multipartSuffix must
 * get the same boundary that goes into the Content-Type header, so the server can find the single
 * voice.m4a part.
 */
package com.ralrerel.demo.network

import java.net.URI
import java.net.URLEncoder

object OfficialVoiceEvaluationRequestFactory {
    private const val ENDPOINT = "https://api.frdic.com/api/v2/speech/voiceevaluation"

    fun buildUri(text: String, accent: String): URI {
        val trimmedText = text.trim()
        // The text must have 1 to 2,000 characters after trimming; otherwise an
        // IllegalArgumentException is thrown.
        require(trimmedText.isNotEmpty() && trimmedText.length <= 2_000) { "Evaluation text is invalid" }
        // Both branches yield "en", so every accent maps to the same language value.
        val language = when (accent) {
            "en-GB" -> "en"
            else -> "en"
        }
        return URI(
            "$ENDPOINT?lang=${language.encodeQuery()}" +
                "&line=${trimmedText.encodeQuery()}" +
                "&contentid=sent.eval"
        )
    }

    internal fun multipartPrefix(boundary: String): ByteArray =
        (
            "--$boundary\r\n" +
                "Content-Disposition: form-data; name=\"voice.m4a\"; filename=\"voice.m4a\"\r\n" +
                "Content-Type: audio/m4a\r\n\r\n"
            ).toByteArray(Charsets.UTF_8)

    internal fun multipartSuffix(boundary: String): ByteArray =
        "\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8)

    private fun String.encodeQuery(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
        .replace("+", "%20")
}

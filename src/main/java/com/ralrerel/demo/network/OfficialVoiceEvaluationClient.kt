/*
 * Uploads one recorded audio file to the speech-evaluation endpoint as a multipart POST and
 * returns the parsed scores. evaluate checks the session and the file, then gets the URI and
 * boundary framing from OfficialVoiceEvaluationRequestFactory and signs the URI with
 * QynSessionAuthorization. It streams the prefix, the file bytes and the suffix under a fixed
 * content length, reads a size-capped body and hands it to OfficialVoiceEvaluationParser. Failures
 * after the URI is built surface as OfficialVoiceEvaluationException, and the prefix, suffix and
 * response buffers are zero-filled afterwards.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object OfficialVoiceEvaluationClient {
    private const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    private const val MAX_AUDIO_BYTES = 20 * 1024 * 1024

    fun evaluate(
        session: AuthSession,
        audioFile: File,
        text: String,
        accent: String
    ): OfficialVoiceEvaluation {
        require(session.canCallOfficialApis()) { "Complete official API session is required" }
        // A missing, empty or over-20 MiB file is rejected before any URI building or network
        // work.
        if (!audioFile.isFile || audioFile.length() !in 1..MAX_AUDIO_BYTES.toLong()) {
            throw OfficialVoiceEvaluationException("录音文件无效，请重新录音")
        }

        val uri = OfficialVoiceEvaluationRequestFactory.buildUri(text, accent)
        val authorization = QynSessionAuthorization.build(session, uri)
        val boundary = UUID.randomUUID().toString()
        val prefix = OfficialVoiceEvaluationRequestFactory.multipartPrefix(boundary)
        val suffix = OfficialVoiceEvaluationRequestFactory.multipartSuffix(boundary)
        // This must equal exactly the bytes written below, or fixed-length streaming fails; for a
        // 100,000-byte file it is prefix.size + 100,000 + suffix.size.
        val contentLength = prefix.size.toLong() + audioFile.length() + suffix.size
        var connection: HttpURLConnection? = null

        try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                doOutput = true
                connectTimeout = 20_000
                readTimeout = 45_000
                // A 3xx response is not followed; being outside 200..299, it ends in the
                // unavailable-service exception.
                instanceFollowRedirects = false
                setFixedLengthStreamingMode(contentLength)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            connection.outputStream.use { output ->
                output.write(prefix)
                FileInputStream(audioFile).use { input -> input.copyTo(output, 16_384) }
                output.write(suffix)
            }

            // Reading the status completes the request. The error stream may be null, which the
            // safe call below turns into an empty body.
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { it.readLimited(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                // 401 and 403 are checked before the general non-2xx case so they get the
                // session-expired message.
                if (status == 401 || status == 403) {
                    throw OfficialVoiceEvaluationException("会话已过期，请重新登录后评分")
                }
                if (status !in 200..299) {
                    throw OfficialVoiceEvaluationException("官方语音评分暂时不可用")
                }
                return OfficialVoiceEvaluationParser.parse(body)
            } finally {
                // Wipe the response bytes once they have been consumed.
                body.fill(0)
            }
        } catch (error: OfficialVoiceEvaluationException) {
            // Rethrown unchanged so messages from readLimited, the parser and the status checks
            // are not replaced by the generic connection message.
            throw error
        } catch (_: Exception) {
            throw OfficialVoiceEvaluationException("无法连接官方语音评分服务")
        } finally {
            prefix.fill(0)
            suffix.fill(0)
            // runCatching keeps a failing disconnect from masking the result or the exception
            // already in flight.
            runCatching { connection?.disconnect() }
        }
    }

    // Reads the whole stream, failing once more than `limit` bytes arrive.
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        while (true) {
            val read = read(buffer)
            if (read < 0) return output.toByteArray()
            // With the 2,097,152-byte limit, 2,090,000 buffered plus a read of 8,192 gives
            // 2,098,192, so the read throws; a body of exactly the limit is accepted.
            if (output.size() + read > limit) throw OfficialVoiceEvaluationException("官方评分响应过大")
            output.write(buffer, 0, read)
        }
    }
}

/*
 * Synchronises vocabulary items with a remote service: sync serialises the cursor and pending
 * items to JSON, encodeEnvelope deflates and Base64-wraps it, and the result is posted as a form
 * field with an Authorization header derived from the session. The response is read under a size
 * cap and parsed into a new cursor plus changed items through parseItem. Failures during the
 * exchange surface as CloudVocabException. decodeEnvelope reverses encodeEnvelope. Request and
 * response byte buffers are zeroed once used.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.Inflater

import org.json.JSONArray
import org.json.JSONObject

object CloudVocabClient {
    data class SyncResult(
        val newCursor: String,
        val changedItems: List<CloudVocabItem>,
    )

    private val SYNC_URI = URI("https://api.frdic.com/api/v2/customize/syncvocab")
    /**
     * Response cap of 4 MiB; readLimited throws when a body exceeds it.
     */
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024

    fun sync(
        session: AuthSession,
        lastSyncTimestamp: String,
        pendingItems: List<CloudVocabItem>,
    ): SyncResult {
        // Thrown as IllegalArgumentException before the try, so it is not converted into
        // CloudVocabException.
        require(session.canCallOfficialApis()) { "Complete official API session is required" }
        val authorization = QynSessionAuthorization.build(session, SYNC_URI)
        val envelope = JSONObject().apply {
            put("last_sync_timestamp", lastSyncTimestamp)
            put("version", 1)
            put("vocab_items", JSONArray().apply { pendingItems.forEach { put(it.toJson()) } })
            put("vocab_sources", JSONArray())
        }
        val plaintext = envelope.toString().toByteArray(Charsets.UTF_8)
        val msgz = encodeEnvelope(plaintext)
        // msgz is URL-encoded because Base64 may contain '+', '/' and '=', which form decoding
        // would alter.
        val requestBody = (
            "productid=23" +
                "&serialcode=" +
                "&device=android" +
                "&langid=3" +
                "&bundleid=${urlEncode("com.eusoft.ting.en")}" +
                "&msgz=${urlEncode(msgz)}"
            ).toByteArray(Charsets.UTF_8)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(SYNC_URI.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 120_000
                doOutput = true
                // A 3xx reply is not followed and fails the status check below.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            connection.outputStream.use { output -> output.write(requestBody) }
            val statusCode = connection.responseCode
            // errorStream can be null, in which case the response becomes an empty array.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                // Auth rejections get their own message, separate from other non-200 codes.
                if (statusCode == 401 || statusCode == 403) {
                    throw CloudVocabException("会话已过期，生词暂存本地")
                }
                if (statusCode != 200) throw CloudVocabException("生词服务暂时不可用")
                val root = try {
                    JSONObject(String(response, Charsets.UTF_8))
                } catch (e: Exception) {
                    throw CloudVocabException("生词响应格式异常")
                }
                val cursor = root.optString("last_sync_timestamp")
                if (cursor.isBlank()) throw CloudVocabException("生词响应缺少游标")
                val items = root.optJSONArray("vocab_items") ?: JSONArray()
                SyncResult(
                    newCursor = cursor,
                    changedItems = buildList {
                        for (index in 0 until items.length()) {
                            // Array entries that are not JSON objects are skipped.
                            items.optJSONObject(index)?.let { add(parseItem(it)) }
                        }
                    },
                )
            } finally {
                response.fill(0)
            }
        } catch (e: CloudVocabException) {
            throw e
        } catch (e: Exception) {
            // IO, URL and JSON access errors all end up here.
            throw CloudVocabException("无法连接生词服务，生词暂存本地")
        } finally {
            requestBody.fill(0)
            // msgz is an immutable String containing encoded payload; cannot scrub in place.
            runCatching { connection?.disconnect() }
        }
    }

    // Envelope layout: "QY" magic followed by raw deflate data, Base64-encoded.
    internal fun encodeEnvelope(plaintext: ByteArray): String {
        // nowrap mode writes raw deflate without a zlib header or checksum, matching
        // Inflater(true) in decodeEnvelope.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, true)
        deflater.setInput(plaintext)
        deflater.finish()
        val buffer = ByteArray(4096)
        val output = ByteArrayOutputStream()
        // Each deflate call fills at most 4096 bytes, so it loops until the stream is finished.
        while (!deflater.finished()) {
            val count = deflater.deflate(buffer)
            if (count > 0) output.write(buffer, 0, count)
        }
        deflater.end()
        val compressed = output.toByteArray()
        // For example, 10 compressed bytes become a 12-byte envelope, which Base64 encodes as 16
        // characters.
        val envelope = ByteArray(compressed.size + 2).also {
            it[0] = 'Q'.code.toByte()
            it[1] = 'Y'.code.toByte()
            compressed.copyInto(it, destinationOffset = 2)
        }
        return try {
            Base64.getEncoder().encodeToString(envelope)
        } finally {
            envelope.fill(0)
        }
    }

    internal fun decodeEnvelope(base64: String): ByteArray {
        val envelope = Base64.getDecoder().decode(base64)
        // Requires more than two bytes, so a magic prefix with no payload is rejected.
        require(envelope.size > 2 && envelope[0] == 'Q'.code.toByte() && envelope[1] == 'Y'.code.toByte()) {
            "Bad envelope magic"
        }
        val inflater = Inflater(true)
        inflater.setInput(envelope, 2, envelope.size - 2)
        val buffer = ByteArray(4096)
        val output = ByteArrayOutputStream()
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            if (count > 0) output.write(buffer, 0, count)
            else if (inflater.needsInput() && inflater.remaining == 0) break
        }
        inflater.end()
        return output.toByteArray()
    }

    /**
     * Missing fields fall back to type 1, seen_count 1, rating 0 and no tombstone; local_timestamp
     * falls back to add_time.
     */
    internal fun parseItem(json: JSONObject) = CloudVocabItem(
        word = json.optString("word"),
        type = json.optInt("type", 1),
        tags = json.optString("tags"),
        exp = json.optString("exp"),
        seenCount = json.optInt("seen_count", 1),
        addTime = json.optString("add_time"),
        serverTimestamp = json.optString("server_timestamp"),
        localTimestamp = json.optString("local_timestamp", json.optString("add_time")),
        rating = json.optInt("rating", 0),
        tombstone = json.optBoolean("tombstone", false),
    )

    private fun urlEncode(value: String) = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Allocates the whole limit at once and reads until EOF or until the buffer is full. The copy
     * is taken before the finally block zeroes the buffer.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val buffer = ByteArray(limit)
        var totalRead = 0
        try {
            while (totalRead < buffer.size) {
                val read = input.read(buffer, totalRead, buffer.size - totalRead)
                if (read < 0) return buffer.copyOf(totalRead)
                totalRead += read
            }
            // After a full buffer, one extra read tells a body of exactly the limit from an
            // oversized one.
            return if (input.read() >= 0) throw CloudVocabException("生词响应过大")
                else buffer.copyOf(totalRead)
        } finally {
            buffer.fill(0)
        }
    }

}

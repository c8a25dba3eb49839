/*
 * Runs one progress sync against the remote recite endpoint and reduces the reply to a cursor, an
 * optional meta object and two counts. buildRequestBody merges whitelisted saved settings over
 * defaults and encodes the request. sync signs and posts that request, then reads a size-capped
 * reply. parseResponse checks the reply's cursor before building a SyncResult. Every network,
 * status, size or format failure inside sync reaches the caller as CloudReciteException, and the
 * request and response byte arrays are zeroed after use.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object CloudReciteClient {
    /**
     * The same URI is opened and passed to the authorization builder, so the header is computed
     * for exactly the endpoint being called.
     */
    private val SYNC_URI = URI("https://api.frdic.com/api/v2/recite/sync")
    /**
     * Sent whenever the stored cursor is not in compact form, so a bad or empty cursor asks for
     * everything from the start.
     */
    private const val INITIAL_CURSOR = "19700101T000000"
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024
    /**
     * Eight digits, a T, then six digits, with an optional fraction. INITIAL_CURSOR matches, but a
     * cursor with dashes or colons does not.
     */
    private val COMPACT_CURSOR = Regex("^\\d{8}T\\d{6}(?:\\.\\d+)?$")

    // Only these saved meta keys are forwarded to the server.
    private val SAFE_META_KEYS = setOf(
        "DUE_TIME_INTERVAL_LEVEL1",
        "DUE_TIME_INTERVAL_LEVEL2",
        "DUE_TIME_INTERVAL_LEVEL3",
        "cfg_algorithm",
        "cfg_allow_peek_new_word",
        "cfg_averageEaseFactor",
        "cfg_card_order_type",
        "cfg_createTime",
        "cfg_current_unit",
        "cfg_dbListType",
        "cfg_db_daily_newword_count",
        "cfg_db_id",
        "cfg_db_last_init_time",
        "cfg_db_newword_order",
        "cfg_db_version",
        "cfg_fsrs_desired_retention",
        "cfg_lastBrowsePosition",
        "cfg_max_review_count",
        "cfg_override_book_unit_support",
        "cfg_prefer_book_explain",
        "cfg_show_card_after_master",
        "cfg_skip_daily_newword_picker",
        "cfg_today_question_counter",
        "cfg_use_memory_curve",
        "cfg_whichcg",
        "word_count"
    )

    /**
     * Reports how many changes and schedule entries came back, not their contents.
     */
    class SyncResult(
        val newCursor: String,
        val authoritativeMeta: JSONObject?,
        val changeCount: Int,
        val scheduleCount: Int
    ) {
        // Leaves out the cursor and meta contents, so logging a result exposes only whether meta
        // was present and the two counts.
        override fun toString(): String {
            return "SyncResult(newCursor=[REDACTED], authoritativeMeta=${authoritativeMeta != null}, " +
                "changeCount=$changeCount, scheduleCount=$scheduleCount)"
        }
    }

    /**
     * The session must allow official API calls, or require throws IllegalArgumentException before
     * any network work starts.
     */
    @Throws(CloudReciteException::class)
    fun sync(session: AuthSession, lastSyncTimestamp: String, savedMeta: JSONObject?): SyncResult {
        require(session.canCallOfficialApis()) { "Complete official API session is required" }
        // Both values are built before the try block, so a failure here propagates unwrapped
        // instead of as CloudReciteException.
        val request = buildRequestBody(session.userId, lastSyncTimestamp, savedMeta)
        val authorization = QynSessionAuthorization.build(session, SYNC_URI)
        var connection: HttpURLConnection? = null
        try {
            connection = URL(SYNC_URI.toASCIIString()).openConnection() as HttpURLConnection
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 20_000
                readTimeout = 120_000
                doOutput = true
                // Redirects are not followed, so a 3xx reply falls through to the generic
                // unavailable branch.
                instanceFollowRedirects = false
                setRequestProperty("Content-Type", "application/octet-stream")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            // The body must be fully written before responseCode is read, because reading the code
            // sends the request.
            connection.outputStream.use { it.write(request) }
            val code = connection.responseCode
            // errorStream can be null on failure codes, and the elvis below turns that into an
            // empty array.
            val responseStream = if (code in 200..299) connection.inputStream else connection.errorStream
            val responseBytes = responseStream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                // Only 200 is parsed. Any other 2xx, such as 204, takes the else branch. 401 and
                // 403 get a separate expired-session message.
                return when (code) {
                    200 -> parseResponse(String(responseBytes, Charsets.UTF_8))
                    401, 403 -> throw CloudReciteException("会话已过期，复习进度暂存本地")
                    else -> throw CloudReciteException("复习同步服务暂时不可用")
                }
            } finally {
                // Wipe the response bytes once they have been parsed.
                responseBytes.fill(0)
            }
        } catch (error: CloudReciteException) {
            // Rethrown as-is so messages from readLimited, parseResponse and the status branches
            // are not replaced by the generic connection message.
            throw error
        } catch (_: Exception) {
            // Timeouts, IO errors and any other exception collapse into one connection-failure
            // message.
            throw CloudReciteException("无法连接复习同步服务")
        } finally {
            // Runs on every path once the try block is entered, including success.
            request.fill(0)
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Throws IllegalArgumentException for a blank user id. The result is UTF-8 JSON bytes that the
     * caller should zero after sending.
     */
    internal fun buildRequestBody(userId: String, lastSyncTimestamp: String, savedMeta: JSONObject?): ByteArray {
        require(userId.isNotBlank()) { "Session user id is required" }
        val cursor = if (lastSyncTimestamp.matches(COMPACT_CURSOR)) lastSyncTimestamp else INITIAL_CURSOR
        val meta = defaultMeta(userId)
        val safeSavedMeta = sanitizeMeta(savedMeta)
        // Saved values overwrite defaults key by key. Defaults outside SAFE_META_KEYS, such as
        // cfg_dbName and meta_info, always keep their default values.
        val keys = safeSavedMeta.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            meta.put(key, safeSavedMeta.get(key))
        }
        return JSONObject().apply {
            put("bookid", "en_vocab_${userId}.revdb")
            put("last_sync_timestamp", cursor)
            // Changes and schedule are sent as JSON null, so this request only exchanges the
            // cursor and meta.
            put("changes", JSONObject.NULL)
            put("schedule", JSONObject.NULL)
            put("version", "1.0")
            // Meta is sent as a JSON string nested inside the object, not as an object.
            put("meta", meta.toString())
        }.toString().toByteArray(Charsets.UTF_8)
    }

    @Throws(CloudReciteException::class)
    internal fun parseResponse(text: String): SyncResult {
        val response = try {
            JSONObject(text)
        } catch (_: Exception) {
            throw CloudReciteException("复习同步响应格式异常")
        }
        // A missing cursor gives an empty string, which fails the pattern, so an absent and a
        // malformed cursor are rejected the same way.
        val cursor = response.optString("last_sync_timestamp")
        if (!cursor.matches(COMPACT_CURSOR)) throw CloudReciteException("复习同步响应缺少游标")
        // An unparseable meta string becomes null rather than an error.
        val metaValue = response.opt("meta")
        // The server may send meta either as an object or as an encoded JSON string.
        val meta = when (metaValue) {
            is JSONObject -> metaValue
            is String -> runCatching { JSONObject(metaValue) }.getOrNull()
            else -> null
        }
        // A missing or non-array changes or schedule field counts as 0.
        return SyncResult(
            newCursor = cursor,
            authoritativeMeta = meta,
            changeCount = response.optJSONArray("changes")?.length() ?: 0,
            scheduleCount = response.optJSONArray("schedule")?.length() ?: 0
        )
    }

    /**
     * A null input gives an empty object. Keys outside SAFE_META_KEYS are ignored.
     */
    internal fun sanitizeMeta(meta: JSONObject?): JSONObject {
        val sanitized = JSONObject()
        meta ?: return sanitized
        for (key in SAFE_META_KEYS) {
            // JSON null counts as absent, so the default for that key stays.
            if (!meta.has(key) || meta.isNull(key)) continue
            val value = meta.opt(key)
            // Any whitelisted key may hold a number or boolean. A string is kept only for
            // cfg_whichcg, at most 256 characters of digits, commas, spaces and hyphens. For
            // example, "1, 3-5" is kept, while "a" or an object is dropped.
            if (value is Number || value is Boolean) {
                sanitized.put(key, value)
            } else if (value is String && key == "cfg_whichcg" && value.length <= 256 && value.matches(Regex("^[0-9, -]*$"))) {
                sanitized.put(key, value)
            }
        }
        return sanitized
    }

    @Throws(JSONException::class)
    private fun defaultMeta(userId: String): JSONObject {
        return JSONObject().apply {
            put("DUE_TIME_INTERVAL_LEVEL1", 1440)
            put("DUE_TIME_INTERVAL_LEVEL2", 4320)
            put("DUE_TIME_INTERVAL_LEVEL3", 10080)
            put("cfg_algorithm", 0)
            put("cfg_allow_peek_new_word", true)
            put("cfg_averageEaseFactor", 2.5)
            put("cfg_card_order_type", 0)
            put("cfg_createTime", 0)
            put("cfg_current_unit", 0)
            put("cfg_dbCategory", "")
            put("cfg_dbDescription", "")
            put("cfg_dbListType", 7)
            put("cfg_dbName", "en_vocab_$userId")
            put("cfg_db_daily_newword_count", 30)
            put("cfg_db_id", 7)
            put("cfg_db_last_init_time", 0)
            put("cfg_db_newword_order", 6)
            put("cfg_db_version", 23)
            put("cfg_fsrs_desired_retention", 0.92)
            put("cfg_lastBrowsePosition", 0)
            put("cfg_max_review_count", 150)
            put("cfg_override_book_unit_support", 2)
            put("cfg_prefer_book_explain", true)
            put("cfg_show_card_after_master", true)
            put("cfg_skip_daily_newword_picker", false)
            put("cfg_today_question_counter", 0)
            put("cfg_use_memory_curve", true)
            put("cfg_whichcg", "")
            put("meta_info", "")
            put("word_count", 0)
        }
    }

    // Reads at most [limit] bytes and fails if the stream holds more.
    @Throws(CloudReciteException::class, IOException::class)
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        // The full limit is allocated up front on every call, whatever the real response size.
        val buffer = ByteArray(limit)
        var total = 0
        try {
            while (true) {
                // With the buffer full, one extra byte is probed. Exactly limit bytes are
                // accepted, but limit + 1 bytes throw.
                if (total == limit) {
                    if (input.read() >= 0) throw CloudReciteException("复习同步响应过大")
                    return buffer.copyOf(total)
                }
                val read = input.read(buffer, total, limit - total)
                // copyOf makes a new array, so the returned bytes survive the fill in the finally
                // block.
                if (read < 0) return buffer.copyOf(total)
                total += read
            }
        } finally {
            // Only the working buffer is wiped here. Zeroing the returned copy is left to the
            // caller, as sync does.
            buffer.fill(0)
        }
    }
}

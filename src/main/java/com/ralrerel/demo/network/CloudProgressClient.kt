/*
 * Sends local listen-duration changes to a remote progress service and fetches remote ones, each
 * as one authenticated JSON POST that carries a sync cursor. push and pull follow the same path:
 * check the session, build an Authorization value for the target URI, write the body, read a
 * size-capped reply, turn status and parse failures into CloudProgressException, and return the
 * server's new cursor. pull also turns the reply's changes array into RemoteListenDurationChange
 * values through parseRemoteChanges. Request and response byte arrays are zero-filled once they
 * are used, and any opened connection is disconnected on every exit.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import org.json.JSONArray
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.UUID

object CloudProgressClient {
    data class PushResult(
        val newCursorUtc: String,
        val pushedChanges: Int,
    )

    data class PullResult(
        val newCursorUtc: String,
        val changes: List<RemoteListenDurationChange>,
    )

    /**
     * The two endpoints differ only in the pull flag, and each one is the URI passed to
     * QynSessionAuthorization.build, so the header is built for that exact endpoint.
     */
    private val PUSH_URI = URI("https://api.frdic.com/api/v5/ting/medialog?pull=false")
    private val PULL_URI = URI("https://api.frdic.com/api/v5/ting/medialog?pull=true")
    /**
     * Sent by pull in place of a blank stored cursor, so a first sync starts from the Unix epoch.
     */
    private const val INITIAL_CURSOR_UTC = "1970-01-01T00:00:00.000Z"
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes; readLimited allocates a buffer of this full size on every
     * call.
     */
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024

    fun push(
        session: AuthSession,
        lastSyncTimestampUtc: String,
        changes: List<ListenDurationChange>,
    ): PushResult {
        // Both checks use require, so a bad session or an empty list throws
        // IllegalArgumentException before any network work, not CloudProgressException.
        require(session.canCallOfficialApis()) {
            "Complete official API session is required"
        }
        require(changes.isNotEmpty()) { "At least one progress change is required" }
        val authorization = QynSessionAuthorization.build(session, PUSH_URI)
        val changeArray = JSONArray().also { array ->
            changes.forEach { array.put(it.toJson()) }
        }
        // For one change the body looks like {"last_sync_timestamp":"<cursor>","changes":[{...}]},
        // where each element is whatever ListenDurationChange.toJson produces.
        val requestBody = JSONObject()
            .put("last_sync_timestamp", lastSyncTimestampUtc)
            .put("changes", changeArray)
            .toString()
            .toByteArray(Charsets.UTF_8)

        var connection: HttpURLConnection? = null
        try {
            connection = (URL(PUSH_URI.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                // Redirects are not followed, so a 3xx reply lands in the else branch below and
                // fails as service unavailable.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json;charset=utf-8")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            connection.outputStream.use { it.write(requestBody) }

            val code = connection.responseCode
            // errorStream can be null, for example when the error reply has no body; the elvis
            // then yields an empty array.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                // Only an exact 200 continues. Other 2xx codes such as 204 still have their body
                // read and then fail as unavailable.
                when (code) {
                    401, 403 -> throw CloudProgressException("会话已过期，进度暂存本地")
                    200 -> Unit
                    else -> throw CloudProgressException("进度服务暂时不可用")
                }
                val root = try {
                    JSONObject(String(response, Charsets.UTF_8))
                } catch (e: Exception) {
                    throw CloudProgressException("进度响应格式异常")
                }
                // The cursor is taken as sent and is only checked for blankness, not parsed as a
                // timestamp. pushedChanges is simply the input size.
                val cursor = root.optString("last_sync_timestamp")
                if (cursor.isBlank()) {
                    throw CloudProgressException("进度响应缺少游标")
                }
                return PushResult(newCursorUtc = cursor, pushedChanges = changes.size)
            } finally {
                response.fill(0)
            }
        } catch (error: CloudProgressException) {
            // Rethrown as is, so the specific message is not replaced by the generic connection
            // message in the next catch. This includes the oversize error from readLimited.
            throw error
        } catch (e: Exception) {
            // Covers I/O errors, timeouts and other runtime failures while connecting, writing or
            // reading.
            throw CloudProgressException("无法连接进度服务，进度暂存本地")
        } finally {
            requestBody.fill(0)
            runCatching { connection?.disconnect() }
        }
    }

    fun pull(session: AuthSession, lastSyncTimestampUtc: String): PullResult {
        require(session.canCallOfficialApis()) {
            "Complete official API session is required"
        }
        val authorization = QynSessionAuthorization.build(session, PULL_URI)
        // An empty or whitespace-only cursor becomes INITIAL_CURSOR_UTC; any other value is sent
        // unchanged.
        val requestCursor = lastSyncTimestampUtc.ifBlank { INITIAL_CURSOR_UTC }
        // Same body shape as push, but with an empty changes array, so only the cursor is sent.
        val requestBody = JSONObject()
            .put("last_sync_timestamp", requestCursor)
            .put("changes", JSONArray())
            .toString()
            .toByteArray(Charsets.UTF_8)

        var connection: HttpURLConnection? = null
        try {
            connection = (URL(PULL_URI.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15_000
                readTimeout = 20_000
                doOutput = true
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json;charset=utf-8")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            connection.outputStream.use { it.write(requestBody) }

            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                when (code) {
                    401, 403 -> throw CloudProgressException("会话已过期，云进度暂不可用")
                    200 -> Unit
                    else -> throw CloudProgressException("进度服务暂时不可用")
                }

                val root = try {
                    JSONObject(String(response, Charsets.UTF_8))
                } catch (e: Exception) {
                    throw CloudProgressException("进度响应格式异常")
                }
                val cursor = root.optString("last_sync_timestamp")
                if (cursor.isBlank()) {
                    throw CloudProgressException("进度响应缺少游标")
                }
                return PullResult(
                    newCursorUtc = cursor,
                    changes = parseRemoteChanges(root),
                )
            } finally {
                response.fill(0)
            }
        } catch (error: CloudProgressException) {
            throw error
        } catch (e: Exception) {
            throw CloudProgressException("无法连接进度服务，进度保留在本地")
        } finally {
            requestBody.fill(0)
            runCatching { connection?.disconnect() }
        }
    }

    internal fun parseRemoteChanges(root: JSONObject): List<RemoteListenDurationChange> {
        // A missing or non-array "changes" gives an empty list. Items are dropped when they are
        // not objects, when type is not LISTEN_DURATION, when uuid is blank, or when duration is 0
        // or less; a duration of 0 is skipped even if everything else is valid.
        val array = root.optJSONArray("changes") ?: JSONArray()
        val changes = mutableListOf<RemoteListenDurationChange>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            if (item.optString("type") != "LISTEN_DURATION") continue

            val changeUuid = item.optString("uuid")
            if (changeUuid.isBlank()) continue

            val durationSeconds = item.optInt("duration", 0)
            if (durationSeconds <= 0) continue

            // meta holds JSON encoded as a string. If it cannot be parsed, value stays null and
            // the audio fields fall back to "", 0 and 0.0.
            val meta = runCatching { JSONObject(item.optString("meta")) }.getOrNull()
            val value = meta?.optJSONObject("value")

            // playedPercentage: NaN or infinity becomes 0.0, 1.7 becomes 1.0 and -0.2 becomes 0.0.
            // A negative playduration becomes 0.
            changes += RemoteListenDurationChange(
                uuid = changeUuid,
                epochDay = item.optInt("epoch", 0),
                durationSeconds = durationSeconds,
                audioUri = value?.optString("id").orEmpty(),
                openTimeUtc = value?.optString("opentime").orEmpty(),
                playDurationSeconds = value?.optInt("playduration", 0)?.coerceAtLeast(0) ?: 0,
                playedPercentage = value?.optDouble("played_percentage", 0.0)
                    ?.takeIf { it.isFinite() }
                    ?.coerceIn(0.0, 1.0)
                    ?: 0.0,
                changedAtUtc = item.optString("timestamp"),
            )
        }
        return changes
    }

    // Reads at most `limit` bytes; a response with more data is rejected. The scratch buffer is wiped afterwards.
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val buffer = ByteArray(limit)
        var used = 0
        try {
            // Reading stops at end of stream or when the buffer is full. With a full buffer, one
            // more byte is probed, so exactly limit bytes are accepted and limit + 1 are rejected.
            while (used < buffer.size) {
                val read = input.read(buffer, used, buffer.size - used)
                // copyOf returns a trimmed, separate array before the finally block wipes the
                // shared buffer.
                if (read < 0) return buffer.copyOf(used)
                used += read
            }
            if (input.read() != -1) throw CloudProgressException("进度响应过大")
            return buffer.copyOf(used)
        } finally {
            buffer.fill(0)
        }
    }

    /**
     * Returns a random version-4 UUID in its 36-character text form.
     */
    fun newChangeUuid(): String = UUID.randomUUID().toString()
}

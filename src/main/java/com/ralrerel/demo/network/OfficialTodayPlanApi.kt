/*
 * Fetches the signed-in user's today plan with one HTTPS GET and reduces the JSON reply to a
 * duration, a channel count and a course count. fetch signs the fixed endpoint with the session's
 * Authorization header. It reads at most 1 MiB through readLimited and hands only a 200 body to
 * parse, which uses countContainer for both counts. Failures inside the request reach the caller
 * as OfficialTodayPlanException, and the raw byte buffers are zeroed once used.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

internal object OfficialTodayPlanApi {
    private const val MAX_RESPONSE_BYTES = 1024 * 1024
    private val TODAY_PLAN_URI = URI("https://api.frdic.com/api/v5/ting/todayplan")

    @Throws(OfficialTodayPlanException::class)
    fun fetch(session: AuthSession): OfficialTodayPlan {
        // This precondition throws IllegalArgumentException before the try block, so it is not
        // turned into OfficialTodayPlanException.
        require(session.canCallOfficialApis()) { "Complete official API session is required" }
        val authorization = QynSessionAuthorization.build(session, TODAY_PLAN_URI)
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(TODAY_PLAN_URI.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 20_000
                // Redirects are not followed, so a 3xx reply falls into the else branch as the
                // generic unavailable error.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            val status = connection.responseCode
            // Non-2xx bodies come from errorStream, and a null stream gives an empty array.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                when (status) {
                    200 -> parse(JSONObject(String(bytes, Charsets.UTF_8)))
                    // 401 and 403 map to the expired-session message, kept apart from other
                    // statuses.
                    401, 403 -> throw OfficialTodayPlanException("会话已过期，今日计划暂不可用")
                    else -> throw OfficialTodayPlanException("今日计划服务暂时不可用")
                }
            } finally {
                // The body copy is wiped whether parsing succeeds or throws.
                bytes.fill(0)
            }
        } catch (exception: OfficialTodayPlanException) {
            // This rethrow keeps the status-specific messages from being replaced by the
            // connection-failure message below.
            throw exception
        } catch (exception: Exception) {
            // Any other exception, including a JSONException from a malformed 200 body, becomes
            // the connection-failure message.
            throw OfficialTodayPlanException("无法连接今日计划服务")
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    internal fun parse(response: JSONObject): OfficialTodayPlan {
        // The fields may sit under a data object or at the top level.
        val data = response.optJSONObject("data") ?: response
        // A missing or non-numeric plan_duration defaults to 15 and is clamped to 1..240, so 500
        // becomes 240 and 0 becomes 1.
        return OfficialTodayPlan(
            durationMinutes = data.optInt("plan_duration", 15).coerceIn(1, 240),
            channelCount = countContainer(data.opt("channels")),
            courseCount = countContainer(data.opt("course_info"))
        )
    }

    // For an object, the largest nested array wins; without nested arrays its key count is used.
    private fun countContainer(value: Any?): Int = when (value) {
        is JSONArray -> value.length()
        is JSONObject -> value.keys().asSequence()
            .mapNotNull { key -> value.optJSONArray(key)?.length() }
            .maxOrNull() ?: value.length()
        else -> 0
    }

    @Throws(OfficialTodayPlanException::class, IOException::class)
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        // One buffer of the full limit is filled in place, and the loop ends at end of stream or
        // when the buffer is full.
        val storage = ByteArray(limit)
        var size = 0
        try {
            while (size < limit) {
                val read = input.read(storage, size, limit - size)
                if (read < 0) return storage.copyOf(size)
                size += read
            }
            // A full buffer is accepted only if the stream ends right there, so exactly 1,048,576
            // bytes pass but 1,048,577 throw.
            if (input.read() >= 0) throw OfficialTodayPlanException("今日计划响应过大")
            return storage.copyOf(size)
        } finally {
            // The working buffer is zeroed on every exit, and the caller receives only the trimmed
            // copy.
            storage.fill(0)
        }
    }
}

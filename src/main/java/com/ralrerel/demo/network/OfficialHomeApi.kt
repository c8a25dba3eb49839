/*
 * Fetches the home feed with an authorized GET and parses it into an OfficialHome through
 * OfficialHomeParser. request checks the session, signs the URI, reads a size-capped body and maps
 * every outcome to an OfficialHomeException with a user-facing message. readLimited enforces the
 * cap, and each byte buffer is zeroed once used.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.DeviceAgent
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone

object OfficialHomeApi {
    @Throws(OfficialHomeException::class)
    fun fetchHome(session: AuthSession): OfficialHome {
        return request(session, OfficialHomeParser::parseHome)
    }

    private fun <T> request(session: AuthSession, parse: (JSONObject) -> T): T {
        // Checked before any authorization or connection is built, so an incomplete session opens
        // no socket.
        if (!session.canCallPublicCatalogApis()) {
            throw OfficialHomeException("账号登录状态不完整，请重新登录")
        }
        val uri = OfficialHomeRequestFactory.homeUri
        val authorization = QynPublicCatalogAuthorization.build(session, uri)
        val userAgent = DeviceAgent.officialUserAgent(session.mediaAgent)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 18_000
                // A 3xx reply is not followed and falls to the else branch below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("EudicUserAgent", userAgent)
                // Whole hours, truncated toward zero: +5:30 is 19,800,000 ms, giving 5.
                setRequestProperty(
                    "EudicTimezone",
                    (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3_600_000).toString()
                )
                setRequestProperty("Authorization", authorization)
            }
            val code = connection.responseCode
            // errorStream may be null, which yields an empty body.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val rawResponse = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                return when (code) {
                    200 -> {
                        val response = try {
                            JSONObject(rawResponse.toString(Charsets.UTF_8))
                        } catch (_: Exception) {
                            throw OfficialHomeException("原版首页响应格式异常")
                        }
                        try {
                            parse(response)
                        } catch (error: OfficialHomeException) {
                            throw error
                        } catch (_: Exception) {
                            throw OfficialHomeException("原版首页响应格式异常")
                        }
                    }
                    401, 403 -> throw OfficialHomeException("账号会话已失效，请重新登录")
                    else -> throw OfficialHomeException("原版首页服务暂时不可用")
                }
            } finally {
                // Runs after parsing; the JSONObject came from a decoded String, so clearing these
                // bytes leaves it intact.
                rawResponse.fill(0)
            }
        } catch (error: OfficialHomeException) {
            throw error
        } catch (error: Exception) {
            throw OfficialHomeException("无法连接原版首页，请检查网络后重试")
        } finally {
            // Wrapped so a disconnect failure cannot replace the returned value or thrown
            // exception.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * An early end of stream returns the bytes read so far; a full buffer is probed for one more
     * byte, so exactly 6 MiB passes and one byte more throws.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArray(limit)
        var total = 0
        try {
            while (total < limit) {
                val count = input.read(output, total, limit - total)
                if (count < 0) return output.copyOf(total)
                total += count
            }
            if (input.read() >= 0) {
                throw OfficialHomeException("原版首页响应过大")
            }
            return output.copyOf(total)
        } finally {
            // Clears only the working buffer; copyOf already returned a separate array.
            output.fill(0)
        }
    }

    private const val MAX_RESPONSE_BYTES = 6 * 1024 * 1024
}

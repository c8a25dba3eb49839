/*
 * Fetches one page of official moments with a signed GET request and parses the JSON into an
 * OfficialMomentPage. It first checks the session, then builds the URI, then builds the
 * Authorization header, and does these steps in that order. Every failure leaves as
 * OfficialMomentException, with a message naming the step that failed.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession

import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

object OfficialMomentApi {
    private const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024

    fun fetch(session: AuthSession, page: Int = 0, size: Int = 20): OfficialMomentPage {
        if (!session.canCallOfficialApis()) {
            throw OfficialMomentException("官方动态会话待安全同步")
        }
        val uri = try {
            OfficialMomentRequestFactory.pageUri(session.userId, page, size)
        } catch (_: IllegalArgumentException) {
            throw OfficialMomentException("账号标识格式异常")
        }
        val authorization = try {
            QynSessionAuthorization.build(session, uri)
        } catch (_: Exception) {
            throw OfficialMomentException("官方动态会话待安全同步")
        }
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 18_000
                // Redirects are not followed. A 3xx status therefore reaches the else branch as
                // "service unavailable".
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            val status = connection.responseCode
            // When the chosen stream is null, the body becomes an empty array. An empty array on
            // 200 then fails JSON parsing.
            val bytes = (if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            })?.use { it.readLimited(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                // Only 200 is parsed. Other 2xx codes also get the generic unavailable message.
                return when (status) {
                    200 -> {
                        val response = try {
                            JSONObject(bytes.toString(Charsets.UTF_8))
                        } catch (_: Exception) {
                            throw OfficialMomentException("官方动态响应格式异常")
                        }
                        OfficialMomentParser.parse(response)
                    }

                    401, 403 -> throw OfficialMomentException("账号会话已失效，请重新同步")
                    else -> throw OfficialMomentException("官方动态服务暂时不可用")
                }
            } finally {
                // The raw body is zeroed once it has been parsed or rejected.
                bytes.fill(0)
            }
        } catch (error: OfficialMomentException) {
            throw error
        } catch (_: Exception) {
            throw OfficialMomentException("无法连接官方动态服务，请检查网络后重试")
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * The method fills a buffer of limit bytes and then probes one more byte. A body of exactly
     * 2,097,152 bytes is returned. One extra byte throws "response too large". The returned array
     * is a copy, because the scratch buffer is zeroed in finally.
     */
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val output = ByteArray(limit)
        try {
            var total = 0
            while (true) {
                if (total >= limit) {
                    if (read() >= 0) throw OfficialMomentException("官方动态响应过大")
                    return output.copyOf(total)
                }
                val read = read(output, total, limit - total)
                if (read < 0) return output.copyOf(total)
                total += read
            }
        } finally {
            output.fill(0)
        }
    }
}

/*
 * Fetches the search config and search result pages with GET requests and hands the JSON to a
 * parser. Both public calls go through one generic request helper. It checks the session, builds
 * the Authorization and user agent headers, and reads a size-capped body. It parses only a 200
 * response. Any exception raised while connecting, reading or parsing becomes an
 * OfficialSearchException with a user-facing message.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.DeviceAgent
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object OfficialSearchApi {
    /**
     * Caps on response body size: 1 MiB for config and 4 MiB for search pages; a larger body
     * aborts the request.
     */
    private const val MAX_CONFIG_BYTES = 1_048_576
    private const val MAX_SEARCH_BYTES = 4_194_304

    fun fetchConfig(session: AuthSession): OfficialSearchConfig =
        request(
            session = session,
            uri = OfficialSearchRequestFactory.configUri,
            maxResponseBytes = MAX_CONFIG_BYTES,
            parse = OfficialSearchParser::parseConfig
        )

    fun search(
        session: AuthSession,
        keyword: String,
        classification: Int,
        page: Int,
        filters: List<OfficialSearchSelection> = emptyList()
    ): OfficialSearchPage {
        val uri = OfficialSearchRequestFactory.searchUri(
            keyword = keyword,
            classification = classification,
            page = page,
            filters = filters
        )
        return request(session, uri, MAX_SEARCH_BYTES, OfficialSearchParser::parsePage)
    }

    private fun <T> request(
        session: AuthSession,
        uri: URI,
        maxResponseBytes: Int,
        parse: (JSONObject) -> T
    ): T {
        // Checked before any network work, so an incomplete session fails without a connection
        // being opened.
        if (!session.canCallPublicCatalogApis()) {
            throw OfficialSearchException("账号登录状态不完整，请重新登录")
        }
        // Built from the session and this request's URI, so the URI must be final before this
        // call.
        val authorization = QynPublicCatalogAuthorization.build(session, uri)
        val userAgent = DeviceAgent.officialUserAgent(session.mediaAgent)
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 18_000
                // Redirects are not followed, so a 3xx status reaches the else branch and is
                // reported as the service being unavailable.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("EudicUserAgent", userAgent)
                setRequestProperty("Authorization", authorization)
            }

            val statusCode = connection.responseCode
            // For error statuses the body comes from errorStream, which can be null; the next step
            // then falls back to an empty body.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { input -> input.readLimited(maxResponseBytes) } ?: ByteArray(0)
            try {
                // Only 200 is parsed. Other 2xx codes and non-auth errors map to the generic
                // unavailable message, and any error body that was read is discarded.
                return when (statusCode) {
                    200 -> {
                        // Invalid JSON and parser exceptions other than OfficialSearchException
                        // become the same format error. An OfficialSearchException from the parser
                        // keeps its own message.
                        val root = try {
                            JSONObject(String(bytes, Charsets.UTF_8))
                        } catch (error: Exception) {
                            throw OfficialSearchException("官方搜索响应格式异常")
                        }
                        try {
                            parse(root)
                        } catch (error: OfficialSearchException) {
                            throw error
                        } catch (error: Exception) {
                            throw OfficialSearchException("官方搜索响应格式异常")
                        }
                    }
                    401, 403 -> throw OfficialSearchException("账号会话已失效，请重新登录")
                    else -> throw OfficialSearchException("官方搜索服务暂时不可用")
                }
            } finally {
                // Wipe the raw response once it has been handled.
                bytes.fill(0)
            }
        } catch (error: OfficialSearchException) {
            // Rethrown as is, so specific messages such as oversized body, expired session or bad
            // format are not replaced by the generic network message below.
            throw error
        } catch (error: Exception) {
            // Any other exception, such as an IOException or a timeout while connecting or
            // reading, is reported as a connectivity problem.
            throw OfficialSearchException("无法连接官方搜索，请检查网络后重试")
        } finally {
            connection?.disconnect()
        }
    }

    // Reads at most `limit` bytes and fails if the stream holds more.
    private fun InputStream.readLimited(limit: Int): ByteArray {
        // The full limit is allocated up front, so each call reserves 1 MiB or 4 MiB whatever the
        // real body size.
        val buffer = ByteArray(limit)
        try {
            var total = 0
            while (total < limit) {
                val read = read(buffer, total, limit - total)
                // If the stream ends before the limit, only the bytes read are returned; for
                // example, 300 bytes give a 300-byte copy.
                if (read < 0) return buffer.copyOf(total)
                total += read
            }
            // The buffer is full here, so one extra read tells a body of exactly the limit apart
            // from a larger one.
            if (read() >= 0) throw OfficialSearchException("官方搜索响应过大")
            return buffer.copyOf(total)
        } finally {
            // The result is a copy, so wiping the working buffer does not affect the returned
            // bytes.
            buffer.fill(0)
        }
    }
}

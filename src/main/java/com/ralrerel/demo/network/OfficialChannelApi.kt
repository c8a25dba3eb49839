/*
 * Fetches an official channel group, a single channel or a page of its articles through authorized
 * GET requests. Each public fetch builds a URI with OfficialChannelRequestFactory and goes through
 * requestObject or requestArray. Those turn the body into JSON and hand it to an
 * OfficialChannelParser method. Both delegate to request, which checks the session, sends the
 * request, reads at most 4 MiB and maps status codes to OfficialChannelException messages. Raw
 * response buffers are zeroed after use.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.DeviceAgent
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object OfficialChannelApi {

    /**
     * Body size cap for readLimited: 4 * 1024 * 1024 = 4,194,304 bytes. One byte more fails the
     * request as too large.
     */
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024

    fun fetchGroup(session: AuthSession, uuid: String): OfficialChannelGroup =
        requestObject(session, OfficialChannelRequestFactory.groupUri(uuid)) {
            OfficialChannelParser.parseGroup(it)
        }

    fun fetchChannel(session: AuthSession, uuid: String): OfficialChannel =
        requestObject(session, OfficialChannelRequestFactory.channelUri(uuid)) {
            OfficialChannelParser.parseChannel(it)
        }

    fun fetchArticles(
        session: AuthSession,
        uuid: String,
        page: Int,
        pageSize: Int = ARTICLE_PAGE_SIZE
    ): OfficialChannelArticlePage =
        requestArray(session, OfficialChannelRequestFactory.articlesUri(uuid, page, pageSize)) {
            // The same pageSize used to build the URI is also handed to the parser.
            OfficialChannelParser.parseArticles(it, pageSize)
        }

    private fun <T> requestObject(
        session: AuthSession,
        uri: URI,
        parse: (JSONObject) -> T
    ): T = request(session, uri) { body ->
        val root = try {
            // Only JSON construction is guarded here. Exceptions thrown by parse itself pass
            // through unchanged.
            JSONObject(body.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            throw OfficialChannelException("官方频道响应格式异常")
        }
        parse(root)
    }

    private fun <T> requestArray(
        session: AuthSession,
        uri: URI,
        parse: (JSONArray) -> T
    ): T = request(session, uri) { body ->
        val root = try {
            JSONArray(body.toString(Charsets.UTF_8))
        } catch (_: Exception) {
            throw OfficialChannelException("官方频道响应格式异常")
        }
        parse(root)
    }

    private fun <T> request(
        session: AuthSession,
        uri: URI,
        parse: (ByteArray) -> T
    ): T {
        // Fails before any authorization or network work when the session cannot make public
        // catalog calls.
        if (!session.canCallPublicCatalogApis()) {
            throw OfficialChannelException("账号登录状态不完整，请重新登录")
        }

        val authorization = QynPublicCatalogAuthorization.build(session, uri)
        val userAgent = DeviceAgent.officialUserAgent(session.mediaAgent)
        var connection: HttpURLConnection? = null

        try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 18_000
                // Redirects are not followed, so a 3xx status falls into the else branch as
                // service unavailable.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", userAgent)
                setRequestProperty("EudicUserAgent", userAgent)
                setRequestProperty("Authorization", authorization)
            }
            val code = connection.responseCode
            // errorStream may be null for non-2xx codes, and that case yields an empty body.
            val stream = if (code in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }
            val body = stream?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                return when (code) {
                    // Only 200 is parsed. Other 2xx codes, such as 204, are read but reported as
                    // unavailable.
                    200 -> parse(body)
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN ->
                        throw OfficialChannelException("账号会话已失效，请重新登录")
                    else -> throw OfficialChannelException("官方频道服务暂时不可用")
                }
            } finally {
                // Wipe the raw response once it has been parsed
                body.fill(0)
            }
        } catch (e: OfficialChannelException) {
            // Rethrown as-is so the generic catch below does not replace its message.
            throw e
        } catch (e: IllegalArgumentException) {
            // Passes through instead of being reported as a connection problem.
            throw e
        } catch (_: Exception) {
            // Any other failure is reported as a connectivity problem
            throw OfficialChannelException("无法连接官方频道，请检查网络后重试")
        } finally {
            // A failing disconnect is ignored, so it cannot mask the result or the exception.
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Reads into a limit-sized buffer and returns a copy trimmed to the bytes read. The full
     * buffer is zeroed on every exit, including throws.
     */
    private fun readLimited(inputStream: InputStream, limit: Int): ByteArray {
        val output = ByteArray(limit)
        try {
            var total = 0
            while (total < limit) {
                val read = inputStream.read(output, total, limit - total)
                if (read < 0) return output.copyOf(total)
                total += read
            }
            // The buffer is full at this point. One more byte means the body exceeds the limit,
            // while end of stream means it held exactly limit bytes.
            if (inputStream.read() >= 0) {
                throw OfficialChannelException("官方频道响应过大")
            }
            return output.copyOf(total)
        } finally {
            output.fill(0)
        }
    }
}

package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.util.Base64
import java.util.Locale

/**
 * An article's official media as a self-authorizing URL: the player and a DLNA renderer open it
 * with no headers, so its authorization ([MediaAuthorizationMode.GENERATED_PER_URI]) is a
 * signature over that exact URI, the user id and the token, carried in the query.
 */
object OfficialMediaResolver {
    private const val MAX_REDIRECTS = 5

    fun resolve(articleId: String, session: AuthSession): OfficialMedia {
        val signingKey = session.qynSigningKey
        if (!session.canPlayOfficialMedia() || signingKey == null) {
            throw IllegalStateException("请先登录并同步原版媒体会话")
        }
        val id = articleId.lowercase(Locale.US)
        require(id.matches(Regex("[0-9a-f-]{36}"))) { "文章 ID 格式不正确" }
        val unsigned = "https://static-sq.esdict.cn/VideoPool/${id.take(2)}/$id/media" +
            "?uid=${URLEncoder.encode(session.userId, Charsets.UTF_8)}"
        val message = listOf(unsigned, session.userId, session.token).joinToString("\n")
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signingKey.sign(message))
        var uri = URI("$unsigned&sig=$signature")
        repeat(MAX_REDIRECTS + 1) {
            val connection = uri.toURL().openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 12_000
                connection.readTimeout = 18_000
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Range", "bytes=0-0")
                connection.setRequestProperty("User-Agent", session.mediaAgent)
                connection.setRequestProperty("EudicUserAgent", session.mediaAgent)
                val status = try {
                    connection.responseCode
                } catch (error: IOException) {
                    throw IOException("无法连接原版媒体服务，请检查网络", error)
                }
                if (status in 300..399) {
                    uri = OfficialMediaResponseValidator.redirectTarget(uri, connection.getHeaderField("Location"))
                    return@repeat
                }
                val mimeType = OfficialMediaResponseValidator.validate(status, uri, connection.contentType)
                return OfficialMedia(uri.toString(), mimeType, mimeType.startsWith("video/"), isOffline = false)
            } finally {
                connection.disconnect()
            }
        }
        throw IOException("原版媒体重定向次数过多")
    }
}

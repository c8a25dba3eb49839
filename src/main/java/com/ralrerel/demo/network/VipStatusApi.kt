/*
 * Fetches the signed-in user's membership status from a remote user-info endpoint and turns it
 * into a VipStatus. fetch builds an Authorization header from the session user id, token and
 * signing key, then opens a GET through openGet. It reads at most 64 KiB of the body with
 * readLimited and passes a 200 JSON body to VipStatusParser. Each failure surfaces as
 * VipStatusException, with separate messages for rejected sessions, other statuses, malformed JSON
 * and network errors.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.QynSigningKey
import org.json.JSONObject
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object VipStatusApi {
    private val USER_INFO_URI = URI("https://api.frdic.com/api/v2/auth/UserInfo")
    private const val USER_AGENT =
        "/eusoft_ting_en_android/26.8.4/daily-english-alignment-demo/"
    /**
     * Longer bodies are cut off without error: a 70,000-byte reply yields only the first 65,536
     * bytes, which then usually fails JSON parsing.
     */
    private const val MAX_RESPONSE_BYTES = 64 * 1024

    class VipStatusException(message: String) : Exception(message)

    @Throws(VipStatusException::class)
    fun fetch(userId: String, token: String, signingKey: QynSigningKey): VipStatus {
        /**
         * require throws IllegalArgumentException before any network work, so blank inputs never
         * become VipStatusException.
         */
        require(userId.isNotBlank()) { "Session user id is required" }
        require(token.isNotBlank()) { "Session token is required" }

        val authorization = QynMediaTokenBuilder(signingKey).build(USER_INFO_URI, userId, token)
        val connection = openGet(USER_INFO_URI, authorization)
        try {
            val status = connection.responseCode
            // errorStream may be null, so the elvis falls back to an empty array and the finally
            // below always has an array to wipe.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readLimited(MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            try {
                when (status) {
                    200 -> {
                        val json = try {
                            JSONObject(String(raw, Charsets.UTF_8))
                        } catch (_: Exception) {
                            throw VipStatusException("权益响应格式异常")
                        }
                        return VipStatusParser.parse(json)
                    }
                    // 401 and 403 report an expired session; any other status, including other 2xx
                    // codes, gets the generic unavailable message.
                    401, 403 -> throw VipStatusException("会话已过期，请重新登录")
                    else -> throw VipStatusException("权益服务暂时不可用")
                }
            } finally {
                // Wipe the response bytes once they are no longer needed.
                raw.fill(0)
            }
        } catch (exception: VipStatusException) {
            // Rethrown as is so the specific message is not replaced by the generic connection
            // message below.
            throw exception
        } catch (_: Exception) {
            // Any other failure, such as an IOException from responseCode or from reading, becomes
            // the connection error.
            throw VipStatusException("无法连接权益服务，请检查网络后重试")
        } finally {
            connection.disconnect()
        }
    }

    private fun openGet(uri: URI, authorization: String): HttpURLConnection =
        try {
            (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 15_000
                // Redirects are not followed, so a 3xx reply ends in the generic unavailable
                // branch.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", USER_AGENT)
                setRequestProperty("Authorization", authorization)
            }
        } catch (_: Exception) {
            throw VipStatusException("无法连接权益服务，请检查网络后重试")
        }

    /**
     * Loops because one read may return fewer bytes than asked. It stops when the buffer is full
     * or the stream ends, and returns the full buffer or a trimmed copy. For example, 300 bytes
     * read gives a 300-byte array.
     */
    private fun InputStream.readLimited(limit: Int): ByteArray {
        val storage = ByteArray(limit)
        var offset = 0
        while (offset < storage.size) {
            val read = read(storage, offset, storage.size - offset)
            if (read < 0) break
            offset += read
        }
        return if (offset == storage.size) storage else storage.copyOf(offset)
    }
}

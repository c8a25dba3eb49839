/*
 * Fetches and updates the signed-in user's profile over HTTP against one fixed endpoint, and
 * reports session, network, status and size failures as OfficialProfileException with a
 * user-facing message. fetch checks the session, builds an Authorization header from the session's
 * signing key and API context, opens a GET through openGet, reads a size-capped body with
 * readLimited, and hands a 200 JSON body to OfficialProfileParser. update encodes a patch into
 * payloads, POSTs each in order through post, then calls fetch so the caller gets the server's
 * resulting state. Response bodies and request payloads are zero-filled once they have been used.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

internal object OfficialProfileApi {
    /**
     * 1 shl 20 is 1,048,576 bytes, the cap readLimited applies to every response body in this
     * object.
     */
    private const val MAX_RESPONSE_BYTES = 1 shl 20
    private val profileUri: URI = URI("https://api.frdic.com/api/v5/user/profile")

    @Throws(OfficialProfileException::class)
    @Suppress("DEPRECATION")
    fun fetch(session: AuthSession): OfficialProfile {
        if (!session.canCallOfficialApis()) {
            throw OfficialProfileException("官方 Profile 会话待安全同步")
        }
        // A missing signing key or API context is handled like a session that cannot call the
        // APIs, so fetch fails before any connection is opened.
        val signingKey = session.qynSigningKey
            ?: throw OfficialProfileException("官方 Profile 会话待安全同步")
        val context = session.qynApiContext
            ?: throw OfficialProfileException("官方 Profile 会话待安全同步")
        val seed = QynApiSeedContext(
            userId = session.userId,
            token = session.token,
            vTing = context.vTing,
            code = context.code, signature = context.signature, vf = context.vf,
            firstLoginAtMillis = context.firstLoginAtMillis,
            launchCount = context.launchCount, rom = context.rom,
            campaign = context.campaign
        )
        // The header is built for profileUri, which is also the URI openGet requests, so the two
        // have to stay the same.
        val authorization = QynApiAuthorizationBuilder(signingKey).build(profileUri, seed)
        val connection = openGet(session, authorization)
        return try {
            try {
                val status = connection.responseCode
                // errorStream can be null, and then the body falls back to an empty array; non-2xx
                // bodies are still read under the cap but are only zeroed, never used.
                val bytes = (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
                try {
                    when (status) {
                        200 -> {
                            val root = try {
                                JSONObject(String(bytes, Charsets.UTF_8))
                            } catch (error: Exception) {
                                throw OfficialProfileException("Profile 响应格式异常")
                            }
                            OfficialProfileParser.parse(root)
                        }
                        // Any other status, including a 2xx other than 200 such as 204, takes the
                        // else branch and reports the service as unavailable.
                        401, 403 -> throw OfficialProfileException("账号会话已失效，请重新同步")
                        else -> throw OfficialProfileException("Profile 服务暂时不可用")
                    }
                } finally {
                    // Runs after parsing has finished or thrown, so the parser has already copied
                    // whatever it needed out of the bytes.
                    bytes.fill(0)
                }
            } catch (error: OfficialProfileException) {
                // Rethrown unchanged so its specific message is not replaced by the generic
                // connection message below; this includes the too-large error from readLimited.
                throw error
            } catch (error: Exception) {
                throw OfficialProfileException("无法连接 Profile 服务，请检查网络后重试")
            }
        } finally {
            // Runs on every path, and runCatching keeps a disconnect failure from hiding the
            // exception already in flight.
            runCatching { connection.disconnect() }
        }
    }

    @Throws(OfficialProfileException::class, JSONException::class)
    fun update(session: AuthSession, patch: OfficialProfilePatch): OfficialProfile {
        // A JSONException from the encoder is not wrapped. Payloads are sent in order, so if one
        // fails the later ones are never sent, any earlier ones have already been applied, and
        // fetch is not reached.
        val writes = OfficialProfilePatchEncoder.encode(patch)
        writes.forEach { payload ->
            try {
                post(session, payload)
            } finally {
                payload.fill(0)
            }
        }
        return fetch(session)
    }

    @Throws(OfficialProfileException::class)
    @Suppress("DEPRECATION")
    private fun post(session: AuthSession, body: ByteArray) {
        if (!session.canCallOfficialApis()) {
            throw OfficialProfileException("官方 Profile 会话待安全同步")
        }
        val authorization = try {
            // Unlike fetch, the header here comes from QynSessionAuthorization, and any failure
            // there is reported as the session-pending message.
            QynSessionAuthorization.build(session, profileUri)
        } catch (error: Exception) {
            throw OfficialProfileException("官方 Profile 会话待安全同步")
        }
        try {
            val connection = (URL(profileUri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 18_000
                // Redirects are not followed, so a 3xx reply is treated as a non-2xx status and
                // reported as a save failure.
                instanceFollowRedirects = false
                doOutput = true
                // The declared length must equal the bytes written at the next step, otherwise the
                // write fails.
                setFixedLengthStreamingMode(body.size)
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            try {
                connection.outputStream.use { it.write(body) }
                val status = connection.responseCode
                (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { readLimited(it, MAX_RESPONSE_BYTES) }
                    ?.fill(0)
                // Checked before the general non-2xx test so that an expired session gets its own
                // message.
                if (status == 401 || status == 403) {
                    throw OfficialProfileException("账号会话已失效，请重新同步")
                }
                if (status !in 200..299) {
                    throw OfficialProfileException("Profile 保存失败，请稍后重试")
                }
            } finally {
                runCatching { connection.disconnect() }
            }
        } catch (error: OfficialProfileException) {
            throw error
        } catch (error: Exception) {
            throw OfficialProfileException("无法连接 Profile 服务，请检查网络后重试")
        }
    }

    @Throws(OfficialProfileException::class)
    @Suppress("DEPRECATION")
    private fun openGet(session: AuthSession, authorization: String): HttpURLConnection {
        return try {
            (URL(profileUri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 12_000
                readTimeout = 18_000
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
        } catch (error: Exception) {
            throw OfficialProfileException("无法连接 Profile 服务，请检查网络后重试")
        }
    }

    // Reads at most `limit` bytes; any further byte means the response is too large.
    // The working buffer is zeroed before returning.
    @Throws(OfficialProfileException::class, IOException::class)
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArray(limit)
        try {
            var size = 0
            while (size < limit) {
                val read = input.read(output, size, limit - size)
                if (read < 0) return output.copyOf(size)
                size += read
            }
            // With a limit of 1,048,576, a body of exactly that size fills the buffer, this read
            // returns -1 and the full copy is returned, while a single further byte raises the
            // size error.
            if (input.read() >= 0) throw OfficialProfileException("Profile 响应过大")
            return output.copyOf(size)
        } finally {
            output.fill(0)
        }
    }
}

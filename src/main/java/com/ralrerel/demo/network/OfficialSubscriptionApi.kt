/*
 * Fetches the user's official channel subscriptions and switches single channel subscriptions on
 * or off over HTTP, signing each call from the given session. fetch makes two GET requests and
 * parses both bodies. It then merges the direct channels with the channels nested in collections,
 * dropping duplicates by case-insensitive uuid. Every call goes through request, which checks the
 * session, sets headers and maps status codes to OfficialSubscriptionException. request reads at
 * most 4 MiB through readLimited, and raw response bytes are zeroed once parsed or discarded.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL

object OfficialSubscriptionApi {
    private const val MAX_RESPONSE_BYTES = 4 * 1024 * 1024

    fun fetch(session: AuthSession): OfficialSubscriptionSnapshot {
        val directChannelsBody =
            request(
                session = session,
                uri = OfficialSubscriptionRequestFactory.channelsUri(),
                method = "GET",
            )
        val collectionsBody =
            request(
                session = session,
                uri = OfficialSubscriptionRequestFactory.collectionsUri(),
                method = "GET",
            )
        // The finally block zeroes both raw bodies whether parsing succeeds or throws.
        return try {
            val collections = OfficialSubscriptionParser.parseCollections(collectionsBody)
            val directChannels = OfficialSubscriptionParser.parseChannels(directChannelsBody)
            // Direct channels come first, so for uuids such as "AB" and "ab" the direct entry is
            // kept and the collection copy is dropped.
            val channels = (directChannels + collections.flatMap { it.channels })
                .distinctBy { it.uuid.lowercase() }
            OfficialSubscriptionSnapshot(channels = channels, collections = collections)
        } finally {
            directChannelsBody.fill(0)
            collectionsBody.fill(0)
        }
    }

    fun setChannelSubscribed(
        session: AuthSession,
        uuid: String,
        itemType: Int,
        subscribed: Boolean,
    ) {
        val body = request(
            session = session,
            uri = OfficialSubscriptionRequestFactory.toggleChannelUri(
                uuid = uuid,
                subscribed = subscribed,
                itemType = itemType,
            ),
            method = "POST",
        )
        // Only the status code matters for a toggle, so the response body is cleared unread.
        body.fill(0)
    }

    private fun request(
        session: AuthSession,
        uri: URI,
        method: String,
    ): ByteArray {
        // A failed session check and any failure while building the authorization both end in the
        // same exception message.
        if (!session.canCallOfficialApis()) {
            throw OfficialSubscriptionException("官方订阅会话待安全同步")
        }
        val authorization = try {
            QynSessionAuthorization.build(session, uri)
        } catch (_: Exception) {
            throw OfficialSubscriptionException("官方订阅会话待安全同步")
        }

        var connection: HttpURLConnection? = null
        return try {
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = 12_000
                readTimeout = 18_000
                // Redirects are not followed, so a 3xx status falls into the non-2xx branch below.
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
                if (method == "POST") {
                    doOutput = true
                    // A fixed length of zero sends Content-Length: 0 for the empty POST body.
                    setFixedLengthStreamingMode(0)
                }
            }
            if (method == "POST") {
                // Empty body: opening and closing the stream sends the request.
                connection.outputStream.use { }
            }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            // errorStream can be null, in which case the body is an empty array.
            val body = stream?.use { input -> readLimited(input, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            // 401 and 403 get a session-expired message, and any other non-2xx code gets a
            // service-unavailable one; the body is cleared before either throw.
            when (code) {
                401, 403 -> {
                    body.fill(0)
                    throw OfficialSubscriptionException("账号会话已失效，请重新同步")
                }
                !in 200..299 -> {
                    body.fill(0)
                    throw OfficialSubscriptionException("官方订阅服务暂时不可用")
                }
            }
            body
        } catch (error: OfficialSubscriptionException) {
            throw error
        } catch (error: IllegalArgumentException) {
            throw error
        } catch (_: Exception) {
            throw OfficialSubscriptionException("无法连接官方订阅服务，请检查网络后重试")
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    /**
     * Fills a fixed buffer up to the limit, then reads one more byte. With a 4 MiB limit, a
     * response of exactly 4 MiB is returned, but one extra byte makes it throw.
     */
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArray(limit)
        var total = 0
        try {
            while (true) {
                if (total < limit) {
                    val count = input.read(output, total, limit - total)
                    if (count < 0) {
                        break
                    }
                    total += count
                    continue
                }
                // Buffer is full; any further byte means the response exceeds the limit.
                if (input.read() < 0) {
                    break
                }
                throw OfficialSubscriptionException("官方订阅响应过大")
            }
            return output.copyOf(total)
        } finally {
            // The working buffer is always zeroed; the returned copy must be cleared by the
            // caller.
            output.fill(0)
        }
    }
}

/*
 * Performs one settings-sync round trip: builds an XML request around a compact cursor, wraps it
 * with CloudVocabClient.encodeEnvelope, posts it as a URL-encoded form with a session-derived
 * Authorization header, then reads back the server cursor and which known sections the reply
 * contains. sync drives the exchange, while buildRequestXml and parseResponseXml are pure string
 * steps it calls before and after. Byte buffers holding the request, form and response are
 * zero-filled once used. Failures during the HTTP exchange reach the caller as
 * CloudSettingsException with a user-facing message.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder

object CloudSettingsClient {
    private val SYNC_URI = URI("https://api.frdic.com/api/v2/customize/sync")
    private const val INITIAL_CURSOR = "19700101T000000"
    private const val MAX_RESPONSE_BYTES = 2 * 1024 * 1024
    /**
     * Accepts eight digits, "T", six digits and an optional fraction, e.g. "12345678T123456.7";
     * anything else is not a usable cursor.
     */
    private val COMPACT_CURSOR = Regex("^\\d{8}T\\d{6}(?:\\.\\d+)?$")
    private val ROOT = Regex("<EudicSync\\b([^>]*)>", RegexOption.IGNORE_CASE)
    /**
     * Pairs a name with a single- or double-quoted value; a value containing the other quote
     * character is cut short there.
     */
    private val ATTRIBUTE = Regex("([A-Za-z_][A-Za-z0-9_.:-]*)\\s*=\\s*[\"']([^\"']*)[\"']")
    private val SECTION_NAMES = setOf(
        "StudyCategory", "StudyLists", "Annotations", "WordCards",
        "CustomWords", "Sentences", "UserMemory", "Histories"
    )

    data class SyncResult(
        val serverTimestamp: String,
        val returnedSections: Set<String>
    )

    @Throws(CloudSettingsException::class)
    fun sync(session: AuthSession, lastSyncTimestamp: String): SyncResult {
        require(session.canCallOfficialApis()) { "Complete official API session is required" }
        // A malformed or empty stored cursor falls back to INITIAL_CURSOR rather than failing, so
        // a full sync is requested.
        val cursor = lastSyncTimestamp.takeIf(COMPACT_CURSOR::matches) ?: INITIAL_CURSOR
        val xml = buildRequestXml(cursor).toByteArray(Charsets.UTF_8)
        val msgz = try {
            CloudVocabClient.encodeEnvelope(xml)
        } finally {
            // The plain request bytes are wiped even if encoding throws.
            xml.fill(0)
        }
        val form = buildForm(msgz)
        val credential = QynSessionAuthorization.build(session, SYNC_URI)
        var connection: HttpURLConnection? = null
        try {
            connection = URL(SYNC_URI.toASCIIString()).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 20_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            // A redirect status is not followed and falls into the generic unavailable branch
            // below.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            connection.setRequestProperty("Accept", "text/xml")
            connection.setRequestProperty("User-Agent", session.mediaAgent)
            connection.setRequestProperty("EudicUserAgent", session.mediaAgent)
            connection.setRequestProperty("Authorization", credential)
            connection.outputStream.use { it.write(form) }
            val status = connection.responseCode
            // errorStream can be null, so the body falls back to an empty array.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { readLimited(it, MAX_RESPONSE_BYTES) } ?: ByteArray(0)
            return try {
                when (status) {
                    HttpURLConnection.HTTP_OK -> parseResponseXml(body.toString(Charsets.UTF_8))
                    // Only 200 is parsed; 401 and 403 get their own message, every other status
                    // the generic one.
                    HttpURLConnection.HTTP_UNAUTHORIZED,
                    HttpURLConnection.HTTP_FORBIDDEN -> throw CloudSettingsException("会话已过期，学习设置暂存本地")
                    else -> throw CloudSettingsException("学习设置服务暂时不可用")
                }
            } finally {
                body.fill(0)
            }
        } catch (e: CloudSettingsException) {
            // Rethrown unchanged so the catch-all below does not replace the specific message.
            throw e
        } catch (e: Exception) {
            // The original exception is not attached as a cause.
            throw CloudSettingsException("无法连接学习设置服务")
        } finally {
            form.fill(0)
            runCatching { connection?.disconnect() }
        }
    }

    internal fun buildRequestXml(cursor: String): String {
        // Throws IllegalArgumentException, not CloudSettingsException, so callers must pass a
        // validated cursor.
        require(COMPACT_CURSOR.matches(cursor)) { "Invalid compact settings cursor" }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "<EudicSync version=\"1.0\" lastSyncTimestamp=\"$cursor\" TotalSearchCount=\"0\">" +
            "<StudyCategory/><StudyLists/><Annotations/><WordCards/><Sentences/><UserMemory/><Histories/></EudicSync>"
    }

    @Throws(CloudSettingsException::class)
    internal fun parseResponseXml(xml: String): SyncResult {
        // The limit is compared against the character count, and any DOCTYPE or ENTITY declaration
        // is rejected before matching.
        if (xml.length > MAX_RESPONSE_BYTES || xml.contains("<!DOCTYPE", ignoreCase = true) || xml.contains("<!ENTITY", ignoreCase = true)) {
            throw CloudSettingsException("学习设置响应格式异常")
        }
        val root = ROOT.find(xml)
            ?: throw CloudSettingsException("学习设置响应格式异常")
        val attributes = ATTRIBUTE.findAll(root.groupValues[1])
            .associate { it.groupValues[1] to it.groupValues[2] }
        val timestamp = attributes["serverTimestamp"].orEmpty()
        if (!COMPACT_CURSOR.matches(timestamp)) throw CloudSettingsException("学习设置响应缺少游标")
        val sections = SECTION_NAMES.filterTo(linkedSetOf()) { name ->
            Regex("<$name(?:\\s|/|>)", RegexOption.IGNORE_CASE).containsMatchIn(xml)
        }
        return SyncResult(timestamp, sections)
    }

    private fun buildForm(msgz: String): ByteArray {
        val form = "productid=23&serialcode=&device=android&langid=3" +
            "&bundleid=${urlEncode("com.eusoft.ting.en")}&msgz=${urlEncode(msgz)}"
        return form.toByteArray(Charsets.UTF_8)
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    @Throws(CloudSettingsException::class, IOException::class)
    private fun readLimited(input: InputStream, limit: Int): ByteArray {
        val output = ByteArray(limit)
        var count = 0
        try {
            while (count < limit) {
                val read = input.read(output, count, limit - count)
                if (read < 0) break
                count += read
            }
            if (count == limit && input.read() >= 0) throw CloudSettingsException("学习设置响应过大")
            return output.copyOf(count)
        } finally {
            output.fill(0)
        }
    }
}

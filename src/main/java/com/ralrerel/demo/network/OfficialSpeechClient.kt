package com.ralrerel.demo.network

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale

/** A word's audio file for a pronunciation source, fetched or taken from the cache. */
data class OfficialSpeechAudio(
    val file: File,
    val sourceTitle: String,
    val fromCache: Boolean,
)

/**
 * Official speech files: a word's audio for a pronunciation source (cached on disk) and the offline
 * pronunciation libraries. Each request is a signed GET (QynSessionAuthorization) and needs a
 * complete official API session.
 */
object OfficialSpeechClient {
    private const val SPEAK_ENDPOINT = "https://api.frdic.com/api/v2/speech/speak"
    private const val LIBRARY_ENDPOINT = "https://api.frdic.com/api/v2/speech/offlinelibrary"
    private const val MAX_AUDIO_BYTES = 5L * 1024 * 1024
    private const val MAX_LIBRARY_BYTES = 512L * 1024 * 1024

    /**
     * The audio of [text] in the language of [source] (one of PlaybackSettingsConfig's speech
     * sources, e.g. "英式英语在线发音" asks for en-GB). A file kept in [cacheDir] for the same
     * language and text is returned without a request.
     */
    fun fetch(session: AuthSession, text: String, source: String, cacheDir: File): OfficialSpeechAudio {
        val clean = text.trim()
        if (clean.isEmpty()) throw OfficialSpeechException("没有可以发音的内容")
        val language = PlaybackSettingsConfig.localeForSource(source).toLanguageTag()
        val file = File(File(cacheDir, "official_speech"), sha256("$language\n$clean") + ".audio")
        if (file.isFile && file.length() > 0) return OfficialSpeechAudio(file, source, fromCache = true)
        val uri = URI("$SPEAK_ENDPOINT?lang=${language.encodeQuery()}&text=${clean.encodeQuery()}")
        download(session, uri, file, MAX_AUDIO_BYTES, audioOnly = true) {}
        return OfficialSpeechAudio(file, source, fromCache = false)
    }

    /**
     * Saves offline library [id] at [version] to [target]. [onProgress] gets the percent each time it
     * changes, or null when the server gives no length. Nothing is left at [target] on failure.
     */
    fun downloadLibrary(session: AuthSession, id: Int, version: String, target: File, onProgress: (Int?) -> Unit) {
        val uri = URI("$LIBRARY_ENDPOINT?id=$id&version=${version.encodeQuery()}")
        download(session, uri, target, MAX_LIBRARY_BYTES, audioOnly = false, onProgress)
    }

    private fun download(
        session: AuthSession,
        uri: URI,
        target: File,
        maxBytes: Long,
        audioOnly: Boolean,
        onProgress: (Int?) -> Unit,
    ) {
        if (!session.canCallOfficialApis()) throw OfficialSpeechException("请先登录后使用官方发音服务")
        val authorization = QynSessionAuthorization.build(session, uri)
        // Written beside the target and renamed at the end, so a broken transfer is never taken
        // for a finished file.
        val partial = File(target.parentFile, target.name + ".part")
        var connection: HttpURLConnection? = null
        try {
            target.parentFile?.mkdirs()
            connection = (URL(uri.toASCIIString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 30_000
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", session.mediaAgent)
                setRequestProperty("EudicUserAgent", session.mediaAgent)
                setRequestProperty("Authorization", authorization)
            }
            val status = connection.responseCode
            if (status == 401 || status == 403) throw OfficialSpeechException("会话已过期，请重新登录后使用官方发音")
            if (status != 200) throw OfficialSpeechException("官方发音服务暂时不可用")
            val mime = connection.contentType.orEmpty().substringBefore(';').trim().lowercase(Locale.US)
            if (audioOnly && !mime.startsWith("audio/")) throw OfficialSpeechException("官方发音返回格式异常")
            val total = connection.contentLengthLong.takeIf { it > 0 }
            if (total != null && total > maxBytes) throw OfficialSpeechException("官方发音文件过大")
            var written = 0L
            var lastPercent: Int? = -1
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(16 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        written += read
                        if (written > maxBytes) throw OfficialSpeechException("官方发音文件过大")
                        output.write(buffer, 0, read)
                        val percent = total?.let { (written * 100 / it).toInt().coerceAtMost(100) }
                        if (percent != lastPercent) {
                            lastPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            if (written == 0L) throw OfficialSpeechException("官方发音返回内容为空")
            if (!partial.renameTo(target)) throw OfficialSpeechException("无法保存官方发音文件")
        } catch (error: OfficialSpeechException) {
            partial.delete()
            throw error
        } catch (_: Exception) {
            partial.delete()
            throw OfficialSpeechException("无法连接官方发音服务")
        } finally {
            runCatching { connection?.disconnect() }
        }
    }

    private fun sha256(value: String): String =
        MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    /** Spaces as %20, as the voice evaluation request encodes them. */
    private fun String.encodeQuery(): String = URLEncoder.encode(this, Charsets.UTF_8.name()).replace("+", "%20")
}

package com.ralrerel.demo.data

import android.content.Context
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.network.OfficialMedia
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Offline copies in app storage: one folder per lowercased article id under
 * filesDir/offline_downloads, holding the article with its subtitles (article.json), the media
 * file and the record's metadata (record.json). A copy is written in a ".part" folder and only
 * renamed into place once complete, so get() never sees half a download.
 */
class OfflineDownloadStore(context: Context) {
    private val root = File(context.filesDir, "offline_downloads")

    fun get(articleId: String): OfflineDownloadRecord? {
        val folder = folder(articleId)
        val mediaFile = File(folder, MEDIA_FILE)
        if (!mediaFile.isFile) return null
        return runCatching {
            val meta = JSONObject(File(folder, RECORD_FILE).readText(Charsets.UTF_8))
            OfflineDownloadRecord(
                article = TingArticleJsonCodec.decode(File(folder, ARTICLE_FILE).readText(Charsets.UTF_8)),
                imageUrl = meta.optString("imageUrl"),
                mimeType = meta.getString("mimeType"),
                isVideo = meta.getBoolean("isVideo"),
                sizeBytes = mediaFile.length(),
                downloadedAt = meta.getLong("downloadedAt"),
                mediaFile = mediaFile,
            )
        }.getOrNull()
    }

    @Throws(IOException::class)
    fun download(
        article: TingArticle,
        media: OfficialMedia,
        imageUrl: String,
        onProgress: (Long, Long) -> Unit,
    ): OfflineDownloadRecord {
        val folder = folder(article.uuid)
        val partial = File(root, folder.name + ".part")
        partial.deleteRecursively()
        if (!partial.mkdirs()) throw IOException("无法创建离线目录")
        try {
            val connection = URL(media.url).openConnection().apply {
                connectTimeout = 15_000
                readTimeout = 30_000
            }
            try {
                if (connection is HttpURLConnection && connection.responseCode != 200) {
                    throw IOException("离线媒体下载失败（${connection.responseCode}）")
                }
                val total = connection.contentLengthLong
                var downloaded = 0L
                connection.getInputStream().use { input ->
                    File(partial, MEDIA_FILE).outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            onProgress(downloaded, total)
                        }
                    }
                }
            } finally {
                (connection as? HttpURLConnection)?.disconnect()
            }
            File(partial, ARTICLE_FILE).writeText(TingArticleJsonCodec.encode(article), Charsets.UTF_8)
            File(partial, RECORD_FILE).writeText(
                JSONObject()
                    .put("imageUrl", imageUrl)
                    .put("mimeType", media.mimeType)
                    .put("isVideo", media.isVideo)
                    .put("downloadedAt", System.currentTimeMillis())
                    .toString(),
                Charsets.UTF_8,
            )
            folder.deleteRecursively()
            if (!partial.renameTo(folder)) throw IOException("无法保存离线文章")
        } catch (error: Exception) {
            partial.deleteRecursively()
            throw error
        }
        return get(folder.name) ?: throw IOException("无法保存离线文章")
    }

    /** True once no copy of the article is left. */
    fun remove(articleId: String): Boolean = folder(articleId).deleteRecursively()

    private fun folder(articleId: String): File = File(root, articleId.lowercase(Locale.US))

    private companion object {
        const val ARTICLE_FILE = "article.json"
        const val RECORD_FILE = "record.json"
        const val MEDIA_FILE = "media"
    }
}

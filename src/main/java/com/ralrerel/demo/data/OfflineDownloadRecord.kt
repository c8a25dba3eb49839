/*
 * Holds a finished offline download: the article, the local media file and its metadata, which can
 * be turned back into playable media.
 */
package com.ralrerel.demo.data

import android.net.Uri
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.network.OfficialMedia
import java.io.File

data class OfflineDownloadRecord(
    val article: TingArticle,
    val imageUrl: String,
    val mimeType: String,
    val isVideo: Boolean,
    val sizeBytes: Long,
    val downloadedAt: Long,
    internal val mediaFile: File
) {
    val articleId: String get() = article.uuid

    /**
     * Points at the local file through a file URI instead of a remote address.
     */
    fun media(): OfficialMedia =
        OfficialMedia(Uri.fromFile(mediaFile).toString(), mimeType, isVideo, true)

    /**
     * Leaves out the article id, image URL and file path, so logging a record shows none of them.
     */
    override fun toString(): String =
        "OfflineDownloadRecord(articleId=[REDACTED], title=${article.title}, mimeType=$mimeType, isVideo=$isVideo, sizeBytes=$sizeBytes, downloadedAt=$downloadedAt)"
}

/*
 * Downloads an article's media from a local file through OfflineDownloadStore, then checks the
 * progress reports, the stored record, offline playback of the copy, and removal. Lookups use the
 * uppercase id while the article holds the lowercase one, so get and remove have to match ids
 * without regard to case.
 */
package com.ralrerel.demo.data

import android.net.Uri
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import com.ralrerel.demo.model.TingWord
import com.ralrerel.demo.network.OfficialMedia
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineDownloadStoreTest {
    @Test
    fun downloadedCopyIsFoundWhateverTheIdCaseAndPlaysOfflineUntilRemoved() {
        val context = RuntimeEnvironment.getApplication()
        // The 150,000 bytes follow a 0..255 pattern that repeats because it.toByte() wraps, so the
        // copy can be compared byte for byte.
        val source = File(context.cacheDir, "source.mp3").apply { writeBytes(ByteArray(150_000) { it.toByte() }) }
        val article = TingArticle(
            "0f8a3c1e-2b4d-4e6f-8a9b-0c1d2e3f4a5b", "Ocean Winds", "BBC", 4_000L,
            listOf(TingSubtitle(0, "Hello there", "你好", 0L, 4_000L, listOf(TingWord("there", 6, 5, 900L)))),
        )
        val progress = mutableListOf<Pair<Long, Long>>()
        val store = OfflineDownloadStore(context)

        // The media points at a file URI for the source file, and the callback collects each
        // (done, total) pair.
        store.download(article, OfficialMedia(Uri.fromFile(source).toString(), "audio/mpeg", false, false), "https://img/c.png") { done, total ->
            progress += done to total
        }

        // The last report must show the download as complete, with both done and total at 150,000.
        assertEquals(150_000L to 150_000L, progress.last())
        val record = store.get(article.uuid.uppercase())!!
        assertEquals(article, record.article)
        assertEquals("https://img/c.png", record.imageUrl)
        // media() must describe the local copy: marked offline, with the stored mime type, and a
        // file URI whose bytes match the source.
        val media = record.media()
        assertTrue(media.isOffline)
        assertEquals("audio/mpeg", media.mimeType)
        assertTrue(File(Uri.parse(media.url).path!!).readBytes().contentEquals(source.readBytes()))

        assertTrue(store.remove(article.uuid.uppercase()))
        // After removal the lowercase id finds nothing either.
        assertNull(store.get(article.uuid))
    }
}

/*
 * Tracks offline article downloads by normalized UUID and runs them on a two-thread pool,
 * reporting each state change to observers on the main thread. enqueue validates the id and
 * returns early with Complete when the store already holds the file. Otherwise it marks the id
 * Downloading under queueLock and hands the work to a worker, which checks the network policy,
 * loads the article and media if they were not passed in, and streams progress. publish is the
 * single path that writes the shared state map and notifies observers. state() and remove() read
 * that map before falling back to the store.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.network.OfficialArticleClient
import com.ralrerel.demo.network.OfficialMedia
import com.ralrerel.demo.network.OfficialMediaResolver
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object OfflineDownloadCoordinator {
    /**
     * With two threads, at most two downloads run at once and later tasks wait in the pool's
     * queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Entries are dropped only by remove(), so a Failed state stays visible until the article is
     * removed or queued again.
     */
    private val states = ConcurrentHashMap<String, OfflineDownloadState>()
    private val observers = CopyOnWriteArraySet<(String, OfflineDownloadState) -> Unit>()
    private val queueLock = Any()

    fun observe(observer: (String, OfflineDownloadState) -> Unit) { observers.add(observer) }
    fun removeObserver(observer: (String, OfflineDownloadState) -> Unit) { observers.remove(observer) }

    /**
     * Memory wins over the store, so a running or failed download is reported instead of an older
     * stored record; an invalid id gives null.
     */
    fun state(context: Context, articleId: String): OfflineDownloadState? {
        val id = normalizeId(articleId) ?: return null
        return states[id]
            ?: OfflineDownloadStore(context).get(id)?.let(OfflineDownloadState::Complete)
    }

    fun enqueue(
        context: Context,
        articleId: String,
        title: String,
        imageUrl: String = "",
        loadedArticle: TingArticle? = null,
        loadedMedia: OfficialMedia? = null,
        allowMetered: Boolean = false
    ): Boolean {
        val appContext = context.applicationContext
        val id = normalizeId(articleId) ?: throw IllegalArgumentException("文章 ID 格式不正确")
        // A file that is already stored is republished as Complete, and false tells the caller
        // nothing was queued.
        OfflineDownloadStore(appContext).get(id)?.let {
            publish(id, OfflineDownloadState.Complete(it))
            return false
        }
        // The check and the set share one lock, so two concurrent calls for one id cannot both
        // start; a Failed or Complete entry is overwritten, which allows a retry.
        synchronized(queueLock) {
            if (states[id] is OfflineDownloadState.Downloading) return false
            states[id] = OfflineDownloadState.Downloading(0, -1)
        }
        // A total of -1 means the size is not known yet.
        publish(id, OfflineDownloadState.Downloading(0, -1))
        executor.execute {
            var lastPublishedAt = 0L
            val result = runCatching {
                // Checked on the worker, so a blocked network ends as a Failed state carrying the
                // policy's message instead of throwing to the caller.
                OfflineDownloadPolicy.blockReason(appContext, allowMetered)?.let { throw IllegalStateException(it) }
                val article = loadedArticle ?: OfficialArticleClient.load(id, title)
                val media = loadedMedia ?: OfficialMediaResolver.resolve(
                    id,
                    AuthStore(appContext).load() ?: throw IllegalStateException("请先登录并同步原版媒体会话")
                )
                OfflineDownloadStore(appContext).download(article, media, imageUrl) { downloaded, total ->
                    val now = SystemClock.elapsedRealtime()
                    // Progress is throttled to one update per 250 ms, but the final update is
                    // always sent: callbacks at 1000, 1100 and 1260 ms publish at 1000 and 1260.
                    if (now - lastPublishedAt >= 250L || downloaded == total) {
                        lastPublishedAt = now
                        publish(id, OfflineDownloadState.Downloading(downloaded, total))
                    }
                }
            }
            result.onSuccess { publish(id, OfflineDownloadState.Complete(it)) }
            // Any throwable from the steps above becomes Failed, so the state never stays
            // Downloading after the task ends.
            result.exceptionOrNull()?.let { publish(id, OfflineDownloadState.Failed(it.friendlyFailure())) }
        }
        return true
    }

    fun remove(context: Context, articleId: String): Boolean {
        val id = normalizeId(articleId) ?: return false
        synchronized(queueLock) {
            // A running download cannot be removed; the in-memory entry is cleared even if the
            // store's removal then returns false.
            if (states[id] is OfflineDownloadState.Downloading) return false
            states.remove(id)
        }
        return OfflineDownloadStore(context).remove(id)
    }

    private fun publish(articleId: String, state: OfflineDownloadState) {
        states[articleId] = state
        // The map is updated at once on the calling thread, while observers run later on the main
        // thread, so state() can be ahead of the callbacks.
        mainHandler.post { observers.forEach { it(articleId, state) } }
    }

    private fun Throwable.friendlyFailure(): String {
        val value = message.orEmpty()
        // Keeps a message only if it is non-blank, has no "http" in any case and is at most 80
        // characters; a 120-character message falls back to the generic text.
        return value.takeIf { it.isNotBlank() && !it.contains("http", true) && it.length <= 80 }
            ?: "离线下载失败，请稍后重试"
    }

    private fun normalizeId(value: String): String? {
        // Lowercasing maps uppercase UUIDs to the same key; an id must match the strict 8-4-4-4-12
        // hex form and parse as a UUID, so "abc" gives null.
        val lower = value.lowercase(Locale.US)
        val isUuid = lower.matches(uuidPattern) && runCatching {
            UUID.fromString(lower)
        }.isSuccess
        return lower.takeIf { isUuid }
    }
    private val uuidPattern = Regex("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$")
}

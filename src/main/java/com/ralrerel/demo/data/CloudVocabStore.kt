/*
 * Keeps a queue of vocabulary additions and removals in private SharedPreferences and sends it to
 * the cloud along with a sync cursor. The enqueue methods edit the JSON queue under a process-wide
 * lock. trySync copies the queue and cursor, calls CloudVocabClient.sync outside the lock, then
 * drops only the sent entries, stores the new cursor and merges the returned changes into the
 * local word set. schedulePush runs one such sync on a background thread using the stored session.
 */
package com.ralrerel.demo.data

import android.content.Context
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.CloudVocabClient
import com.ralrerel.demo.network.CloudVocabException
import com.ralrerel.demo.network.CloudVocabItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import org.json.JSONArray

class CloudVocabStore(private val context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun lastCursor(): String = synchronized(STORE_LOCK) {
        preferences.getString(KEY_CURSOR, "").orEmpty()
    }

    /**
     * A missing or unparsable queue counts as zero because loadQueue falls back to an empty array.
     */
    fun pendingCount(): Int = synchronized(STORE_LOCK) { loadQueue().length() }

    fun enqueueWord(word: String, exp: String) {
        // Blank words are ignored, and the word is stored trimmed.
        if (word.isBlank()) return
        val item = CloudVocabItem(
            word = word.trim(),
            type = 1,
            note = "",
            exp = exp,
            level = 1,
            addTime = compactNow(),
        )
        enqueue(item)
    }

    fun enqueueRemoval(word: String) {
        if (word.isBlank()) return
        // A removal is queued as a tombstone, so through enqueue it replaces any pending addition
        // of the same word.
        enqueue(
            CloudVocabItem(
                word = word.trim(),
                type = 1,
                note = "",
                exp = "",
                level = 0,
                addTime = compactNow(),
                tombstone = true,
            ),
        )
    }

    /** Replaces a queued entry for the same word, otherwise appends and caps the queue size. */
    private fun enqueue(item: CloudVocabItem) {
        // If a word is already queued, its slot is overwritten in place, so the latest add or
        // remove wins and the queue does not grow. New words are appended; with 500 queued, the
        // array grows to 501 and the entry at index 0 is dropped.
        synchronized(STORE_LOCK) {
            val queue = loadQueue()
            var replaced = false
            for (index in 0 until queue.length()) {
                // Words are compared exactly, so entries differing only in case stay separate.
                if (queue.optJSONObject(index)?.optString("word") == item.word) {
                    queue.put(index, item.toJson())
                    replaced = true
                    break
                }
            }
            if (!replaced) {
                queue.put(item.toJson())
                while (queue.length() > MAX_QUEUED_ITEMS) queue.remove(0)
            }
            preferences.edit().putString(KEY_QUEUE, queue.toString()).apply()
        }
    }

    /**
     * Returns null when the session may not call the APIs or the sync throws CloudVocabException,
     * and otherwise returns the server's changed items. Other exceptions propagate to the caller.
     */
    fun trySync(session: AuthSession): List<CloudVocabItem>? {
        if (!session.canCallOfficialApis()) return null
        CloudAccountScope.ensure(preferences, session.userId)
        val pending: PendingBatch
        synchronized(STORE_LOCK) {
            val queue = loadQueue()
            val items = (0 until queue.length()).mapNotNull { index ->
                queue.optJSONObject(index)?.let(CloudVocabClient::parseItem)
            }
            // The batch holds each item's identity so that later cleanup can tell sent entries
            // from ones queued during the request.
            pending = PendingBatch(
                cursor = preferences.getString(KEY_CURSOR, "").orEmpty(),
                items = items,
                identities = items.mapTo(LinkedHashSet(), ::identity),
            )
        }
        return try {
            // The network call runs without the lock, so enqueues can continue while it is in
            // flight.
            val result = CloudVocabClient.sync(session, pending.cursor, pending.items)
            synchronized(STORE_LOCK) {
                // Keep only entries queued after the batch was taken.
                val remaining = JSONArray()
                val latest = loadQueue()
                for (index in 0 until latest.length()) {
                    val item = latest.optJSONObject(index) ?: continue
                    val identity = runCatching { CloudVocabClient.parseItem(item) }.getOrNull()?.let(::identity)
                    // Unparsable entries and entries not in the batch are kept. For example, if a
                    // word sent with one addTime is queued again with a later addTime during the
                    // call, the new entry's identity differs and it survives.
                    if (identity == null || identity !in pending.identities) remaining.put(item)
                }
                preferences.edit()
                    .putString(KEY_CURSOR, result.newCursor)
                    .putString(KEY_QUEUE, remaining.toString())
                    .apply()
                applyAuthoritative(result.changedItems)
            }
            result.changedItems
        } catch (_: CloudVocabException) {
            null
        }
    }

    private fun applyAuthoritative(items: List<CloudVocabItem>) {
        if (items.isEmpty()) return
        // getStringSet's result is copied into a new mutable set before editing, because Android
        // does not allow the returned set to be modified.
        val wordPreferences = context.getSharedPreferences("local_wordbook", Context.MODE_PRIVATE)
        val words = wordPreferences.getStringSet("words", emptySet()).orEmpty().toMutableSet()
        for (item in items) {
            if (item.word.isBlank()) continue
            if (item.tombstone) words.remove(item.word)
            else words += item.word
        }
        wordPreferences.edit().putStringSet("words", words).apply()
    }

    private fun loadQueue(): JSONArray = try {
        // A missing key reads as "[]". Unparsable text yields an empty array, which the next
        // enqueue then writes back in its place.
        JSONArray(preferences.getString(KEY_QUEUE, "[]"))
    } catch (_: Exception) {
        JSONArray()
    }

    companion object {
        private const val PREFERENCES_NAME = "cloud_vocab"
        private const val KEY_CURSOR = "last_sync_timestamp"
        private const val KEY_QUEUE = "pending_items"
        private const val MAX_QUEUED_ITEMS = 500
        /**
         * Lives in the companion object, so all instances in the process share one lock.
         */
        private val STORE_LOCK = Any()
        /**
         * A single thread runs scheduled pushes one after another.
         */
        private val pushExecutor = Executors.newSingleThreadExecutor()

        /**
         * NUL separators keep the word, time and tombstone fields from running together.
         */
        private fun identity(item: CloudVocabItem) = "${item.word}\u0000${item.addTime}\u0000${item.tombstone}"

        /**
         * UTC time to the second; the six-digit fraction is always zeros.
         */
        internal fun compactNow(): String =
            SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                .format(Date()) + ".000000"

        fun schedulePush(context: Context) {
            // Keeps only the application context, so the queued task does not hold onto the
            // caller's context. A missing or unauthorised session ends the task quietly, and all
            // exceptions are swallowed.
            val appContext = context.applicationContext
            pushExecutor.execute {
                try {
                    val session = AuthStore(appContext).load() ?: return@execute
                    if (!session.canCallOfficialApis()) return@execute
                    CloudVocabStore(appContext).trySync(session)
                } catch (_: Exception) {
                }
            }
        }
    }

    private data class PendingBatch(
        val cursor: String,
        val items: List<CloudVocabItem>,
        val identities: Set<String>,
    )
}

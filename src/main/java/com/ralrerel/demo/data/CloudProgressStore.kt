/*
 * Queues local listening-time changes in SharedPreferences and syncs them through
 * CloudProgressClient, keeping a server cursor and a bounded set of change uuids. enqueueChange
 * appends to the queue. tryPush snapshots the valid entries, sends them outside the lock, then
 * removes only the uuids it sent. tryPull fetches the changes after the cursor and merges the
 * uuids not seen before into LearningStore. The queue, cursor and seen set are read and written
 * only under one lock shared by all instances. Both sync paths first call
 * CloudAccountScope.ensure, so switching users clears the stored state before it is used.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.content.SharedPreferences
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.network.CloudProgressClient
import com.ralrerel.demo.network.CloudProgressException
import com.ralrerel.demo.network.ListenDurationChange
import com.ralrerel.demo.network.RemoteListenDurationChange
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class CloudProgressStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("cloud_progress", Context.MODE_PRIVATE)

    /**
     * An empty string means no cursor has been stored yet.
     */
    fun lastCursorUtc(): String = synchronized(STORE_LOCK) {
        preferences.getString(KEY_CURSOR, "").orEmpty()
    }
    fun hasPendingChanges(): Boolean = synchronized(STORE_LOCK) { loadQueue().length() > 0 }

    fun enqueueChange(
        articleId: String,
        durationSeconds: Int,
        playSeconds: Int,
        readSeconds: Int,
        reciteSeconds: Int,
        playedPercent: Double,
        openTimeLocal: String,
    ) {
        // Changes with a zero or negative duration are discarded without being queued.
        if (durationSeconds <= 0) return
        val now = System.currentTimeMillis()
        val change = ListenDurationChange(
            uuid = CloudProgressClient.newChangeUuid(),
            epochDay = epochDayOf(now),
            durationSeconds = durationSeconds,
            articleId = articleId,
            openTimeLocal = openTimeLocal,
            playSeconds = playSeconds,
            readSeconds = readSeconds,
            reciteSeconds = reciteSeconds,
            playedPercent = playedPercent,
            recordedAtUtc = isoUtc(now),
        )
        synchronized(STORE_LOCK) {
            val queue = loadQueue()
            queue.put(change.toJson())
            // The queue holds at most 200 changes, and the oldest go first: the 201st enqueue
            // drops the unsynced entry at index 0.
            while (queue.length() > MAX_QUEUED_CHANGES) queue.remove(0)
            // The set is copied because the one returned by getStringSet must not be modified. The
            // change's own uuid is recorded so that tryPull skips it when the server sends it
            // back.
            val seen = preferences.getStringSet(KEY_SEEN_UUIDS, emptySet()).orEmpty().toMutableSet()
            seen.add(change.uuid)
            while (seen.size > MAX_SEEN_UUIDS) seen.remove(seen.first())
            preferences.edit()
                .putString(KEY_QUEUE, queue.toString())
                .putStringSet(KEY_SEEN_UUIDS, seen)
                .apply()
        }
    }

    fun tryPush(session: AuthSession): Boolean {
        // If the session cannot call the APIs, this returns false and leaves the queue alone.
        if (!session.canCallOfficialApis()) return false
        CloudAccountScope.ensure(preferences, session.userId)
        val batch = synchronized(STORE_LOCK) {
            val queue = loadQueue()
            val validJson = JSONArray()
            val parsed = mutableListOf<ListenDurationChange>()
            for (index in 0 until queue.length()) {
                val json = queue.optJSONObject(index) ?: continue
                // Entries that fail to parse or have a blank uuid are left out; if any were
                // dropped, the cleaned queue is written back.
                runCatching { fromJson(json) }.getOrNull()?.takeIf { it.uuid.isNotBlank() }?.let {
                    validJson.put(json)
                    parsed.add(it)
                }
            }
            if (validJson.length() != queue.length()) {
                preferences.edit().putString(KEY_QUEUE, validJson.toString()).apply()
            }
            // The cursor and the changes are taken from one snapshot under the lock.
            PendingBatch(preferences.getString(KEY_CURSOR, "").orEmpty(), parsed, parsed.map { it.uuid }.toSet())
        }
        // Having nothing valid to send counts as success.
        if (batch.changes.isEmpty()) return true
        return try {
            val result = CloudProgressClient.push(session, batch.cursorUtc, batch.changes)
            synchronized(STORE_LOCK) {
                // The queue is reloaded instead of reusing the snapshot, so changes enqueued
                // during the network call are kept; only this batch's uuids are removed.
                val remaining = removeAcceptedChanges(loadQueue(), batch.uuids)
                // The cursor only moves forward, through laterCursor.
                preferences.edit()
                    .putString(KEY_CURSOR, laterCursor(preferences.getString(KEY_CURSOR, "").orEmpty(), result.newCursorUtc))
                    .putString(KEY_QUEUE, remaining.toString())
                    .apply()
                // Returns true only if the queue is now empty; it is false, for example, when a
                // change was enqueued during the push.
                remaining.length() == 0
            }
        } catch (_: CloudProgressException) {
            false
        }
    }

    @Throws(JSONException::class)
    fun tryPull(session: AuthSession): Int? {
        if (!session.canCallOfficialApis()) return null
        CloudAccountScope.ensure(preferences, session.userId)
        val cursor = synchronized(STORE_LOCK) { preferences.getString(KEY_CURSOR, "").orEmpty() }
        // null means the call was not possible or failed, as distinct from 0 new changes.
        val result = try { CloudProgressClient.pull(session, cursor) } catch (_: CloudProgressException) { return null }
        val fresh = synchronized(STORE_LOCK) {
            val seen = preferences.getStringSet(KEY_SEEN_UUIDS, emptySet()).orEmpty().toMutableSet()
            // Uuids already seen, including this device's own queued ones, are skipped and not
            // merged a second time.
            val unseen = result.changes.filterNot { change -> change.uuid in seen }
            unseen.forEach { seen.add(it.uuid) }
            while (seen.size > MAX_SEEN_UUIDS) seen.remove(seen.first())
            preferences.edit()
                .putString(KEY_CURSOR, laterCursor(preferences.getString(KEY_CURSOR, "").orEmpty(), result.newCursorUtc))
                .putStringSet(KEY_SEEN_UUIDS, seen)
                .apply()
            unseen
        }
        // Merging into LearningStore runs after the lock is released and after the seen set has
        // been saved.
        fresh.forEach(::applyRemote)
        return fresh.size
    }

    private fun applyRemote(change: RemoteListenDurationChange) {
        LearningStore(context).mergeRemoteListening(change.epochDay, change.durationSeconds)
    }

    private fun loadQueue(): JSONArray {
        return try {
            // A missing key reads as an empty array, and stored JSON that cannot be parsed is
            // treated as an empty queue.
            JSONArray(preferences.getString(KEY_QUEUE, "[]"))
        } catch (_: Exception) {
            JSONArray()
        }
    }

    @Throws(JSONException::class)
    private fun fromJson(json: JSONObject): ListenDurationChange {
        // meta is read as a string and parsed on its own. If it is missing, optString gives an
        // empty string, JSONObject throws, and tryPush drops the entry.
        val meta = JSONObject(json.optString("meta"))
        // Missing numbers default to 0 and missing strings to empty.
        val value = meta.optJSONObject("value") ?: JSONObject()
        return ListenDurationChange(
            uuid = json.optString("uuid"),
            epochDay = json.optInt("epoch"),
            durationSeconds = json.optInt("duration"),
            articleId = value.optString("id"),
            openTimeLocal = value.optString("opentime"),
            playSeconds = value.optInt("playduration"),
            readSeconds = value.optInt("readduration"),
            reciteSeconds = value.optInt("reciteduration"),
            playedPercent = value.optDouble("played_percentage", 0.0),
            recordedAtUtc = json.optString("timestamp"),
        )
    }

    private data class PendingBatch(
        val cursorUtc: String,
        val changes: List<ListenDurationChange>,
        val uuids: Set<String>,
    )

    companion object {
        private const val KEY_CURSOR = "last_sync_timestamp"
        private const val KEY_QUEUE = "pending_changes"
        private const val KEY_SEEN_UUIDS = "seen_change_uuids"
        private const val MAX_QUEUED_CHANGES = 200
        private const val MAX_SEEN_UUIDS = 1_000
        private val STORE_LOCK = Any()

        /**
         * Encodes the local calendar day as the integer yyyyMMdd, so later days compare as larger.
         * It uses the device's default time zone, unlike isoUtc.
         */
        internal fun epochDayOf(epochMillis: Long): Int {
            val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
            formatter.timeZone = TimeZone.getDefault()
            return formatter.format(Date(epochMillis)).toInt()
        }

        /**
         * Millisecond UTC timestamps with a literal Z, in a form Instant.parse accepts.
         */
        internal fun isoUtc(epochMillis: Long): String {
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            return formatter.format(Date(epochMillis))
        }

        /**
         * Entries that are not JSON objects are dropped along with the accepted ones.
         */
        internal fun removeAcceptedChanges(queue: JSONArray, acceptedUuids: Set<String>): JSONArray {
            val remaining = JSONArray()
            for (index in 0 until queue.length()) {
                val change = queue.optJSONObject(index) ?: continue
                if (change.optString("uuid") !in acceptedUuids) remaining.put(change)
            }
            return remaining
        }

        // Falls back to plain string order when either cursor is not an ISO instant.
        internal fun laterCursor(current: String, incoming: String): String {
            fun instant(value: String): Instant? = runCatching { Instant.parse(value) }.getOrNull()
            // A blank side always loses, so an empty stored cursor takes whatever the server
            // returns.
            if (current.isBlank()) return incoming
            if (incoming.isBlank()) return current
            val currentInstant = instant(current)
            val incomingInstant = instant(incoming)
            // When both parse, the later instant wins, and a tie keeps current.
            return if (currentInstant != null && incomingInstant != null) {
                if (incomingInstant.isAfter(currentInstant)) incoming else current
            } else {
                maxOf(current, incoming)
            }
        }
    }
}

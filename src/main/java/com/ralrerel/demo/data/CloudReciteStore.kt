/*
 * Persists the recite sync cursor, remote counts, success time and a JSON meta blob in a private
 * preferences file, and runs one sync through CloudReciteClient. trySync reads the stored cursor
 * and meta, calls the client outside the lock, then writes the results back, while snapshot reads
 * the same keys for display. Reads and writes synchronize on a lock held in the companion object,
 * so all instances in the process share it.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.content.SharedPreferences

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.network.CloudReciteClient
import com.ralrerel.demo.network.CloudReciteException

import org.json.JSONObject

internal class CloudReciteStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("cloud_recite", Context.MODE_PRIVATE)

    fun snapshot(): CloudReciteSnapshot =
        synchronized(STORE_LOCK) {
            CloudReciteSnapshot(
                cursor = preferences.getString(KEY_CURSOR, "").orEmpty(),
                lastRemoteChangeCount = preferences.getInt(KEY_CHANGE_COUNT, 0),
                lastRemoteScheduleCount = preferences.getInt(KEY_SCHEDULE_COUNT, 0),
                lastSuccessAt = preferences.getLong(KEY_LAST_SUCCESS_AT, 0L)
            )
        }

    /**
     * Returns true after a successful sync, and false when the session cannot call official APIs
     * or the client throws CloudReciteException; any other exception is rethrown.
     */
    fun trySync(session: AuthSession): Boolean {
        if (!session.canCallOfficialApis()) {
            return false
        }

        CloudAccountScope.ensure(preferences, session.userId)
        // Stored meta that fails to parse as JSON is passed to the client as null instead of
        // aborting the sync.
        val (cursor, meta) = synchronized(STORE_LOCK) {
            val metaRaw = preferences.getString(KEY_META, null)
            Pair(
                preferences.getString(KEY_CURSOR, "").orEmpty(),
                if (metaRaw != null) runCatching { JSONObject(metaRaw) }.getOrNull() else null
            )
        }

        return runCatching {
            val result = CloudReciteClient.sync(
                session = session,
                lastSyncTimestamp = cursor,
                savedMeta = meta
            )
            val sanitizedMeta = CloudReciteClient.sanitizeMeta(result.authoritativeMeta)
            synchronized(STORE_LOCK) {
                val editor = preferences.edit()
                    .putString(KEY_CURSOR, result.newCursor)
                    .putInt(KEY_CHANGE_COUNT, result.changeCount)
                    .putInt(KEY_SCHEDULE_COUNT, result.scheduleCount)
                    .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
                // An empty sanitized meta leaves the previously stored meta in place rather than
                // clearing it.
                if (sanitizedMeta.length() > 0) {
                    editor.putString(KEY_META, sanitizedMeta.toString())
                }
                editor.apply()
            }
        }.map { true }
            .getOrElse { error ->
                if (error is CloudReciteException) false else throw error
            }
    }

    companion object {
        private const val KEY_CURSOR = "last_sync_timestamp"
        private const val KEY_CHANGE_COUNT = "last_remote_change_count"
        private const val KEY_SCHEDULE_COUNT = "last_remote_schedule_count"
        private const val KEY_LAST_SUCCESS_AT = "last_success_at"
        private const val KEY_META = "authoritative_meta"
        private val STORE_LOCK = Any()
    }
}

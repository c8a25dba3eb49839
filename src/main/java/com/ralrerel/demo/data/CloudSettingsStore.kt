/*
 * Keeps the settings sync cursor, the section names the server last returned and the last success
 * time in a private preferences file. trySync sends the stored cursor to CloudSettingsClient and
 * stores the server timestamp as the next cursor, while snapshot reads those keys back. Access
 * synchronizes on a lock shared by all instances of this class.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.content.SharedPreferences

import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.network.CloudSettingsClient
import com.ralrerel.demo.network.CloudSettingsException

internal class CloudSettingsStore(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences("cloud_settings_sync", Context.MODE_PRIVATE)

    fun snapshot(): CloudSettingsSnapshot =
        synchronized(STORE_LOCK) {
            CloudSettingsSnapshot(
                cursor = preferences.getString(KEY_CURSOR, "").orEmpty(),
                returnedSections = preferences.getStringSet(KEY_SECTIONS, emptySet()).orEmpty().toSet(),
                lastSuccessAt = preferences.getLong(KEY_LAST_SUCCESS_AT, 0L)
            )
        }

    fun trySync(session: AuthSession): Boolean {
        if (!session.canCallOfficialApis()) {
            return false
        }
        CloudAccountScope.ensure(preferences, session.userId)

        val cursor = synchronized(STORE_LOCK) {
            preferences.getString(KEY_CURSOR, "").orEmpty()
        }
        // Only CloudSettingsException becomes false; other failures propagate to the caller.
        return runCatching {
            val result = CloudSettingsClient.sync(session = session, lastSyncTimestamp = cursor)
            synchronized(STORE_LOCK) {
                preferences.edit()
                    .putString(KEY_CURSOR, result.serverTimestamp)
                    .putStringSet(KEY_SECTIONS, result.returnedSections)
                    .putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
                    .apply()
            }
        }.map { true }
            .getOrElse { error ->
                if (error is CloudSettingsException) false else throw error
            }
    }

    companion object {
        private const val KEY_CURSOR = "last_sync_timestamp"
        private const val KEY_SECTIONS = "returned_sections"
        private const val KEY_LAST_SUCCESS_AT = "last_success_at"
        private val STORE_LOCK = Any()
    }
}

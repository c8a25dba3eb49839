/*
 * Binds a SharedPreferences file to one user by storing a shortened SHA-256 of the user id. When a
 * different id arrives, every key in that file is cleared before the new id is written.
 */
package com.ralrerel.demo.data

import android.content.SharedPreferences
import java.security.MessageDigest

internal object CloudAccountScope {
    private const val KEY_SCOPE = "account_scope_v1"
    private val lock = Any()

    fun ensure(preferences: SharedPreferences, userId: String) {
        synchronized(lock) {
            val expected = opaqueId(userId)
            val current = preferences.getString(KEY_SCOPE, null)
            when (current) {
                null -> preferences.edit().putString(KEY_SCOPE, expected).commit()
                expected -> Unit
                else -> preferences.edit().clear().putString(KEY_SCOPE, expected).commit()
            }
        }
    }

    /**
     * Blank ids are rejected. Input and digest bytes are zeroed after use.
     */
    internal fun opaqueId(userId: String): String {
        require(userId.isNotBlank()) { "Account scope requires a user id" }
        val input = userId.toByteArray(Charsets.UTF_8)
        val digest = try {
            MessageDigest.getInstance("SHA-256").digest(input)
        } finally {
            input.fill(0)
        }
        return try {
            // Keeps the first 12 digest bytes as 24 lowercase hex characters; for example, the
            // byte 0x0a becomes "0a".
            buildString(24) {
                for (index in 0 until 12) {
                    append("%02x".format(digest[index].toInt() and 0xff))
                }
            }
        } finally {
            digest.fill(0)
        }
    }
}

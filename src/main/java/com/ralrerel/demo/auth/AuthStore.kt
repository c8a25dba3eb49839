package com.ralrerel.demo.auth

import android.content.Context

/**
 * The stored session ([AuthSessionCodec]) joined with its signing key from its own envelope
 * ([QynSigningKeyCodec]).
 */
class AuthStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Null when nothing is stored or what is stored doesn't decode. */
    fun load(): AuthSession? {
        val payload = preferences.getString(SESSION_KEY, null) ?: return null
        val envelope = preferences.getString(SIGNING_KEY_KEY, null)
        return try {
            val session = AuthSessionCodec.decode(payload)
            // Schema 1-2 sessions may still embed their key; the envelope takes precedence.
            if (envelope == null) session
            else session.copy(qynSigningKey = QynSigningKeyCodec.decode(envelope).key)
        } catch (error: Exception) {
            null
        }
    }

    companion object {
        internal const val PREFERENCES = "auth_session"
        internal const val SESSION_KEY = "session"
        internal const val SIGNING_KEY_KEY = "qyn_signing_key"
    }
}

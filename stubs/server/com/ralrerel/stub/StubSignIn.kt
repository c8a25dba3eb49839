// Stand-in for the sign-in the program lacks: stores a session and its signing key where
// AuthStore reads them (AuthSessionCodec, QynSigningKeyCodec), and registers the account with the
// stand-in server, as a sign-in with the official service would.
package com.ralrerel.stub

import android.content.Context
import com.ralrerel.demo.auth.AuthSession
import com.ralrerel.demo.auth.AuthSessionCodec
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.auth.QynApiSessionContext
import com.ralrerel.demo.auth.QynSigningKey
import com.ralrerel.demo.auth.QynSigningKeyCodec
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

object StubSignIn {
    private const val ACCOUNTS_URL = "https://api.frdic.com/_stub/accounts"

    /** Signs in a new account (a fresh userId unless given): [newSession], [store], [register]. */
    fun signIn(context: Context, userId: String = newUserId(), nickname: String = "Listener"): AuthSession =
        newSession(userId, nickname).also { store(context, it); register(it) }

    fun newUserId(): String = "u" + UUID.randomUUID().toString().replace("-", "").take(12)

    /** A complete session with a new signing key, as the service would issue it. */
    fun newSession(userId: String = newUserId(), nickname: String = "Listener"): AuthSession {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        return AuthSession(
            userId = userId,
            token = UUID.randomUUID().toString(),
            account = "$userId@example.com",
            nickname = nickname,
            creationDate = "2025-01-01 00:00:00",
            expiresIn = 30L * 24 * 3600,
            mediaAgent = "daily-english-alignment-demo/1.0",
            qynApiContext = QynApiSessionContext(
                vTing = true,
                code = "stand-in",
                signature = UUID.randomUUID().toString(),
                vf = 1,
                firstLoginAtMillis = System.currentTimeMillis(),
                launchCount = 1,
                rom = "robolectric",
                campaign = "stand-in",
            ),
            qynSigningKey = QynSigningKey.fromEncoded(Base64.getUrlEncoder().withoutPadding().encodeToString(key)),
        )
    }

    /** Stores [session] and its key where AuthStore reads them, with the program's codecs. */
    fun store(context: Context, session: AuthSession) {
        context.getSharedPreferences(AuthStore.PREFERENCES, Context.MODE_PRIVATE).edit()
            .putString(AuthStore.SESSION_KEY, AuthSessionCodec.encode(session))
            // No key: null removes a previous envelope.
            .putString(AuthStore.SIGNING_KEY_KEY, session.qynSigningKey?.let { QynSigningKeyCodec.encode(it, session.savedAt) })
            .commit()
    }

    /** Registers the session's account with the stand-in server (started here if need be). */
    fun register(session: AuthSession) {
        OfficialStubServer.ensureStarted()
        val account = JSONObject()
            .put("userId", session.userId)
            .put("token", session.token)
            .put("nickname", session.nickname)
            .put("key", session.qynSigningKey!!.encoded())
            .put("qynApiContext", JSONObject(AuthSessionCodec.encode(session)).getJSONObject("qynApiContext"))
        val connection = URL(ACCOUNTS_URL).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.outputStream.use { it.write(account.toString().toByteArray(Charsets.UTF_8)) }
            check(connection.responseCode == 201) { "Stand-in server refused the account: ${connection.responseCode}" }
        } finally {
            connection.disconnect()
        }
    }
}

// Stand-in for the official service: its accounts. A sign-in (StubSignIn) registers one at
// POST /_stub/accounts; every endpoint checks a request's Authorization value against them, as
// the program signs it (network/QynApiAuthorizationBuilder: QYN uid=<form-encoded userId>,
// sig=<HMAC-SHA256 with the account's key over the exact URI and the seed fields, one a line>).
package com.ralrerel.stub

import java.net.URI
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class StubAccount(
    val userId: String,
    val token: String,
    val nickname: String,
    private val key: ByteArray,
    private val context: JSONObject,
) {
    private val states = ConcurrentHashMap<String, Any>()

    /** This account's data kept by one endpoints file under [name]; a new sign-in starts afresh. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(name: String, create: () -> T): T = states.getOrPut(name, create) as T

    /** True when [signature] (URL-safe Base64) is this account's HMAC-SHA256 of [message]. */
    fun signs(message: String, signature: String): Boolean {
        val expected = Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(message.toByteArray(Charsets.UTF_8))
        }
        val given = runCatching { Base64.getUrlDecoder().decode(signature) }.getOrNull() ?: return false
        return MessageDigest.isEqual(expected, given)
    }

    fun signed(uri: URI, signature: String): Boolean {
        val message = listOf(
            uri.toASCIIString(), userId, token,
            context.getBoolean("vTing"), context.getString("code"), context.getString("signature"),
            context.getLong("vf"), context.getLong("firstLoginAtMillis"), context.getLong("launchCount"),
            context.getString("rom"), context.getString("campaign"),
        ).joinToString("\n")
        return signs(message, signature)
    }
}

object StubAccounts : StubEndpoints {
    private val accounts = ConcurrentHashMap<String, StubAccount>()
    private val AUTHORIZATION = Regex("""QYN uid=([^,\s]+), sig=([A-Za-z0-9_-]+)""")

    override fun register(server: OfficialStubServer) {
        // Body: {"userId","token","nickname","key" (URL-safe Base64),"qynApiContext":{...}}.
        server.route("/_stub/accounts") { call ->
            if (call.method != "POST") throw StubError(405)
            val body = call.json()
            val account = runCatching {
                StubAccount(
                    userId = body.getString("userId"),
                    token = body.getString("token"),
                    nickname = body.getString("nickname"),
                    key = Base64.getUrlDecoder().decode(body.getString("key")),
                    context = body.getJSONObject("qynApiContext"),
                )
            }.getOrElse { throw StubError(400) }
            accounts[account.userId] = account
            StubReply.json(JSONObject().put("userId", account.userId), status = 201)
        }
    }

    fun find(userId: String): StubAccount? = accounts[userId]

    fun verify(call: StubCall): StubAccount? {
        val match = AUTHORIZATION.matchEntire(call.header("Authorization")?.trim() ?: return null) ?: return null
        val account = accounts[URLDecoder.decode(match.groupValues[1], Charsets.UTF_8)] ?: return null
        return account.takeIf { it.signed(call.uri, match.groupValues[2]) }
    }
}

/*
 * Converts AuthSession to and from a versioned JSON string. encode always writes schema 4 and
 * includes the API context when present, but never writes the signing key or the legacy sign.
 * decode accepts schemas 1 through 4 and reads each field according to the stored version. It
 * rejects oversized payloads, unknown schemas, and a missing or negative savedAt before building
 * the session.
 */
package com.ralrerel.demo.auth

import org.json.JSONObject

/** JSON codec for [AuthSession] payloads. */
object AuthSessionCodec {
    private const val CURRENT_SCHEMA = 4

    fun encode(session: AuthSession): String {
        val json =
            JSONObject()
                .put("schemaVersion", CURRENT_SCHEMA)
                .put("userId", session.userId)
                .put("token", session.token)
                .put("account", session.account)
                .put("nickname", session.nickname)
                .put("creationDate", session.creationDate)
                .put("expiresIn", session.expiresIn)
                .put("mediaAgent", session.mediaAgent)
        session.qynApiContext?.let { json.put("qynApiContext", encodeApiContext(it)) }
        return json
            .put("savedAt", session.savedAt)
            .toString()
    }

    fun decode(encoded: String): AuthSession {
        requirePayloadSize(encoded, MAX_PAYLOAD_CHARS, "Auth session")
        val json = JSONObject(encoded)
        // A payload without schemaVersion is treated as schema 1.
        val schema = if (json.has("schemaVersion")) json.getInt("schemaVersion") else 1
        if (schema !in 1..CURRENT_SCHEMA) {
            throw UnsupportedCredentialSchemaException("auth session", schema)
        }
        // Unlike the constructor default, decode requires a stored savedAt, and an absent or null
        // value fails here with IllegalArgumentException.
        require(json.has("savedAt") && !json.isNull("savedAt")) {
            "Auth session savedAt is required"
        }
        val savedAt = json.getLong("savedAt")
        require(savedAt >= 0) { "Auth session savedAt must not be negative" }
        // Only schemas 1 and 2 carry a media-URL sign. optString yields an empty string for a
        // missing key, so the older mediaUrlSign key is used when legacyMediaUrlSign is absent or
        // blank.
        val legacyMediaUrlSign =
            if (schema <= 2) {
                val storedSign = json.optString("legacyMediaUrlSign")
                storedSign.ifBlank { json.optString("mediaUrlSign") }
            } else {
                ""
            }
        val embeddedSigningKey =
            if (schema <= 2) {
                json
                    .optString("qynSigningKey")
                    .takeIf { it.isNotBlank() }
                    ?.let { QynSigningKey.fromEncoded(it) }
            } else {
                // From schema 3 onward, a signing key inside the session JSON is rejected, so the
                // key must arrive through a separate envelope.
                require(!json.has("qynSigningKey")) { "QYN key must use its dedicated envelope" }
                null
            }
        // Only schema 4 stores an API context. For older schemas, or when the object is absent,
        // the session has none, and canCallOfficialApis returns false.
        val apiContext =
            if (schema >= 4) {
                json.optJSONObject("qynApiContext")?.let { decodeApiContext(it) }
            } else {
                null
            }
        // userId, token, account and nickname must be present or getString throws. The other
        // fields fall back to an empty string or 0.
        return AuthSession(
            userId = json.getString("userId"),
            token = json.getString("token"),
            account = json.getString("account"),
            nickname = json.getString("nickname"),
            creationDate = json.optString("creationDate"),
            expiresIn = json.optLong("expiresIn"),
            legacyMediaUrlSign = legacyMediaUrlSign,
            mediaAgent = json.optString("mediaAgent"),
            qynApiContext = apiContext,
            qynSigningKey = embeddedSigningKey,
            savedAt = savedAt,
        )
    }

    private fun encodeApiContext(context: QynApiSessionContext): JSONObject =
        JSONObject()
            .put("vTing", context.vTing)
            .put("code", context.code)
            .put("signature", context.signature)
            .put("vf", context.vf)
            .put("firstLoginAtMillis", context.firstLoginAtMillis)
            .put("launchCount", context.launchCount)
            .put("rom", context.rom)
            .put("campaign", context.campaign)

    /**
     * Every context field is required, so one missing key throws JSONException and fails the whole
     * decode.
     */
    private fun decodeApiContext(json: JSONObject): QynApiSessionContext =
        QynApiSessionContext(
            vTing = json.getBoolean("vTing"),
            code = json.getString("code"),
            signature = json.getString("signature"),
            vf = json.getLong("vf"),
            firstLoginAtMillis = json.getLong("firstLoginAtMillis"),
            launchCount = json.getLong("launchCount"),
            rom = json.getString("rom"),
            campaign = json.getString("campaign"),
        )

    /**
     * This is 65,536, and decode checks it against both the character count and the UTF-8 byte
     * count.
     */
    private const val MAX_PAYLOAD_CHARS = 64 * 1024
}

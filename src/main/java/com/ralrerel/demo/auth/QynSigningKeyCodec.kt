/*
 * Turns a signing key and its save time into a versioned JSON string and back. decode checks size,
 * then schema version, then savedAt, and only then parses the key, so a payload from another
 * schema fails with UnsupportedCredentialSchemaException rather than with a field error.
 */
package com.ralrerel.demo.auth

import org.json.JSONException
import org.json.JSONObject

internal object QynSigningKeyCodec {
    private const val CURRENT_SCHEMA = 1
    private const val MAX_PAYLOAD_CHARS = 4096

    fun encode(key: QynSigningKey, savedAt: Long): String {
        require(savedAt >= 0) { "QYN key savedAt must not be negative" }
        return JSONObject()
            .put("schemaVersion", CURRENT_SCHEMA)
            .put("key", key.encoded())
            .put("savedAt", savedAt)
            .toString()
    }

    @Throws(JSONException::class)
    fun decode(encoded: String): DecodedQynSigningKey {
        requirePayloadSize(encoded, MAX_PAYLOAD_CHARS, "QYN key")
        val json = JSONObject(encoded)
        val schemaVersion = json.getInt("schemaVersion")
        if (schemaVersion != CURRENT_SCHEMA) {
            throw UnsupportedCredentialSchemaException("QYN key", schemaVersion)
        }
        // A missing or null savedAt fails here as IllegalArgumentException rather than as a
        // JSONException from getLong.
        require(json.has("savedAt") && !json.isNull("savedAt")) { "QYN key savedAt is required" }
        val savedAt = json.getLong("savedAt")
        require(savedAt >= 0) { "QYN key savedAt must not be negative" }
        val key = QynSigningKey.fromEncoded(json.getString("key"))
        return DecodedQynSigningKey(key = key, savedAtEpochMillis = savedAt)
    }
}

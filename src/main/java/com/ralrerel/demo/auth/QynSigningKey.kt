package com.ralrerel.demo.auth

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The account's secret request-signing key (HMAC-SHA256), stored as URL-safe Base64 in its own
 * envelope ([QynSigningKeyCodec]).
 */
class QynSigningKey private constructor(private val bytes: ByteArray) {
    fun encoded(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    internal fun sign(message: String): ByteArray =
        Mac.getInstance(ALGORITHM).run {
            init(SecretKeySpec(bytes, ALGORITHM))
            doFinal(message.toByteArray(Charsets.UTF_8))
        }

    override fun toString(): String = "QynSigningKey([REDACTED])"

    companion object {
        private const val ALGORITHM = "HmacSHA256"
        private const val MIN_BYTES = 16

        fun fromEncoded(encoded: String): QynSigningKey {
            val bytes = Base64.getUrlDecoder().decode(encoded.trim().trimEnd('='))
            require(bytes.size >= MIN_BYTES) { "QYN key is too short" }
            return QynSigningKey(bytes)
        }
    }
}

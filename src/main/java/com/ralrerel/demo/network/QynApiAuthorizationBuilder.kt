package com.ralrerel.demo.network

import com.ralrerel.demo.auth.QynSigningKey
import java.net.URI
import java.net.URLEncoder
import java.util.Base64

/**
 * Authorization for one official API request: `QYN uid=<form-encoded userId>, sig=<signature>`,
 * where the signature is the key's HMAC-SHA256 (URL-safe Base64, unpadded) over the exact ASCII
 * URI, query included, and the seed's fields, one per line in constructor order.
 */
internal class QynApiAuthorizationBuilder(private val signingKey: QynSigningKey) {
    fun build(uri: URI, seed: QynApiSeedContext): String {
        require(seed.userId.isNotBlank() && seed.token.isNotBlank()) { "QYN seed needs userId and token" }
        val message = listOf(
            uri.toASCIIString(),
            seed.userId,
            seed.token,
            seed.vTing,
            seed.code,
            seed.signature,
            seed.vf,
            seed.firstLoginAtMillis,
            seed.launchCount,
            seed.rom,
            seed.campaign,
        ).joinToString("\n")
        val signature = Base64.getUrlEncoder().withoutPadding().encodeToString(signingKey.sign(message))
        return "QYN uid=${URLEncoder.encode(seed.userId, Charsets.UTF_8)}, sig=$signature"
    }
}

/*
 * Rejects strings longer than the limit in characters or UTF-8 bytes, and zeroes the temporary
 * byte copy even when the check throws.
 */
@file:JvmName("AuthSessionCodecKt")

package com.ralrerel.demo.auth

internal fun requirePayloadSize(value: String, maximumBytes: Int, label: String) {
    require(value.length <= maximumBytes) { "$label payload is too large" }
    val encoded = value.toByteArray(Charsets.UTF_8)
    try {
        require(encoded.size <= maximumBytes) { "$label payload is too large" }
    } finally {
        encoded.fill(0)
    }
}

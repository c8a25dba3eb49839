package com.ralrerel.demo.auth

internal class DecodedQynSigningKey(
    val key: QynSigningKey,
    val savedAtEpochMillis: Long,
)

package com.ralrerel.demo.auth

/** The per-install values that official API requests sign along with the session. */
data class QynApiSessionContext(
    val vTing: Boolean,
    val code: String,
    val signature: String,
    val vf: Long,
    val firstLoginAtMillis: Long,
    val launchCount: Long,
    val rom: String,
    val campaign: String,
)

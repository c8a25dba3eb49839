package com.ralrerel.demo.network

/** The session values an official API request is signed with, next to its exact URI. */
internal class QynApiSeedContext(
    val userId: String,
    val token: String,
    val vTing: Boolean,
    val code: String,
    val signature: String,
    val vf: Long,
    val firstLoginAtMillis: Long,
    val launchCount: Long,
    val rom: String,
    val campaign: String,
)

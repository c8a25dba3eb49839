package com.ralrerel.demo.network

/**
 * A LISTEN_DURATION change pulled from the cloud, possibly from another device. epochDay is the
 * yyyyMMdd day number the pushing side wrote under "epoch"; audioUri holds the article id.
 */
data class RemoteListenDurationChange(
    val uuid: String,
    val epochDay: Int,
    val durationSeconds: Int,
    val audioUri: String,
    val openTimeUtc: String,
    val playDurationSeconds: Int,
    val playedPercentage: Double,
    val changedAtUtc: String,
)

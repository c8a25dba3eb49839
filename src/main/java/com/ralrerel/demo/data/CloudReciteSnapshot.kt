/*
 * Holds the recite sync cursor, remote counts and last success time.
 */
package com.ralrerel.demo.data

internal data class CloudReciteSnapshot(
    val cursor: String,
    val lastRemoteChangeCount: Int,
    val lastRemoteScheduleCount: Int,
    val lastSuccessAt: Long
)

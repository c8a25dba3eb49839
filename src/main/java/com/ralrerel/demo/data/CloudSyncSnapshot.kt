/*
 * Immutable value holding a sync state string, two timestamps and three plan counts.
 */
package com.ralrerel.demo.data

data class CloudSyncSnapshot(
    val state: String,
    val lastAttemptAt: Long,
    val lastSuccessAt: Long,
    val planDurationMinutes: Int,
    val planChannelCount: Int,
    val planCourseCount: Int,
)

/*
 * Holds the settings sync cursor, returned section names and last success time.
 */
package com.ralrerel.demo.data

internal data class CloudSettingsSnapshot(
    val cursor: String,
    val returnedSections: Set<String>,
    val lastSuccessAt: Long
)

/*
 * Tracks an article download from Downloading, where a total of -1 means unknown size, to Complete
 * or Failed.
 */
package com.ralrerel.demo.data

sealed interface OfflineDownloadState {
    data class Downloading(val downloadedBytes: Long, val totalBytes: Long) : OfflineDownloadState
    data class Complete(val record: OfflineDownloadRecord) : OfflineDownloadState
    data class Failed(val message: String) : OfflineDownloadState
}

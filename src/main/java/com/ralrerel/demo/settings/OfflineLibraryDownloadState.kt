/*
 * Models an offline library download as a closed set of states, so a when over them can be
 * exhaustive without an else branch.
 */
package com.ralrerel.demo.settings

import java.io.File

sealed class OfflineLibraryDownloadState {
    data object NotDownloaded : OfflineLibraryDownloadState()
    /**
     * Queued, Downloading and Paused each carry a nullable progress, and only Downloaded holds a
     * file.
     */
    data class Queued(val progress: Int?) : OfflineLibraryDownloadState()
    data class Downloading(val progress: Int?) : OfflineLibraryDownloadState()
    data class Paused(val progress: Int?) : OfflineLibraryDownloadState()
    data class Downloaded(val file: File) : OfflineLibraryDownloadState()
    data class Failed(val safeMessage: String) : OfflineLibraryDownloadState()
}

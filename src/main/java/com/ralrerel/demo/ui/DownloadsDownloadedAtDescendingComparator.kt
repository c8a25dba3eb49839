/*
 * Sorts offline download records newest first by passing b before a to compareValues on
 * downloadedAt.
 */
package com.ralrerel.demo.ui

import com.ralrerel.demo.data.OfflineDownloadRecord

class DownloadsDownloadedAtDescendingComparator : Comparator<OfflineDownloadRecord> {
    override fun compare(a: OfflineDownloadRecord, b: OfflineDownloadRecord): Int =
        compareValues(b.downloadedAt, a.downloadedAt)
}

/*
 * Sorts offline download records by sizeBytes, largest first, by handing b before a to
 * compareValues.
 */
package com.ralrerel.demo.ui

import com.ralrerel.demo.data.OfflineDownloadRecord

/** 离线条目体积降序 */
class DownloadsSizeDescendingComparator : Comparator<OfflineDownloadRecord> {
    override fun compare(a: OfflineDownloadRecord, b: OfflineDownloadRecord): Int =
        compareValues(b.sizeBytes, a.sizeBytes)
}

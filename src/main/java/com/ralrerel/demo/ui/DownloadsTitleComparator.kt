/*
 * Sorts offline download records by article title, ignoring case, by lowercasing both titles in
 * the device's default locale before compareValues.
 */
package com.ralrerel.demo.ui

import com.ralrerel.demo.data.OfflineDownloadRecord
import java.util.Locale

/** 离线条目标题升序 */
class DownloadsTitleComparator : Comparator<OfflineDownloadRecord> {
    override fun compare(a: OfflineDownloadRecord, b: OfflineDownloadRecord): Int =
        compareValues(a.article.title.lowercase(Locale.getDefault()), b.article.title.lowercase(Locale.getDefault()))
}

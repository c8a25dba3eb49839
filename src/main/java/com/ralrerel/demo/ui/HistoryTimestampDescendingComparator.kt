/*
 * Sorts listen-duration changes by descending timestamp, taking each timestamp from the supplied
 * activity's historyTimestamp and comparing b before a.
 */
package com.ralrerel.demo.ui

import com.ralrerel.demo.network.RemoteListenDurationChange

class HistoryTimestampDescendingComparator(
    private val activity: LocalFeatureActivity
) : Comparator<RemoteListenDurationChange> {
    override fun compare(a: RemoteListenDurationChange, b: RemoteListenDurationChange): Int =
        compareValues(activity.historyTimestamp(b), activity.historyTimestamp(a))
}

/*
 * Blocks a download when there is no connectivity service or active network, or when the network
 * is metered, the stored Wi-Fi-only flag is on and the caller has not allowed metered use.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.net.ConnectivityManager

/** Returns a user-safe reason when the current connection must not start downloading. */
object OfflineDownloadPolicy {
    fun blockReason(context: Context, allowMetered: Boolean = false): String? {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return "当前网络不可用"
        if (connectivity.activeNetwork == null) return "当前网络不可用"
        val wifiOnly = context.getSharedPreferences("demo_shell", Context.MODE_PRIVATE)
            .getBoolean("wifi_only", true)
        return "仅 Wi-Fi 下载已开启".takeIf {
            !allowMetered && wifiOnly && connectivity.isActiveNetworkMetered
        }
    }
}

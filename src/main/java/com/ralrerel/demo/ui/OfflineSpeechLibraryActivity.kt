package com.ralrerel.demo.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.OfficialSpeechClient
import com.ralrerel.demo.network.OfficialSpeechException
import com.ralrerel.demo.settings.OfflineLibraryDownloadState
import com.ralrerel.demo.settings.OfflineSpeechLibraries
import com.ralrerel.demo.settings.OfflineSpeechLibrary
import java.io.File
import java.util.concurrent.Executors

/**
 * The offline pronunciation libraries, each with its download state. A download comes from the
 * official service into app storage (files/offline_speech), one at a time.
 */
class OfflineSpeechLibraryActivity : OriginalSettingsSurfaceActivity() {
    private val main = Handler(Looper.getMainLooper())
    private val downloads = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "offline-speech").apply { isDaemon = true }
    }
    private val states = mutableMapOf<Int, OfflineLibraryDownloadState>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        installSettingsSurface("离线发音库")
        OfflineSpeechLibraries.all.forEach { library ->
            val file = fileOf(library)
            states[library.id] = if (file.isFile) OfflineLibraryDownloadState.Downloaded(file) else OfflineLibraryDownloadState.NotDownloaded
        }
        render()
    }

    override fun onDestroy() {
        downloads.shutdownNow()
        super.onDestroy()
    }

    private fun fileOf(library: OfflineSpeechLibrary): File =
        File(File(filesDir, "offline_speech"), "${library.id}_${library.version}.zip")

    private fun render() {
        clearRows()
        OfflineSpeechLibraries.all.forEach { library -> body.addView(libraryRow(library, states.getValue(library.id))) }
    }

    private fun libraryRow(library: OfflineSpeechLibrary, state: OfflineLibraryDownloadState): View {
        val (status, action) = when (state) {
            OfflineLibraryDownloadState.NotDownloaded -> "未下载" to "下载"
            is OfflineLibraryDownloadState.Queued -> "等待下载" to null
            is OfflineLibraryDownloadState.Downloading -> "正在下载${state.progress?.let { " $it%" }.orEmpty()}" to null
            is OfflineLibraryDownloadState.Paused -> "已暂停${state.progress?.let { " $it%" }.orEmpty()}" to "继续"
            is OfflineLibraryDownloadState.Downloaded -> "已下载" to null
            is OfflineLibraryDownloadState.Failed -> state.safeMessage to "重试"
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(12), dp(15), dp(12))
            contentDescription = library.name
            addView(text(library.name, 15.5f, 0xFF202124.toInt()).apply { typeface = Typeface.DEFAULT_BOLD })
            addView(text("版本 ${library.version}  大小 ${library.size}", 12f, 0xFF9AA0A6.toInt()))
            addView(text(library.description, 13f, 0xFF5F6368.toInt()))
            addView(LinearLayout(this@OfflineSpeechLibraryActivity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(text(status, 13f, if (state is OfflineLibraryDownloadState.Failed) 0xFFD93025.toInt() else 0xFF536DFE.toInt()).apply {
                    contentDescription = "${library.name}状态"
                }, LinearLayout.LayoutParams(0, -2, 1f))
                if (action != null) addView(text(action, 14f, Color.WHITE).apply {
                    gravity = Gravity.CENTER
                    contentDescription = "$action${library.name}"
                    setPadding(dp(16), dp(6), dp(16), dp(6))
                    setBackgroundColor(0xFF536DFE.toInt())
                    setOnClickListener { download(library) }
                }, LinearLayout.LayoutParams(-2, -2))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
    }

    private fun download(library: OfflineSpeechLibrary) {
        update(library, OfflineLibraryDownloadState.Queued(null))
        val target = fileOf(library)
        downloads.execute {
            val result = runCatching {
                val session = AuthStore(this).load() ?: throw OfficialSpeechException("请先登录后下载离线发音库")
                OfficialSpeechClient.downloadLibrary(session, library.id, library.version, target) { percent ->
                    main.post { update(library, OfflineLibraryDownloadState.Downloading(percent)) }
                }
            }
            main.post {
                update(library, result.fold(
                    onSuccess = { OfflineLibraryDownloadState.Downloaded(target) },
                    onFailure = { OfflineLibraryDownloadState.Failed((it as? OfficialSpeechException)?.message ?: "离线发音库下载失败，请重试") },
                ))
            }
        }
    }

    private fun update(library: OfflineSpeechLibrary, state: OfflineLibraryDownloadState) {
        if (isDestroyed) return
        states[library.id] = state
        render()
    }

    private fun text(value: String, size: Float, color: Int): TextView = TextView(this).apply {
        text = value
        textSize = size
        setTextColor(color)
    }
}

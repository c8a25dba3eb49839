/*
 * Runs an intensive-listening screen that loads one article with its subtitles and media, plays it
 * through a bound DemoMediaPlayerService, and keeps an interactive transcript in sync with
 * playback. The article and its media are fetched on a background executor, preferring a saved
 * offline copy, and the results are applied on the main thread. Playback starts only through
 * configurePlayerIfReady, which needs both the article and the media. It is called when loading
 * finishes and again when the service connects, so whichever of the two comes last hands the
 * article over. From then on, each PlaybackState the service reports is cached and drawn by render
 * into the dock, the status line and the reader. Dock tiles, popups and dialogs act on the same
 * service for speed, play mode, casting, word lookup, SRT export and offline download.
 */
package com.ralrerel.demo.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.data.CloudVocabStore
import com.ralrerel.demo.data.OfflineDownloadCoordinator
import com.ralrerel.demo.data.OfflineDownloadPolicy
import com.ralrerel.demo.data.OfflineDownloadState
import com.ralrerel.demo.data.OfflineDownloadStore
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.network.OfficialArticleClient
import com.ralrerel.demo.network.OfficialMedia
import com.ralrerel.demo.network.OfficialMediaResolver
import com.ralrerel.demo.player.DemoMediaPlayerService
import com.ralrerel.demo.player.DlnaDevice
import com.ralrerel.demo.player.DlnaDiscovery
import com.ralrerel.demo.player.PlayMode
import com.ralrerel.demo.player.PlaybackEngine
import com.ralrerel.demo.player.PlaybackQueueEntry
import com.ralrerel.demo.player.PlaybackState
import com.ralrerel.demo.player.SubtitleSegmenter
import com.ralrerel.demo.reader.LearningReaderWebView
import com.ralrerel.demo.reader.SubtitleMode
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.demo.settings.PronunciationEngine
import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Views are built in onCreate, the service is bound in onStart and released in onStop. While the
 * activity is stopped, service is null, so every call made through service?. does nothing.
 */
class TingReaderIntensiveActivity : Activity() {
    companion object {
        const val EXTRA_ARTICLE_ID = "article_id"
        const val EXTRA_ARTICLE_TITLE = "article_title"
        /**
         * configurePlayerIfReady accepts the queue ids and titles either as a string ArrayList or
         * as a plain string array. The two lists are paired by position.
         */
        const val EXTRA_QUEUE_IDS = "article_queue_ids"
        const val EXTRA_QUEUE_TITLES = "article_queue_titles"
        private const val EUDIC_DOWNLOAD_URL = "https://www.eudic.net/mobile/eudic.aspx"
        /**
         * Request code passed with the runtime notification permission request in
         * togglePlaybackWithPermission.
         */
        private const val NOTIFICATION_PERMISSION = 401
        /**
         * Request code for the create-document picker started by exportSrt and matched in
         * onActivityResult.
         */
        private const val SRT_EXPORT_REQUEST = 403
        /**
         * Small built-in definition table keyed by lower-case word. lookupWord shows a generic
         * fallback message for any word that is not listed here.
         */
        private val WORDS = mapOf(
            "quiet" to "adj. 安静的；轻声的",
            "magic" to "n. 魔力；魅力",
            "familiar" to "adj. 熟悉的",
            "attention" to "n. 注意；专注",
            "rhythm" to "n. 节奏；韵律",
            "gentle" to "adj. 温和的；轻柔的",
            "focused" to "adj. 专注的",
        )
    }

    private lateinit var titleView: TextView
    private lateinit var playerView: PlayerView
    private lateinit var topChrome: View
    private lateinit var reader: LearningReaderWebView
    private lateinit var castButton: TextView
    private lateinit var wiredControlButton: TextView
    private lateinit var progress: SeekBar
    private lateinit var elapsed: TextView
    private lateinit var total: TextView
    private lateinit var status: TextView
    private lateinit var play: ReaderDockIconView
    private lateinit var collapse: ReaderDockIconView
    private lateinit var dockSettingsRow: View
    private lateinit var dockTimeRow: View
    private lateinit var mode: TextView
    private lateinit var speed: TextView
    private lateinit var modeAnchor: View
    private lateinit var speedAnchor: View
    private lateinit var readerModeButton: TextView
    private lateinit var readerModeAnchor: View
    /**
     * Single background thread for loading the article and resolving the media. Tasks run in
     * submission order, and onDestroy shuts the thread down.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Separate thread for DLNA discovery, so a slow network search never waits behind, or holds
     * up, article loading.
     */
    private val castExecutor = Executors.newSingleThreadExecutor()
    /**
     * Set in onServiceConnected and cleared in onStop and onServiceDisconnected. Callers must
     * treat it as nullable at every use.
     */
    private var service: DemoMediaPlayerService? = null
    /**
     * Records the result of bindService, so that unbindService is only called after a bind that
     * succeeded.
     */
    private var isBound = false
    /**
     * Display copy of the article, possibly with long sentences split. The reader, the progress
     * bar, the word timings and the service all use this copy. render replaces it when the service
     * moves to another article.
     */
    private var article: TingArticle? = null
    /**
     * Unsplit article as loaded. Offline download prefers it over the display copy.
     */
    private var sourceArticle: TingArticle? = null
    private var media: OfficialMedia? = null
    /**
     * Takes precedence over every other status text in render. It is cleared only when media
     * resolves successfully.
     */
    private var mediaLoadError: String? = null
    /**
     * Last state pushed by the service. It lets the reader open at the current sentence when the
     * article arrives after the service has already reported.
     */
    private var latestPlaybackState: PlaybackState? = null
    /**
     * Sentence drawn by the previous render. Starting at -1 makes the first sync count as a
     * sentence change.
     */
    private var lastSentence = -1
    /**
     * Becomes true once configurePlayerIfReady has run. Until then, render ignores whatever
     * article the service already holds.
     */
    private var serviceConfiguredForIntent = false
    private var readerMode = ReaderMode.READING
    private var subtitleMode = SubtitleMode.BILINGUAL
    private var dockExpanded = true
    /**
     * Bumped by each new device search, each cast-dialog dismissal and onDestroy. A finished
     * search compares its captured value with this one and drops results that are stale.
     */
    private var castSearchGeneration = 0
    /**
     * Cache file waiting for the document picker. onActivityResult clears it after any result.
     */
    private var pendingSrtExport: File? = null
    /**
     * Registered in onStart and removed in onStop. Events for other articles are ignored, with
     * uuids compared case-insensitively, and progress events produce no toast.
     */
    private val offlineDownloadObserver = { articleId: String, state: OfflineDownloadState ->
        if (article?.uuid.equals(articleId, ignoreCase = true)) {
            when (state) {
                is OfflineDownloadState.Downloading -> Unit
                is OfflineDownloadState.Complete -> toast("离线下载已完成")
                is OfflineDownloadState.Failed -> toast(state.message)
            }
        }
    }
    /**
     * Main-thread handler that only schedules hideChrome. onDestroy clears everything posted to
     * it.
     */
    private val chromeHandler = Handler(Looper.getMainLooper())
    /**
     * Fades the top bar out over 180ms, then makes it INVISIBLE so it stops taking taps over the
     * reader. revealChrome schedules it. Only over video, whose view's tap brings the bar back.
     */
    private val hideChrome = Runnable {
        // The video check runs when the runnable fires, not when it is posted. Audio-only media
        // therefore leaves the bar showing.
        if (::topChrome.isInitialized && media?.isVideo == true) {
            topChrome.animate().alpha(0f).setDuration(180).withEndAction {
                topChrome.visibility = View.INVISIBLE
            }.start()
        }
    }

    /**
     * The layout stacks a fixed-height video view, the reader and the dock vertically, and the top
     * bar is overlaid in the FrameLayout so it floats above the video. All views must exist before
     * the theme, display settings and article loading run, because those write into reader, status
     * and titleView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.WHITE
        // The status bar is black and the navigation bar white. The light-navigation flag gives
        // the white bar dark icons, and restoreSystemBars puts back exactly this flag.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        val root = FrameLayout(this).apply { setBackgroundColor(Color.WHITE) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }

        // Hidden until media resolves as video. The built-in controller is off, so the dock is the
        // only transport, and a tap on the video brings the top bar back.
        playerView = PlayerView(this).apply {
            setBackgroundColor(Color.BLACK)
            contentDescription = "原版视频画面"
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            keepScreenOn = true
            visibility = View.GONE
            setOnClickListener { revealChrome() }
        }
        // A width of -1 is MATCH_PARENT. The video area has a fixed height of 232dp.
        content.addView(playerView, LinearLayout.LayoutParams(-1, dp(232)))

        reader = LearningReaderWebView(this)
        // Zero height with weight 1 lets the reader take whatever height the video and the dock
        // leave free. Hiding dock rows therefore enlarges it.
        content.addView(reader, LinearLayout.LayoutParams(-1, 0, 1f))
        content.addView(playbackDock())
        root.addView(content, FrameLayout.LayoutParams(-1, -1))

        // Added after the content so that it is drawn on top of the video. It is 50dp tall and
        // pinned to the top.
        topChrome = topBar()
        root.addView(
            topChrome,
            FrameLayout.LayoutParams(
                -1, dp(50), android.view.Gravity.TOP
            )
        )
        setContentView(root)
        // Shows the bar and schedules the first automatic hide 2.4 seconds later.
        revealChrome()
        applySavedReaderTheme()
        applyListeningDisplaySettings()
        // A sentence tap always seeks to that sentence. It starts playback only when the
        // pureReadClickPlay setting is on.
        reader.onSentenceClick = { sentence ->
            service?.seekSentence(sentence)
            if (PlaybackSettingsConfig.listening(this).pureReadClickPlay) {
                service?.play()
            }
        }
        // Three cases, tried in order. A single-tap lookup gesture opens a dictionary lookup.
        // Otherwise, with playFromWord on, playback seeks to the word's own start, for example
        // startMs 12_340 gives seek(12340), falling back to the sentence start when there is no
        // timing. Otherwise it seeks to the sentence start. The last two cases then play.
        reader.onWordTap = { word, sentence, index ->
            val listening = PlaybackSettingsConfig.listening(this)
            if (listening.lookupGesture == "single_tap_lookup") {
                lookupWord(word)
            } else if (listening.playFromWord) {
                // Indexes into the display copy, which the reader was loaded with, so sentence and
                // word indices match the tapped text.
                val start = article?.subtitles?.getOrNull(sentence)?.words?.getOrNull(index)?.startMs
                if (start != null) service?.seek(start) else service?.seekSentence(sentence)
                service?.play()
            } else {
                service?.seekSentence(sentence)
                service?.play()
            }
        }
        // A long press always looks the word up, whatever the tap-gesture setting is.
        reader.onWordLongPress = { word, _, _ -> lookupWord(word) }
        loadOfficialArticle()
    }

    /**
     * Takes the id from the intent, or from the last stored article when the intent has none. The
     * offline store is read on the main thread, and all network work runs on the executor. Both
     * results are applied together in a single main-thread block.
     */
    private fun loadOfficialArticle() {
        val extraId = intent.getStringExtra(EXTRA_ARTICLE_ID).orEmpty()
        val extraTitle = intent.getStringExtra(EXTRA_ARTICLE_TITLE).orEmpty()
        val stored = ArticleStore.load(this)
        val id = extraId.ifBlank { stored?.uuid.orEmpty() }
        // The stored title is used only when the intent has no id at all. An intent id with a
        // blank title gives "" rather than the title of a different stored article.
        val title = extraTitle.ifBlank { if (extraId.isBlank()) stored?.title.orEmpty() else "" }
        // Accepts any 36 characters drawn from hex digits and hyphens, the length of a UUID
        // string. Anything else stops loading and leaves a hint in status.
        if (!id.matches(Regex("[0-9a-fA-F-]{36}"))) {
            status.text = "请先从官网热门推荐选择一篇原版文章"
            return
        }
        // An offline entry supplies both the article and the media, and no network call is made
        // for either.
        val offline = OfflineDownloadStore(this).get(id)
        executor.execute {
            val loaded = if (offline != null) {
                Result.success(offline.article)
            } else {
                runCatching { OfficialArticleClient.load(id, title) }
            }
            // Every successful load becomes the stored article, which is the fallback the next
            // time the screen opens without an id.
            loaded.getOrNull()?.let { ArticleStore.save(this, it) }
            val resolved = if (offline != null) {
                Result.success(offline.media())
            } else {
                val session = AuthStore(this).load()
                val loadedArticle = loaded.getOrNull()
                // Online media resolution needs both a loaded article and a saved session.
                // Otherwise it fails with the login hint, or when signed in with the article's
                // error.
                if (loadedArticle != null && session != null) {
                    runCatching { OfficialMediaResolver.resolve(loadedArticle.uuid, session) }
                } else {
                    Result.failure<OfficialMedia>(
                        loaded.exceptionOrNull()?.takeIf { session != null }
                            ?: IllegalStateException("请先登录并同步原版媒体会话")
                    )
                }
            }
            runOnUiThread {
                // The activity may have finished while the executor worked. Touching views after
                // that is skipped.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // An article failure is written into status and mediaLoadError. The media result
                // below is still applied on its own.
                loaded.getOrElse {
                    mediaLoadError = it.message ?: "原版字幕加载失败"
                    status.text = mediaLoadError
                    null
                }?.let { source ->
                    sourceArticle = source
                    // Splits long sentences when the listening setting asks for it. The unsplit
                    // source is kept separately for downloads.
                    val displayArticle = SubtitleSegmenter.transform(
                        source,
                        PlaybackSettingsConfig.listening(this).splitLongSentences,
                    )
                    article = displayArticle
                    titleView.text = source.title
                    // Clamped into 1..Int.MAX_VALUE. A zero duration gives a max of 1, and a
                    // duration above Int range is capped rather than wrapping.
                    progress.max = displayArticle.durationMs.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
                    // Opens at the sentence and word the service last reported. Without any
                    // reported state it opens at sentence 0 and word -1.
                    reader.loadArticle(
                        displayArticle.title,
                        displayArticle.source,
                        displayArticle.subtitles,
                        latestPlaybackState?.sentence ?: 0,
                        latestPlaybackState?.word ?: -1,
                    )
                    // render returns early while article is null, so any state that arrived before
                    // the article is drawn now.
                    latestPlaybackState?.let(::render)
                }
                resolved.getOrElse {
                    mediaLoadError = it.message ?: "原版媒体加载失败"
                    status.text = mediaLoadError
                    null
                }?.let {
                    media = it
                    mediaLoadError = null
                    playerView.contentDescription = if (it.isOffline) "离线媒体" else
                        "原版视频画面"
                    // Only video media shows the player area. Audio keeps it GONE, which gives the
                    // reader its 232dp.
                    playerView.visibility = if (it.isVideo) View.VISIBLE else View.GONE
                    // Does nothing if the service is not bound yet. onServiceConnected calls it
                    // again.
                    configurePlayerIfReady()
                }
            }
        }
    }

    /**
     * Hands the queue, then the article and media, to the service. It returns early until both
     * article and media are set. It also runs on every service reconnect, for example after onStop
     * and onStart, which loads the current article into the service again.
     */
    private fun configurePlayerIfReady() {
        val loadedArticle = article ?: return
        val loadedMedia = media ?: return
        val ids = intent.getStringArrayListExtra(EXTRA_QUEUE_IDS)
            ?: intent.getStringArrayExtra(EXTRA_QUEUE_IDS)?.toList()
            ?: emptyList()
        val titles = intent.getStringArrayListExtra(EXTRA_QUEUE_TITLES)
            ?: intent.getStringArrayExtra(EXTRA_QUEUE_TITLES)?.toList()
            ?: emptyList()
        // Logs counts only, not ids or titles.
        Log.i("DemoPlaybackQueue", "route entries=${ids.size} titles=${titles.size}")
        // Invalid ids are dropped, but titles stay paired by original index. For example, ids
        // [bad, good] with titles [A, B] give a single entry (good, B).
        service?.configureQueue(
            ids.mapIndexedNotNull { index, id ->
                id.takeIf { it.matches(Regex("[0-9a-fA-F-]{36}")) }
                    ?.let { PlaybackQueueEntry(it, titles.getOrNull(index).orEmpty()) }
            },
            loadedArticle.uuid,
        )
        // From now on render may adopt a different article that the service reports, for example
        // when the queue advances.
        serviceConfiguredForIntent = true
        service?.load(loadedArticle, loadedMedia, PlaybackSettingsConfig.listening(this).autoPlay)
    }

    /**
     * Translucent bar holding back, title, cast, wired-volume and more-options buttons. Each touch
     * target is 48dp square, and the title takes the remaining width.
     */
    private fun topBar(): View = LinearLayout(this).apply {
        gravity = android.view.Gravity.CENTER_VERTICAL
        setPadding(dp(4), 0, dp(4), 0)
        // An alpha of 0x76, which is 118 of 255 or about 46%, lets the video show through the bar.
        background = GradientDrawable().apply { setColor(0x76000000) }
        addView(TextView(this@TingReaderIntensiveActivity).apply {
            text = "‹"
            textSize = 34f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            contentDescription = "返回"
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
        titleView = TextView(this@TingReaderIntensiveActivity).apply {
            text = "精听模式"
            gravity = android.view.Gravity.CENTER
            textSize = 14f
            setTextColor(Color.WHITE)
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        addView(titleView, LinearLayout.LayoutParams(0, dp(48), 1f))
        castButton = TextView(this@TingReaderIntensiveActivity).apply {
            text = "▱"
            textSize = 25f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            setOnClickListener { showCastDialog() }
        }
        addView(castButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        wiredControlButton = TextView(this@TingReaderIntensiveActivity).apply {
            text = "↕"
            textSize = 22f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            isClickable = true
            isFocusable = true
            // Flips the stored wired-volume flag directly in the preferences. onKeyDown reads the
            // settings again on every key press, so the change applies immediately.
            // refreshWiredControl then recolours the button.
            setOnClickListener {
                val enabled = !PlaybackSettingsConfig.listening(this@TingReaderIntensiveActivity)
                    .wiredVolumeMode
                PlaybackSettingsConfig.preferences(this@TingReaderIntensiveActivity).edit()
                    .putBoolean("listening_wired_volume_mode", enabled).apply()
                toast(if (enabled) "已开启音量键控制上下句模式" else "已关闭音量键控制上下句模式")
                refreshWiredControl()
            }
        }
        addView(wiredControlButton, LinearLayout.LayoutParams(dp(48), dp(48)))
        addView(TextView(this@TingReaderIntensiveActivity).apply {
            text = "⋮"
            textSize = 26f
            gravity = android.view.Gravity.CENTER
            setTextColor(Color.WHITE)
            contentDescription = "更多选项"
            setOnClickListener { showMoreMenu() }
        }, LinearLayout.LayoutParams(dp(48), dp(48)))
    }

    /**
     * Builds three stacked rows: a 64dp row of setting tiles, then the seek bar with a time and
     * status row, then a 52dp transport row. Collapsing hides the first row and the time row only.
     */
    private fun playbackDock(): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(8), dp(2), dp(8), dp(5))
        setBackgroundColor(Color.WHITE)
        elevation = dp(10).toFloat()

        dockSettingsRow = LinearLayout(this@TingReaderIntensiveActivity).apply {
            gravity = android.view.Gravity.CENTER
            // The text overload is the only one that fills DockControl.value, which makes
            // requireNotNull hold here.
            val speedControl = controlTile("1.0×", "倍速") { showSpeedDialog() }
            speed = requireNotNull(speedControl.value)
            speedAnchor = speedControl.root
            addView(speedControl.root, dockTileParams())

            // Icon tiles have no value view. render updates the mode label text through mode.
            val modeControl = controlTile(ReaderDockIcon.MODE, "顺序播放") {
                showPlaybackModeDialog()
            }
            mode = modeControl.label
            modeAnchor = modeControl.root
            addView(modeControl.root, dockTileParams())

            val readerControl = controlTile(ReaderDockIcon.READER, readerMode.label) {
                showReaderModeDialog()
            }
            readerModeButton = readerControl.label
            readerModeAnchor = readerControl.root
            addView(readerControl.root, dockTileParams())

            // Follow-read opens at the sentence currently playing, or at sentence 0 before any
            // state has arrived. It refuses to open until an article is loaded.
            val followControl = controlTile(ReaderDockIcon.MICROPHONE, "跟读原文") {
                if (article == null) {
                    toast("原版文章尚未载入")
                } else {
                    startActivity(
                        Intent(this@TingReaderIntensiveActivity, FollowReadActivity::class.java)
                            .putExtra("sentence_index", latestPlaybackState?.sentence ?: 0),
                    )
                }
            }
            addView(followControl.root, dockTileParams())

            val wordControl = controlTile(ReaderDockIcon.WORD, "单词训练") {
                startActivity(Intent(
                    this@TingReaderIntensiveActivity,
                    WordTrainingActivity::class.java,
                ))
            }
            addView(wordControl.root, dockTileParams())
        }
        addView(dockSettingsRow, LinearLayout.LayoutParams(-1, dp(64)))

        // The max stays 1 until an article arrives. Seeking happens only for fromUser changes, so
        // render setting progress never loops back into a seek. Each drag step seeks, not only the
        // release.
        progress = SeekBar(this@TingReaderIntensiveActivity).apply {
            max = 1
            splitTrack = false
            progressTintList = android.content.res.ColorStateList.valueOf(0xFF536DFE.toInt())
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(0xFFD6EDFB.toInt())
            secondaryProgressTintList = android.content.res.ColorStateList.valueOf(0xFFAFBCFF.toInt())
            thumbTintList = android.content.res.ColorStateList.valueOf(0xFF536DFE.toInt())
            contentDescription = "播放进度"
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, value: Int, fromUser: Boolean) {
                    if (fromUser) service?.seek(value.toLong())
                }
                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })
        }
        addView(progress, LinearLayout.LayoutParams(-1, dp(24)))

        dockTimeRow = LinearLayout(this@TingReaderIntensiveActivity).apply {
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(dp(8), 0, dp(8), 0)
            elapsed = dockTimeText(android.view.Gravity.START).apply {
                text = "0:00"
                contentDescription = "已播放 0:00"
            }
            addView(elapsed, LinearLayout.LayoutParams(0, dp(22), 1f))

            // A weight of 2 against 1 on each side gives the status text half of the row width.
            status = dockTimeText(android.view.Gravity.CENTER).apply {
                text = "正在连接原版字幕与媒体…"
                textSize = 10.5f
                maxLines = 1
                ellipsize = android.text.TextUtils.TruncateAt.END
            }
            addView(status, LinearLayout.LayoutParams(0, dp(22), 2f))

            total = dockTimeText(android.view.Gravity.END).apply {
                text = "0:00"
                contentDescription = "总时长 0:00"
            }
            addView(total, LinearLayout.LayoutParams(0, dp(22), 1f))
        }
        addView(dockTimeRow, LinearLayout.LayoutParams(-1, dp(22)))

        addView(LinearLayout(this@TingReaderIntensiveActivity).apply {
            gravity = android.view.Gravity.CENTER
            // Opens the same settings menu as the top bar's more button.
            addView(
                transportButton(ReaderDockIcon.PLAYLIST, "更多选项") { showMoreMenu() },
                transportParams(),
            )
            addView(
                transportButton(ReaderDockIcon.PREVIOUS, "上一句") { service?.previous() },
                transportParams(),
            )
            play = transportButton(ReaderDockIcon.PLAY, "播放") {
                togglePlaybackWithPermission()
            }
            addView(play, transportParams())
            addView(
                transportButton(ReaderDockIcon.NEXT, "下一句") { service?.next() },
                transportParams(),
            )
            collapse = transportButton(ReaderDockIcon.COLLAPSE, "收起播放控件") {
                toggleDockExpansion()
            }
            addView(collapse, transportParams())
        }, LinearLayout.LayoutParams(-1, dp(52)))
    }

    /**
     * Text tile: the value is drawn large over a small label. The root's contentDescription is the
     * value, for example 1.0×, which render keeps current. The borderless ripple is applied only
     * if the theme resolves that attribute.
     */
    private fun controlTile(
        value: String,
        label: String,
        click: () -> Unit,
    ): DockControl {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = value
            val outValue = TypedValue()
            if (theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    outValue,
                    true,
                )
            ) {
                setBackgroundResource(outValue.resourceId)
            }
            setOnClickListener { click() }
        }
        val valueView = TextView(this).apply {
            text = value
            gravity = android.view.Gravity.CENTER
            textSize = 18f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(0xFF3F4340.toInt())
        }
        root.addView(valueView, LinearLayout.LayoutParams(-1, dp(32)))
        val labelView = TextView(this).apply {
            text = label
            gravity = android.view.Gravity.CENTER
            textSize = 11.5f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(0xFF3F4340.toInt())
        }
        root.addView(labelView, LinearLayout.LayoutParams(-1, dp(26)))
        return DockControl(root, valueView, labelView)
    }

    /**
     * Icon tile: the icon is hidden from accessibility, so screen readers announce the root's
     * label instead.
     */
    private fun controlTile(
        icon: ReaderDockIcon,
        label: String,
        click: () -> Unit,
    ): DockControl {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = android.view.Gravity.CENTER
            isClickable = true
            isFocusable = true
            contentDescription = label
            val outValue = TypedValue()
            if (theme.resolveAttribute(
                    android.R.attr.selectableItemBackgroundBorderless,
                    outValue,
                    true,
                )
            ) {
                setBackgroundResource(outValue.resourceId)
            }
            setOnClickListener { click() }
        }
        val iconView = ReaderDockIconView(this).apply {
            setIcon(icon)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        root.addView(iconView, LinearLayout.LayoutParams(-1, dp(32)))
        val labelView = TextView(this).apply {
            text = label
            gravity = android.view.Gravity.CENTER
            textSize = 11.5f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
            setTextColor(0xFF3F4340.toInt())
        }
        root.addView(labelView, LinearLayout.LayoutParams(-1, dp(26)))
        return DockControl(root, null, labelView)
    }

    /**
     * Combines the horizontal alignment passed in with vertical centring.
     */
    private fun dockTimeText(alignment: Int): TextView = TextView(this).apply {
        gravity = alignment or android.view.Gravity.CENTER_VERTICAL
        textSize = 11f
        setTextColor(0xFF5F6460.toInt())
    }

    private fun transportButton(
        icon: ReaderDockIcon,
        description: String,
        click: () -> Unit,
    ): ReaderDockIconView = ReaderDockIconView(this).apply {
        setIcon(icon)
        contentDescription = description
        isClickable = true
        setOnClickListener { click() }
    }

    /**
     * Zero width with weight 1 splits the row equally across all tiles.
     */
    private fun dockTileParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, -1, 1f)

    /**
     * Equal-weight 48dp slots for the transport buttons.
     */
    private fun transportParams(): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(0, dp(48), 1f)

    /**
     * Settings and time rows become GONE rather than INVISIBLE, so the reader grows into the freed
     * height. The transport row stays visible, and the collapse icon and its description flip to
     * match.
     */
    private fun toggleDockExpansion() {
        dockExpanded = !dockExpanded
        dockSettingsRow.visibility = if (dockExpanded) View.VISIBLE else View.GONE
        dockTimeRow.visibility = if (dockExpanded) View.VISIBLE else View.GONE
        collapse.setIcon(
            if (dockExpanded) ReaderDockIcon.COLLAPSE
            else ReaderDockIcon.EXPAND,
        )
        collapse.contentDescription =
            if (dockExpanded) "收起播放控件" else "展开播放控件"
    }

    /**
     * Does nothing but toast while media is missing, showing the load error when there is one. The
     * notification permission check runs after toggle and asks only on API 33 and later, only when
     * not yet granted, and only when the state reads as playing. Pausing therefore never prompts.
     */
    private fun togglePlaybackWithPermission() {
        if (media == null) {
            toast(mediaLoadError ?: "原版媒体尚未载入")
            return
        }
        service?.toggle()
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED &&
            service?.state?.playRequested == true
        ) {
            requestPermissions(
                arrayOf(android.Manifest.permission.POST_NOTIFICATIONS),
                NOTIFICATION_PERMISSION,
            )
        }
    }

    /**
     * One choice per speed in PlaybackEngine.SPEEDS. The tick uses exact float equality with the
     * current speed, or with 1f when no service is bound.
     */
    private fun showSpeedDialog() {
        showChoicePopup(
            anchor = speedAnchor,
            choices = PlaybackEngine.SPEEDS.map { value ->
                PopupChoice(
                    label = formatSpeed(value),
                    selected = value == (service?.state?.speed ?: 1f),
                ) { service?.setSpeed(value) }
            },
        )
    }

    /**
     * Reads the state once when opened, so the ticks do not update while the popup is showing.
     * Section headers are shown above the first channel mode, the line-repeat mode and the
     * repeat-count entry. The last two entries open a toggle and a dialog rather than setting a
     * mode.
     */
    private fun showPlaybackModeDialog() {
        val state = service?.state ?: PlaybackState()
        val choices = buildList {
            add(PopupChoice("顺序播放", state.mode == PlayMode.SEQUENCE, "频道") {
                service?.setMode(PlayMode.SEQUENCE)
            })
            add(PopupChoice("频道循环", state.mode == PlayMode.CHANNEL_REPEAT) {
                service?.setMode(PlayMode.CHANNEL_REPEAT)
            })
            add(PopupChoice("单篇循环", state.mode == PlayMode.ARTICLE_REPEAT) {
                service?.setMode(PlayMode.ARTICLE_REPEAT)
            })
            add(PopupChoice("随机播放", state.mode == PlayMode.RANDOM) {
                service?.setMode(PlayMode.RANDOM)
            })
            add(PopupChoice("单句循环", state.mode == PlayMode.LINE_REPEAT, "句子") {
                service?.setMode(PlayMode.LINE_REPEAT)
            })
            add(PopupChoice(
                "跳过背景音 · ${if (state.skipBackground) "开" else "关"}",
                state.skipBackground,
            ) { service?.toggleSkipBackground() })
            add(PopupChoice("循环次数 · ${state.repeatCount} 次", false, "循环") {
                showRepeatCountDialog()
            })
        }
        showChoicePopup(modeAnchor, choices, 185)
    }

    /**
     * Offers counts 1 to 10 and preselects repeatCount minus 1, so 3 preselects the third item. A
     * repeat count of 0 gives index -1, which preselects nothing.
     */
    private fun showRepeatCountDialog() {
        val values = (1..10).toList()
        AlertDialog.Builder(this)
            .setTitle("循环次数")
            .setSingleChoiceItems(
                values.map { "$it 次" }.toTypedArray(),
                (service?.state?.repeatCount ?: 1) - 1,
            ) { dialog, index ->
                service?.setRepeatCount(values[index])
                dialog.dismiss()
            }
            .show()
    }

    /**
     * Lists every ReaderMode in declaration order, with a tick on the current one.
     */
    private fun showReaderModeDialog() {
        showChoicePopup(
            anchor = readerModeAnchor,
            choices = ReaderMode.entries.map { item ->
                PopupChoice(item.label, item == readerMode) { applyReaderMode(item) }
            },
            widthDp = 180,
        )
    }

    /**
     * Builds one 48dp row per choice, adding a header row before choices that carry a section. It
     * measures the content at the exact width with unbounded height to find its natural height,
     * caps that at 520dp and wraps it in a ScrollView. The popup is then placed above the anchor.
     */
    private fun showChoicePopup(
        anchor: View,
        choices: List<PopupChoice>,
        widthDp: Int = 150,
    ) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(7), 0, dp(7))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadius = dp(13).toFloat()
                setStroke(dp(1), 0xFFECEEEC.toInt())
            }
        }
        choices.forEach { choice ->
            choice.section?.let { sectionText ->
                content.addView(TextView(this).apply {
                    text = sectionText
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    textSize = 11f
                    setTextColor(0xFF8A908B.toInt())
                    setPadding(dp(18), dp(4), dp(12), 0)
                }, LinearLayout.LayoutParams(-1, dp(27)))
            }
            content.addView(LinearLayout(this).apply {
                gravity = android.view.Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                contentDescription = choice.label
                addView(TextView(this@TingReaderIntensiveActivity).apply {
                    text = if (choice.selected) "✓" else ""
                    gravity = android.view.Gravity.CENTER
                    textSize = 19f
                    setTextColor(0xFF536DFE.toInt())
                    typeface = android.graphics.Typeface.DEFAULT_BOLD
                }, LinearLayout.LayoutParams(dp(42), -1))
                addView(TextView(this@TingReaderIntensiveActivity).apply {
                    text = choice.label
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    textSize = 16f
                    setTextColor(0xFF343936.toInt())
                    maxLines = 1
                }, LinearLayout.LayoutParams(0, -1, 1f))
            }, LinearLayout.LayoutParams(-1, dp(48)))
        }
        val popupWidth = dp(widthDp)
        content.measure(
            View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        )
        val desiredHeight = content.measuredHeight
        val maximumHeight = dp(520)
        val scroll = ScrollView(this).apply {
            // A scroll bar appears only beyond eight choices. Smaller lists are expected to fit
            // under the height cap.
            isVerticalScrollBarEnabled = choices.size > 8
            addView(content, ViewGroup.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        // The popup is focusable, and with outside-touchable set and a background drawable, a tap
        // outside or the back key dismisses it.
        val popup = PopupWindow(
            scroll,
            popupWidth,
            desiredHeight.coerceAtMost(maximumHeight),
            true,
        ).apply {
            isOutsideTouchable = true
            elevation = dp(12).toFloat()
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        }
        // Section headers are plain TextViews, so only the row layouts map to choices in order.
        var choiceIndex = 0
        // Listeners are attached only after the popup exists, because each listener dismisses it
        // before running the action.
        for (index in 0 until content.childCount) {
            val child = content.getChildAt(index)
            if (child is LinearLayout && choiceIndex < choices.size) {
                val choice = choices[choiceIndex]
                choiceIndex += 1
                child.setOnClickListener {
                    popup.dismiss()
                    choice.action()
                }
            }
        }
        val anchorLocation = IntArray(2)
        anchor.getLocationOnScreen(anchorLocation)
        val screenWidth = resources.displayMetrics.widthPixels
        // Centres the popup on the anchor and clamps it 8dp inside the screen edges. For example,
        // an anchor at x=300 and 120px wide with a 300px popup gives 210. The x offset is relative
        // to the anchor, so 210-300 gives -90.
        val targetX = (
            anchorLocation[0] + (anchor.width / 2) - (popupWidth / 2)
            ).coerceIn(dp(8), screenWidth - popupWidth - dp(8))
        // showAsDropDown places the popup below the anchor, so lifting it by the anchor height
        // plus the popup height plus 8dp puts it just above the anchor.
        popup.showAsDropDown(
            anchor,
            targetX - anchorLocation[0],
            -anchor.height - popup.height - dp(8),
        )
    }

    /**
     * Records the mode and relabels the tile first, then applies the mode's effect. Both line
     * listening and AB repeat switch the service to line repeat. The quiz mode only shows a notice
     * and leaves the system bars as they were.
     */
    private fun applyReaderMode(choice: ReaderMode) {
        readerMode = choice
        readerModeButton.text = choice.label
        readerModeAnchor.contentDescription = choice.label
        when (choice) {
            ReaderMode.READING -> restoreSystemBars()
            ReaderMode.LINE_LISTEN, ReaderMode.AB_REPEAT -> {
                restoreSystemBars()
                service?.setMode(PlayMode.LINE_REPEAT)
                toast("已按原版句子时间轴循环")
            }
            ReaderMode.QUIZ -> AlertDialog.Builder(this)
                .setTitle("测验练习")
                .setMessage("当前原版页面没有提供测验题，未生成替代题目。")
                .setPositiveButton("知道了", null)
                .show()
            ReaderMode.FULL_SCREEN -> {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
            ReaderMode.SLIDESHOW -> {
                restoreSystemBars()
                toast("字幕会随原版播放时钟自动定位")
            }
        }
    }

    /**
     * Resets to the same single flag set in onCreate, which also clears any fullscreen flags.
     */
    private fun restoreSystemBars() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
    }

    /**
     * The list order follows SubtitleMode.entries, so the ordinal serves as the checked index and
     * the selection maps straight back to an entry.
     */
    private fun showSubtitleDialog() {
        AlertDialog.Builder(this)
            .setTitle("字幕显示")
            .setSingleChoiceItems(
                SubtitleMode.entries.map(SubtitleMode::label).toTypedArray(),
                subtitleMode.ordinal,
            ) { dialog, which ->
                subtitleMode = SubtitleMode.entries[which]
                reader.setSubtitleMode(subtitleMode)
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * The last entry's text depends on whether the current article is in the offline store. The
     * when below maps by position, so entries and branches must stay in the same order.
     */
    private fun showMoreMenu() {
        val isDownloaded = article?.let { OfflineDownloadStore(this).get(it.uuid) } != null
        val entries = arrayOf(
            "字幕显示",
            "字号与排版",
            "阅读主题",
            "导出原版 SRT",
            "恢复双语阅读",
            if (isDownloaded) "移除离线下载" else "下载到本机",
        )
        AlertDialog.Builder(this)
            .setTitle("阅读设置")
            .setItems(entries) { _, which ->
                when (which) {
                    0 -> showSubtitleDialog()
                    1 -> showFontDialog()
                    2 -> showReaderThemeDialog()
                    3 -> exportSrt()
                    // Resets the subtitle mode and text scale only. Line spacing and theme keep
                    // their current values.
                    4 -> {
                        subtitleMode = SubtitleMode.BILINGUAL
                        reader.setSubtitleMode(subtitleMode)
                        reader.setTextScale(100)
                    }
                    5 -> toggleOfflineDownload()
                }
            }
            .show()
    }

    /**
     * If the article is already stored, this asks for confirmation and removes it. Otherwise it
     * needs loaded media, builds a cover URL, and starts the download either directly or after a
     * metered-network confirmation, depending on OfflineDownloadPolicy.
     */
    private fun toggleOfflineDownload() {
        val source = sourceArticle ?: article ?: run {
            toast("原版文章尚未载入")
            return
        }
        val existing = OfflineDownloadStore(this).get(source.uuid)
        if (existing != null) {
            AlertDialog.Builder(this)
                .setTitle("移除离线下载？")
                .setMessage("将删除本机保存的文章、字幕和媒体文件。")
                .setPositiveButton("移除") { _, _ ->
                    if (OfflineDownloadCoordinator.remove(this, source.uuid)) {
                        toast("已移除离线下载")
                    } else {
                        toast("下载进行中，请稍后再试")
                    }
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }

        val loadedMedia = media
        if (loadedMedia == null) {
            toast("原版媒体尚未载入")
            return
        }
        // The cover path uses the lower-cased uuid, with its first two characters as a folder. For
        // example, a uuid starting AB12 gives the path ab/ab12….
        val uuid = source.uuid.lowercase(Locale.US)
        val coverUrl = "https://static-sq.esdict.cn/VideoPool/" +
            uuid.take(2) + "/" + uuid + "/index.png"
        fun start(allowMetered: Boolean) {
            val started = OfflineDownloadCoordinator.enqueue(
                this,
                source.uuid,
                source.title,
                coverUrl,
                source,
                // Offline media here is a copy removed since it was opened: the media is resolved again.
                loadedMedia.takeUnless { it.isOffline },
                allowMetered,
            )
            // enqueue reports false when the article is already downloading or already saved.
            toast(if (started) "已开始离线下载" else "文章已在下载或已保存")
        }

        val blocked = OfflineDownloadPolicy.blockReason(this)
        when {
            // The Wi-Fi-only case is recognised by its exact message text. Any other reason is
            // only shown, and no reason at all starts the download without allowing metered
            // networks.
            blocked == "仅 Wi-Fi 下载已开启" -> AlertDialog.Builder(this)
                .setTitle("使用移动网络下载？")
                .setMessage("当前不是 Wi-Fi 网络，下载完整媒体可能消耗较多流量。")
                .setPositiveButton("继续下载") { _, _ -> start(true) }
                .setNegativeButton("取消", null)
                .show()
            blocked != null -> toast(blocked)
            else -> start(false)
        }
    }

    /**
     * Two-step menu: the first choice picks text size or line spacing, and the second applies a
     * value to the reader. Size values are percentages from 90 to 150, and spacing values are
     * line-height multipliers from 1.30 to 1.90.
     */
    private fun showFontDialog() {
        AlertDialog.Builder(this)
            .setTitle("字号与排版")
            .setItems(
                arrayOf(
                    "字号：90% / 100% / 115% / 130% / 150%",
                    "行距：紧凑 / 标准 / 宽松",
                ),
            ) { _, which ->
                if (which == 0) {
                    val values = listOf(90, 100, 115, 130, 150)
                    AlertDialog.Builder(this)
                        .setTitle("字号")
                        .setItems(values.map { "$it%" }.toTypedArray()) { _, index ->
                            reader.setTextScale(values[index])
                        }
                        .show()
                } else {
                    val values = listOf(1.30f, 1.55f, 1.90f)
                    AlertDialog.Builder(this)
                        .setTitle("行距")
                        .setItems(arrayOf("紧凑", "标准", "宽松")) { _, index ->
                            reader.setLineSpacing(values[index])
                        }
                        .show()
                }
            }
            .show()
    }

    /**
     * The stored index is clamped into the theme list, so an index of 9 shows the last theme
     * ticked. The chosen index is saved and then applied at once.
     */
    private fun showReaderThemeDialog() {
        val themes = readerThemes()
        val preferences = getSharedPreferences("reader_settings", MODE_PRIVATE)
        val selected = preferences.getInt("theme_index", 0).coerceIn(themes.indices)
        AlertDialog.Builder(this)
            .setTitle("主题")
            .setSingleChoiceItems(
                themes.map(ReaderTheme::name).toTypedArray(),
                selected,
            ) { dialog, index ->
                preferences.edit().putInt("theme_index", index).apply()
                applyReaderTheme(themes[index])
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Uses the same preference key and clamping as the theme dialog, so the two always agree on
     * the current theme.
     */
    private fun applySavedReaderTheme() {
        val themes = readerThemes()
        val index = getSharedPreferences("reader_settings", MODE_PRIVATE)
            .getInt("theme_index", 0)
            .coerceIn(themes.indices)
        applyReaderTheme(themes[index])
    }

    /**
     * Runs in onCreate and on every onResume, so settings changed on another screen apply when the
     * user returns. Brightness is stored on a 0 to 255 scale, so 128 becomes about 0.50 of full
     * window brightness.
     */
    private fun applyListeningDisplaySettings() {
        val listening = PlaybackSettingsConfig.listening(this)
        reader.setTextScale(
            PlaybackSettingsConfig.readerTextScale(listening.fontSizeStep),
        )
        reader.setHighlightCentered(listening.highlightCentered)
        val attributes = window.attributes
        attributes.screenBrightness = listening.brightness / 255f
        window.attributes = attributes
    }

    /**
     * Colours are passed as hex strings in the order background, text, active, secondary.
     */
    private fun applyReaderTheme(theme: ReaderTheme) {
        reader.setReaderTheme(
            theme.background,
            theme.text,
            theme.active,
            theme.secondary,
        )
    }

    /**
     * Themes are saved by position, so inserting one before others shifts every saved choice. The
     * last, system-following entry takes the night or day palette from the configuration at the
     * moment this is called.
     */
    private fun readerThemes(): List<ReaderTheme> {
        val dark = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        return listOf(
            ReaderTheme("默认", "#ffffff", "#3f4340", "#ffffff", "#8c95a8"),
            ReaderTheme("夜晚", "#1b1f1c", "#e8ece8", "#303832", "#aeb5b0"),
            ReaderTheme("纯黑", "#000000", "#f1f1f1", "#202020", "#b8b8b8"),
            ReaderTheme("专注", "#f5f6f2", "#202522", "#e3eadf", "#68716a"),
            ReaderTheme("棕褐色", "#f3e8d2", "#493a2b", "#e7d4b3", "#806b54"),
            ReaderTheme("绿色护眼", "#eaf2e7", "#293d2a", "#d6e5d2", "#647865"),
            if (dark) {
                ReaderTheme("跟随系统", "#1b1f1c", "#e8ece8", "#303832", "#aeb5b0")
            } else {
                ReaderTheme("跟随系统", "#ffffff", "#3f4340", "#ffffff", "#8c95a8")
            },
        )
    }

    /**
     * The word is lower-cased with a fixed locale before lookup, saving and speech. The silent
     * wordbook add and the pronunciation both happen before the lookup method is chosen, whichever
     * method that is.
     */
    private fun lookupWord(word: String) {
        val normalized = word.lowercase(Locale.US)
        val definition = WORDS[normalized]
            ?: "原版字幕没有附带该词释义，可加入生词本。"
        val listening = PlaybackSettingsConfig.listening(this)
        if (listening.autoWordbook) addWordToWordbook(normalized, definition, false)
        PronunciationEngine.speak(this, normalized, listening.autoPronounce)
        if (LookupMethodConfig.load(this) == LookupMethod.EUDIC) {
            openInEudic(normalized, definition)
            return
        }
        showInternalDefinition(normalized, definition)
    }

    /**
     * Opens the external lookup URI. If no activity can handle it, a dialog offers three choices:
     * a download page, switching the saved lookup method to internal and showing the definition
     * now, or cancelling.
     */
    private fun openInEudic(word: String, definition: String) {
        val intent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse(LookupMethodConfig.externalLookupUri(word)),
        ).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        }
        try {
            startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            AlertDialog.Builder(this)
                .setTitle("未安装欧路词典")
                .setMessage("当前设备没有安装《欧路词典》，无法完成外部查词。您可以安装后重试，或改用内置词典库。")
                .setPositiveButton("下载《欧路词典》") { _, _ ->
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(EUDIC_DOWNLOAD_URL)))
                    }.onFailure { toast("当前设备无法打开下载页面") }
                }
                .setNeutralButton("改用内置词典") { _, _ ->
                    LookupMethodConfig.save(this, LookupMethod.INTERNAL)
                    showInternalDefinition(word, definition)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }

    /**
     * The add button gives feedback, unlike the silent add that lookupWord makes.
     */
    private fun showInternalDefinition(word: String, definition: String) {
        AlertDialog.Builder(this)
            .setTitle(word)
            .setMessage(definition)
            .setPositiveButton("加入生词本") { _, _ ->
                addWordToWordbook(word, definition, true)
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /**
     * The stored set is copied before it is changed, because the set that SharedPreferences
     * returns must not be modified. Only words that are newly added are saved, queued for the
     * cloud and pushed. A duplicate changes nothing and only reports that it is already present.
     */
    private fun addWordToWordbook(word: String, definition: String, feedback: Boolean) {
        val preferences = getSharedPreferences("local_wordbook", MODE_PRIVATE)
        val words = preferences.getStringSet("words", emptySet()).orEmpty().toMutableSet()
        val added = words.add(word)
        if (added) {
            preferences.edit().putStringSet("words", words).apply()
            CloudVocabStore(this).enqueueWord(word, definition)
            CloudVocabStore.schedulePush(this)
        }
        if (feedback) toast(if (added) "已加入本地生词本" else "已在本地生词本中")
    }

    override fun onResume() {
        super.onResume()
        // The initialisation guards keep these refreshes from touching views that have not been
        // built.
        if (::reader.isInitialized) {
            applyListeningDisplaySettings()
        }
        if (::castButton.isInitialized) refreshCastControl()
        if (::wiredControlButton.isInitialized) refreshWiredControl()
    }

    /**
     * Either the volume-mode setting or the page-turn setting lets the volume keys skip sentences:
     * up goes to the previous sentence and down to the next. Only the first press event is
     * consumed. Auto-repeat events from a held key have repeatCount above 0 and fall through to
     * the default volume handling.
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        val listening = PlaybackSettingsConfig.listening(this)
        if ((listening.wiredVolumeMode || listening.volumeKeysTurnPage) &&
            event?.repeatCount == 0
        ) {
            when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_UP -> {
                    service?.previous()
                    return true
                }
                KeyEvent.KEYCODE_VOLUME_DOWN -> {
                    service?.next()
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The button shows when wired controls are allowed or the volume mode is already on, so the
     * mode can still be turned off. The accent colour marks the mode as on.
     */
    private fun refreshWiredControl() {
        val listening = PlaybackSettingsConfig.listening(this)
        wiredControlButton.visibility = if (
            listening.wiredControls || listening.wiredVolumeMode
        ) View.VISIBLE else View.GONE
        wiredControlButton.setTextColor(
            if (listening.wiredVolumeMode) 0xFF8EA2FF.toInt() else Color.WHITE,
        )
        wiredControlButton.contentDescription =
            if (listening.wiredVolumeMode) "关闭音量键控制上下句模式"
            else "开启音量键控制上下句模式"
    }

    /**
     * The button stays visible while casting even if casting is turned off in settings, so casting
     * can still be stopped. It is refreshed from render on every state change.
     */
    private fun refreshCastControl() {
        val device = service?.castingDeviceName
        val settingEnabled = PlaybackSettingsConfig.listening(this).castEnabled
        castButton.visibility = if (settingEnabled || device != null) {
            View.VISIBLE
        } else {
            View.GONE
        }
        castButton.setTextColor(
            if (device != null) 0xFF8EA2FF.toInt() else Color.WHITE,
        )
        castButton.contentDescription =
            if (device != null) "退出投屏" else "选择投屏设备"
    }

    /**
     * Opens a bottom sheet listing DLNA devices. While casting, it shows only the active device
     * instead of searching. The empty-list text is reused as the searching and connecting message.
     * Dismissing the sheet bumps castSearchGeneration.
     */
    private fun showCastDialog() {
        val playerService = service ?: run {
            toast("原版媒体尚未载入")
            return
        }
        val dialog = Dialog(this)
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(6), 0, dp(12))
            background = GradientDrawable().apply {
                setColor(Color.WHITE)
                cornerRadii = floatArrayOf(
                    dp(16).toFloat(),
                    dp(16).toFloat(),
                    dp(16).toFloat(),
                    dp(16).toFloat(),
                    0f,
                    0f,
                    0f,
                    0f,
                )
            }
        }
        content.addView(TextView(this).apply {
            text = "选择投屏设备"
            contentDescription = "选择投屏设备"
            textSize = 14f
            gravity = android.view.Gravity.CENTER
            setTextColor(0xFF303431.toInt())
        }, LinearLayout.LayoutParams(-1, dp(52)))
        content.addView(TextView(this).apply {
            text = "DLNA 设备"
            contentDescription = "DLNA 设备"
            textSize = 12f
            gravity = android.view.Gravity.CENTER_VERTICAL
            setTextColor(0xFF7D827E.toInt())
            setPadding(dp(20), dp(4), dp(20), dp(2))
        }, LinearLayout.LayoutParams(-1, dp(38)))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        content.addView(list)
        val emptyView = TextView(this).apply {
            text = "正在搜索同一 Wi-Fi 下的 DLNA 设备"
            contentDescription = "正在搜索同一 Wi-Fi 下的 DLNA 设备"
            textSize = 13f
            gravity = android.view.Gravity.CENTER_VERTICAL
            setTextColor(0xFF777D78.toInt())
            setPadding(dp(20), 0, dp(20), 0)
        }
        content.addView(emptyView, LinearLayout.LayoutParams(-1, dp(48)))
        val refresh = Button(this).apply {
            text = "重新搜索"
            contentDescription = "重新搜索"
            textSize = 13f
            isAllCaps = false
        }
        content.addView(refresh, LinearLayout.LayoutParams(-1, dp(48)))
        val closeOrStop = Button(this).apply {
            // The label is fixed when the sheet opens. The click handler checks the casting state
            // again before choosing between stop and close.
            text = if (playerService.castingDeviceName != null) "退出投屏" else "关闭"
            contentDescription = text
            textSize = 13f
            isAllCaps = false
            setOnClickListener {
                if (playerService.castingDeviceName != null) {
                    // Disabled so that a second tap cannot issue another stop while the first one
                    // is pending.
                    isEnabled = false
                    playerService.stopCasting { _, message ->
                        toast(message)
                        refreshCastControl()
                        dialog.dismiss()
                    }
                } else {
                    dialog.dismiss()
                }
            }
        }
        content.addView(closeOrStop, LinearLayout.LayoutParams(-1, dp(52)))
        dialog.setContentView(content)
        // A new generation makes any search still running drop its results.
        dialog.setOnDismissListener { castSearchGeneration += 1 }
        dialog.show()
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setGravity(android.view.Gravity.BOTTOM)
            setLayout(-1, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        // Marks the device whose friendly name matches the active cast. Only devices with a
        // control URL are clickable. A failed connection restores the search text and re-enables
        // the refresh button, while a success closes the sheet.
        fun showDevices(devices: List<DlnaDevice>) {
            list.removeAllViews()
            val active = playerService.castingDeviceName
            devices.forEach { device ->
                list.addView(TextView(this@TingReaderIntensiveActivity).apply {
                    text = device.friendlyName
                    contentDescription = "投屏设备：${device.friendlyName}"
                    textSize = 15f
                    gravity = android.view.Gravity.CENTER_VERTICAL
                    setTextColor(
                        if (device.friendlyName == active) 0xFF536DFE.toInt()
                        else 0xFF303431.toInt(),
                    )
                    setPadding(dp(20), 0, dp(20), 0)
                    if (device.avTransportControlUrl.isNotBlank()) {
                        isClickable = true
                        isFocusable = true
                        setOnClickListener {
                            emptyView.visibility = View.VISIBLE
                            emptyView.text = "正在连接 ${device.friendlyName}"
                            refresh.isEnabled = false
                            playerService.startCasting(device) { casting, message ->
                                toast(message)
                                refreshCastControl()
                                if (casting) {
                                    dialog.dismiss()
                                } else {
                                    emptyView.text = "正在搜索同一 Wi-Fi 下的 DLNA 设备"
                                    refresh.isEnabled = true
                                }
                            }
                        }
                    }
                }, LinearLayout.LayoutParams(-1, dp(54)))
            }
            emptyView.visibility = if (devices.isEmpty()) View.VISIBLE else View.GONE
        }

        // The captured generation lets a result be discarded if another search started or the
        // sheet closed in the meantime. A discovery error counts as no devices found.
        fun searchDevices() {
            castSearchGeneration += 1
            val generation = castSearchGeneration
            refresh.isEnabled = false
            emptyView.visibility = View.VISIBLE
            emptyView.text = "正在搜索同一 Wi-Fi 下的 DLNA 设备"
            list.removeAllViews()
            castExecutor.execute {
                val devices = runCatching {
                    DlnaDiscovery(this).discover()
                }.getOrDefault(emptyList())
                runOnUiThread {
                    if (generation != castSearchGeneration || !dialog.isShowing) return@runOnUiThread
                    refresh.isEnabled = true
                    showDevices(devices)
                }
            }
        }

        refresh.setOnClickListener { searchDevices() }
        val activeDevice = playerService.castingDeviceName
        if (activeDevice != null) {
            // The active entry has a blank control URL, so it is listed but cannot be tapped.
            showDevices(listOf(DlnaDevice("active", activeDevice, "", "")))
        } else {
            searchDevices()
        }
    }

    /**
     * Writes the display copy's subtitles to a cache file named after the uuid, with each cue
     * given its number, time range, original line and translation. It then asks the system picker
     * where to save a copy. If no picker can be started, the cache file is the only copy.
     */
    private fun exportSrt() {
        val source = article ?: run {
            toast("原版字幕尚未载入")
            return
        }
        val exported = File(cacheDir, "${source.uuid}.srt").apply {
            writeText(source.subtitles.joinToString("\n\n") { subtitle ->
                "${subtitle.index + 1}\n${srtTime(subtitle.startMs)} --> ${srtTime(subtitle.endMs)}\n" +
                    "${subtitle.origin}\n${subtitle.translation}"
            })
        }
        pendingSrtExport = exported
        val intent = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "application/x-subrip"
            putExtra(Intent.EXTRA_TITLE, exported.name)
        }
        try {
            startActivityForResult(intent, SRT_EXPORT_REQUEST)
        } catch (_: Exception) {
            toast("已保存在应用缓存：${exported.name}")
        }
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Copies the cache file into the chosen document. A cancel or any other result only clears
        // pendingSrtExport, and the cache file is kept.
        if (requestCode == SRT_EXPORT_REQUEST && resultCode == RESULT_OK) {
            val source = pendingSrtExport
            val target = data?.data
            if (source != null && target != null) {
                if (runCatching {
                        (contentResolver.openOutputStream(target) ?: error("No output stream")).use { output ->
                            source.inputStream().use { input -> input.copyTo(output) }
                        }
                    }.isSuccess) {
                    toast("SRT 副本已保存")
                } else {
                    toast("SRT 保存失败")
                }
            }
        }
        pendingSrtExport = null
    }

    /**
     * Formats an SRT timestamp. For example, 3_723_456 ms gives 01:02:03,456.
     */
    private fun srtTime(ms: Long): String = String.format(
        Locale.US,
        "%02d:%02d:%02d,%03d",
        ms / 3_600_000,
        (ms / 60_000) % 60,
        (ms / 1_000) % 60,
        ms % 1_000,
    )

    /**
     * First adopts the service's article when it differs from the current one after handoff. It
     * then draws progress, buttons, times and status, and moves the reader highlight.
     */
    private fun render(state: PlaybackState) {
        service?.loadedArticle?.let { loadedArticle ->
            if (serviceConfiguredForIntent && loadedArticle.uuid != article?.uuid) {
                article = loadedArticle
                // The stored unsplit article is used only when its uuid matches. Otherwise the
                // service's copy serves as the source as well.
                sourceArticle = ArticleStore.load(this)?.takeIf {
                    it.uuid == loadedArticle.uuid
                } ?: loadedArticle
                media = service?.loadedMedia
                titleView.text = loadedArticle.title
                progress.max = loadedArticle.durationMs
                    .coerceIn(1, Int.MAX_VALUE.toLong())
                    .toInt()
                playerView.visibility = if (media?.isVideo == true) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                reader.loadArticle(
                    loadedArticle.title,
                    loadedArticle.source,
                    loadedArticle.subtitles,
                    state.sentence,
                    state.word,
                )
                // Forces the next sync to count as a sentence change, so the newly loaded text
                // scrolls to the current line.
                lastSentence = -1
            }
        }
        val current = article ?: return
        // Takes the larger of the player and article durations. For example, a player duration of
        // 0 before the media is prepared falls back to the article length.
        val duration = state.durationMs.coerceAtLeast(current.durationMs)
        if (progress.max != duration.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()) {
            progress.max = duration.coerceIn(1, Int.MAX_VALUE.toLong()).toInt()
        }
        progress.progress = state.positionMs.coerceIn(0, progress.max.toLong()).toInt()
        progress.secondaryProgress =
            (progress.max * state.bufferedPercent / 100f).toInt().coerceIn(0, progress.max)
        play.setIcon(
            if (state.playRequested) ReaderDockIcon.PAUSE else ReaderDockIcon.PLAY,
        )
        play.contentDescription = if (state.playRequested) "暂停" else "播放"
        mode.text = state.mode.label
        modeAnchor.contentDescription = state.mode.label
        speed.text = formatSpeed(state.speed)
        speedAnchor.contentDescription = formatSpeed(state.speed)
        elapsed.text = clock(state.positionMs)
        elapsed.contentDescription = "已播放 ${clock(state.positionMs)}"
        total.text = clock(duration)
        total.contentDescription = "总时长 ${clock(duration)}"
        // The first matching case wins: load error, then playback error, recovery, buffering,
        // translation repeats, line repeat, offline, and otherwise empty.
        status.text = when {
            mediaLoadError != null -> mediaLoadError
            state.error != null -> state.error
            state.recovering -> "正在恢复播放…"
            state.buffering -> "缓冲 ${state.bufferedPercent}%"
            // Repeats are shown 1-based, so 0 finished of 3 reads "1/3".
            state.translationSpeaking ->
                "译文 ${state.translationRepeats + 1}/${repeatTarget(PlaybackSettingsConfig.repeat(this).translationCount)}"
            // The line repeats by the stored origin count.
            state.mode == PlayMode.LINE_REPEAT ->
                "循环 ${state.completedRepeats + 1}/${repeatTarget(PlaybackSettingsConfig.repeat(this).originCount)}"
            media?.isOffline == true -> "离线播放"
            else -> ""
        }
        if (::castButton.isInitialized) refreshCastControl()
        // The scroll flag is true only when the sentence changed since the last render, so
        // word-level updates move only the highlight.
        reader.sync(state.sentence, state.word, state.sentence != lastSentence)
        lastSentence = state.sentence
    }

    /** A repeat count of 0 means no limit and shows as "∞". */
    private fun repeatTarget(count: Int): String = count.takeIf { it != 0 }?.toString() ?: "∞"

    /**
     * Minutes are not wrapped into hours, so 3_723_000 ms shows as 62:03.
     */
    private fun clock(ms: Long): String =
        String.format(Locale.US, "%d:%02d", ms / 60_000, (ms / 1_000) % 60)

    /**
     * Shows one decimal place, so 0.75 shows as 0.8×, and two speeds that round alike look the
     * same in the speed popup.
     */
    private fun formatSpeed(value: Float): String = String.format(Locale.US, "%.1f×", value)

    /**
     * Truncates toward zero. For example, 232dp at density 2.75 gives 638px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    /**
     * Cancels any pending hide and any running fade, makes the bar fully opaque again, then
     * schedules a new hide 2.4 seconds later.
     */
    private fun revealChrome() {
        chromeHandler.removeCallbacks(hideChrome)
        topChrome.visibility = View.VISIBLE
        topChrome.animate().cancel()
        topChrome.alpha = 1f
        chromeHandler.postDelayed(hideChrome, 2_400)
    }

    override fun onStart() {
        super.onStart()
        OfflineDownloadCoordinator.observe(offlineDownloadObserver)
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback does
        // the rest of the setup.
        isBound = bindService(
            Intent(this, DemoMediaPlayerService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
    }

    override fun onStop() {
        // The listener is removed and the video view detached before unbinding, so the service is
        // no longer told to update this activity once it is stopped.
        OfflineDownloadCoordinator.removeObserver(offlineDownloadObserver)
        service?.remove(listener)
        playerView.player = null
        if (isBound) unbindService(connection)
        isBound = false
        service = null
        super.onStop()
    }

    override fun onDestroy() {
        // Clears pending hides and invalidates any running device search. shutdownNow interrupts
        // executor tasks, and any UI block they already posted checks isFinishing and isDestroyed.
        chromeHandler.removeCallbacksAndMessages(null)
        castSearchGeneration += 1
        castExecutor.shutdownNow()
        executor.shutdownNow()
        playerView.player = null
        super.onDestroy()
    }

    /**
     * section, when set, is drawn as a header above this row. action runs after the popup has been
     * dismissed.
     */
    private data class PopupChoice(
        val label: String,
        val selected: Boolean,
        val section: String? = null,
        val action: () -> Unit,
    )

    /**
     * Colour strings are passed to the reader in declaration order by applyReaderTheme.
     */
    private data class ReaderTheme(
        val name: String,
        val background: String,
        val text: String,
        val active: String,
        val secondary: String,
    )

    /**
     * Declaration order is the order of the reader-mode popup. label is the text on the dock tile.
     */
    private enum class ReaderMode(val label: String) {
        READING("阅读模式"),
        AB_REPEAT("AB复读"),
        LINE_LISTEN("单句精听"),
        QUIZ("测验练习"),
        FULL_SCREEN("全屏模式"),
        SLIDESHOW("幻灯片模式"),
    }

    /**
     * value is set only for text tiles. label is the line of text under the tile.
     */
    private data class DockControl(
        val root: LinearLayout,
        val value: TextView?,
        val label: TextView,
    )

    /**
     * Moves each state onto the main thread, caches it, then renders it. The cache lets
     * loadOfficialArticle start the reader at the right sentence if the article arrives later.
     */
    private val listener: (PlaybackState) -> Unit = { state ->
        runOnUiThread {
            latestPlaybackState = state
            render(state)
        }
    }

    private val connection = object : ServiceConnection {
        // Attaches the service's video player, subscribes to state, tries the article handoff and
        // refreshes the cast button.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            service = (binder as DemoMediaPlayerService.PlayerBinder).service()
            playerView.player = service?.videoPlayer
            service?.observe(listener)
            configurePlayerIfReady()
            refreshCastControl()
        }

        // Clears the player and the service reference. Playback calls then do nothing until the
        // service is bound again.
        override fun onServiceDisconnected(name: ComponentName?) {
            playerView.player = null
            service = null
        }
    }
}

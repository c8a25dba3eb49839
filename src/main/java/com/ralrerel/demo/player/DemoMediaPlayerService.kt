/*
 * Plays an article's audio as a bound and started Android service. An ExoPlayer plays it locally,
 * or a cast controller drives a remote renderer while a local clock estimates the remote position.
 * Controls from the binder, MediaSession callbacks, notification intents and the subtitle overlay
 * all lead into setPlaying, seek, next and previous. Most of these end in syncFromPlayer, which
 * feeds position and flags into the PlaybackEngine, detects line and article ends, and emits
 * changed state to observers. updateTransportSurfaces then refreshes the MediaSession and
 * notification. A 100 ms main-looper tick drives syncing, listening time, stall recovery and the
 * sleep timer, while network and cast work runs on single-thread executors whose results are
 * posted back to the main handler and dropped when a generation counter or controller identity no
 * longer matches.
 */
package com.ralrerel.demo.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.ralrerel.demo.data.ArticleStore
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.data.CloudProgressStore
import com.ralrerel.demo.data.LearningStore
import com.ralrerel.demo.data.ProgressStore
import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import com.ralrerel.demo.network.OfficialArticleClient
import com.ralrerel.demo.network.OfficialMedia
import com.ralrerel.demo.network.OfficialMediaResolver
import com.ralrerel.demo.settings.PlaybackSettingsConfig
import com.ralrerel.demo.ui.LockScreenPlayerActivity
import com.ralrerel.demo.ui.MainActivity
import com.ralrerel.demo.widget.DemoListeningWidgetProvider

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

/**
 * onCreate builds the player, speaker, notification channel, session, overlay and screen-off
 * receiver, then starts the tick. onDestroy saves progress and releases them, using isInitialized
 * guards for the lateinit fields.
 */
class DemoMediaPlayerService : Service() {

    /**
     * Hands bound clients the service instance itself, so they call its public methods directly
     * instead of through IPC.
     */
    inner class PlayerBinder : Binder() {
        fun service(): DemoMediaPlayerService = this@DemoMediaPlayerService
    }

    private val binder = PlayerBinder()
    /**
     * Main-looper handler: the tick runs here, and every executor posts its result here before
     * touching service fields.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * A copy-on-write set lets a listener remove itself while emit is iterating. Adding the same
     * lambda instance twice registers it once.
     */
    private val listeners = CopyOnWriteArraySet<(PlaybackState) -> Unit>()
    /**
     * Built in onCreate before the tick is posted. onDestroy checks isInitialized before releasing
     * it.
     */
    private lateinit var player: ExoPlayer
    private lateinit var translationSpeaker: TranslationRepeatSpeaker
    private lateinit var notificationManager: NotificationManager
    private lateinit var mediaSession: MediaSession

    /**
     * The currently loaded article. While it is null, most controls return early and state reports
     * the not-loaded placeholder.
     */
    private var article: TingArticle? = null
    private var media: OfficialMedia? = null
    /**
     * Holds the PlaybackState shown to observers. load and advanceQueue replace it for every new
     * article.
     */
    private var engine: PlaybackEngine? = null
    /**
     * True after startForeground, and cleared whenever stopForeground is called. Notification
     * updates are only posted while it is true.
     */
    private var foreground = false
    /**
     * Last snapshot passed to listeners; emit and syncFromPlayer compare against it to skip
     * unchanged states.
     */
    private var lastEmittedState: PlaybackState? = null
    /**
     * -1 means no sentence has been shown yet, so the first syncFromPlayer after a load always
     * refreshes the notification and metadata.
     */
    private var lastNotificationSentence = -1
    private var lastMetadataSentence = -1
    private var lastMediaSessionProgressUpdateMs = 0L
    /**
     * What the user asked for, not what the player is doing. It stays true through buffering,
     * recovery and spoken translations, and toggle flips this value.
     */
    private var playbackRequested = false
    /**
     * Set by stopPlayback to keep the desktop overlay from reappearing. syncFromPlayer clears it
     * once playback is requested again.
     */
    private var overlayStopped = false
    /**
     * The recovering flag shown in state. Media recovery, queue advance and cast connect all set
     * it.
     */
    private var recoveringMedia = false
    /**
     * Guards only requestMediaRecovery, so at most one re-resolve of the media runs at a time.
     */
    private var mediaRecoveryInFlight = false
    /**
     * Counts automatic recoveries since the position last advanced by RECOVERY_PROGRESS_RESET_MS.
     * A manual play resets it.
     */
    private var automaticRecoveryAttempts = 0
    private var lastRecoveryProgressMs = 0L
    /**
     * Origin plays finished for the current line. It is reset on seek, on mode or repeat-count
     * change, and when a line repeat finishes.
     */
    private var completedLineRepeats = 0
    /**
     * Whole-article plays finished. It is compared with the configured article count when the
     * media ends.
     */
    private var completedArticleRepeats = 0
    /**
     * Articles that an article end may advance through. queueIndex points at the loaded one.
     */
    private var queue: List<PlaybackQueueEntry> = emptyList()
    private var queueIndex = 0
    private var queueAdvanceInFlight = false
    /**
     * Incremented by load and by each advance. A queue load whose captured generation no longer
     * matches discards its result.
     */
    private var queueAdvanceGeneration = 0
    /**
     * Listening time gathered since the last saveProgress. saveProgress hands it on and then sets
     * it to zero.
     */
    private var pendingListeningMs = 0L
    /**
     * Non-null only while casting is active. Every cast code path branches on it, and posted
     * results compare their captured controller to it by identity.
     */
    private var castController: DlnaController? = null
    private var castDevice: DlnaDevice? = null
    /**
     * Together with castAnchorElapsedMs, this forms an estimated remote clock. The position is
     * exact at the anchor time and advanced by elapsed time while castPlaying is true.
     */
    private var castPositionMs = 0L
    private var castAnchorElapsedMs = 0L
    private var castPlaying = false
    /**
     * Incremented by each startCasting and stopCasting, so a connect that finishes after a newer
     * request is ignored.
     */
    private var castGeneration = 0
    /**
     * While true, syncFromPlayer does not detect cast line or article ends. This keeps a pending
     * seek, or an end already being handled, from firing again.
     */
    private var castEndTransitionInFlight = false
    private var playbackError: String? = null
    private val stallDetector = PlaybackStallDetector()
    /**
     * Local time when the article was opened, formatted as text. It is sent with every cloud
     * progress change.
     */
    private var articleOpenedAtLocal = ""
    /**
     * Each executor has one thread, so tasks of one kind run in submit order. For example, a cast
     * pause submitted after a play reaches the device second.
     */
    private val cloudProgressExecutor = Executors.newSingleThreadExecutor()
    private val mediaRecoveryExecutor = Executors.newSingleThreadExecutor()
    private val castExecutor = Executors.newSingleThreadExecutor()
    private lateinit var desktopSubtitleOverlay: DesktopSubtitleOverlay
    /**
     * When the screen turns off while an article is loaded and play is requested, and the
     * lock-screen setting is enabled, this opens the lock-screen player. NEW_TASK is needed to
     * start an activity from a service context. SINGLE_TOP with CLEAR_TOP reuses an instance that
     * is already open.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != Intent.ACTION_SCREEN_OFF) return
            if (!PlaybackSettingsConfig.lockScreen(this@DemoMediaPlayerService).enabled) return
            if (article != null && playbackRequested) {
                startActivity(
                    Intent(this@DemoMediaPlayerService, LockScreenPlayerActivity::class.java)
                        .addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        )
                )
            }
        }
    }

    private val tick = object : Runnable {
        override fun run() {
            // When the sleep timer fires, stopPlayback stops the service. A client still bound
            // keeps the service, so the tick goes on; onDestroy removes it.
            enforceSleepTimer()
            // Runs before the listening and stall checks, so they see the position just pushed
            // into the engine.
            syncFromPlayer()
            // Listening time grows 100 ms a tick, the tick period. Time while the translation is
            // spoken counts as listening too.
            if (engine?.state?.playing == true) pendingListeningMs += 100L
            val monotonicMs = SystemClock.elapsedRealtime()
            // The detector gets a monotonic clock, the current position, the play request and
            // whether the player is buffering; it alone decides when recovery is due.
            if (this@DemoMediaPlayerService::player.isInitialized &&
                stallDetector.shouldRecover(
                    monotonicMs,
                    player.currentPosition.coerceAtLeast(0L),
                    playbackRequested,
                    player.playbackState == Player.STATE_BUFFERING
                )
            ) {
                requestMediaRecovery(manual = false)
            }
            // Throttle MediaSession progress updates to once per second while the tick runs every 100 ms.
            if (monotonicMs - lastMediaSessionProgressUpdateMs >= MEDIA_SESSION_PROGRESS_INTERVAL_MS) {
                lastMediaSessionProgressUpdateMs = monotonicMs
                updateMediaSession()
            }
            // Re-posts itself every 100 ms until onDestroy removes it.
            handler.postDelayed(this, 100L)
        }
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // A local end is passed to handlePlaybackEnded, which syncs by itself and returns true
            // whenever an article and engine are loaded. ENDED while casting just syncs, because
            // the cast clock handles the end of the article.
            if (castController == null && state == Player.STATE_ENDED && handlePlaybackEnded()) {
                return
            }
            syncFromPlayer()
            updateTransportSurfaces()
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            syncFromPlayer()
            updateTransportSurfaces()
        }

        // Keeps the player's error code in the message. Automatic recovery is only tried when the
        // user wants playback.
        override fun onPlayerError(error: PlaybackException) {
            playbackError = "原版媒体播放失败（${error.errorCode}）"
            syncFromPlayer()
            updateTransportSurfaces()
            if (playbackRequested) {
                requestMediaRecovery(manual = false)
            }
        }
    }

    /**
     * Play, pause, seek and stop from the session are always honoured. Skip next and previous move
     * one sentence, and only when the bluetoothControl setting allows it.
     */
    private val sessionCallback = object : MediaSession.Callback() {
        override fun onPlay() = setPlaying(true)
        override fun onPause() = setPlaying(false)
        override fun onSkipToNext() {
            if (PlaybackSettingsConfig.listening(this@DemoMediaPlayerService).bluetoothControl) {
                next()
            }
        }

        override fun onSkipToPrevious() {
            if (PlaybackSettingsConfig.listening(this@DemoMediaPlayerService).bluetoothControl) {
                previous()
            }
        }

        override fun onSeekTo(pos: Long) = seek(pos)
        override fun onStop() = stopPlayback()
    }

    val castingDeviceName: String?
        get() = castDevice?.friendlyName

    val loadedArticle: TingArticle?
        get() = article

    val loadedMedia: OfficialMedia?
        get() = media

    /**
     * The channel must exist before showForegroundNotification posts on it, and the player and
     * session must exist before the tick first runs.
     */
    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this).build()
        applyAudioPolicy(player)
        // ExoPlayer pauses by itself when the audio output becomes noisy, for example when
        // headphones are unplugged.
        player.setHandleAudioBecomingNoisy(true)
        player.addListener(playerListener)
        translationSpeaker = TranslationRepeatSpeaker(this)
        notificationManager = getSystemService(NotificationManager::class.java)
        // Low importance keeps the transport notification silent.
        val channel = NotificationChannel(
            CHANNEL_ID,
            "每日英语听力原版播放",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "显示原版文章的后台播放控制"
            setShowBadge(false)
        }
        notificationManager.createNotificationChannel(channel)
        mediaSession = MediaSession(this, "RalreRelOriginalMedia").apply {
            setCallback(sessionCallback)
            isActive = true
        }
        // Overlay buttons call the same methods as the notification actions. Locking the overlay
        // while in the background promotes the service to foreground, so the unlock notification
        // and overlay stay available.
        desktopSubtitleOverlay = DesktopSubtitleOverlay(
            context = this,
            onPrevious = ::previous,
            onToggle = ::toggle,
            onNext = ::next,
            onClosed = {
                updateDesktopLockNotification()
                updateTransportSurfaces()
            },
            onLockChanged = {
                updateDesktopLockNotification()
                if (desktopSubtitleOverlay.isLocked && !foreground) {
                    showForegroundNotification()
                } else {
                    updateTransportSurfaces()
                }
            }
        )
        val screenOffFilter = IntentFilter(Intent.ACTION_SCREEN_OFF)
        // From API 33, the receiver is registered as not exported; older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(screenReceiver, screenOffFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(screenReceiver, screenOffFilter)
        }
        // Publishes a first, paused or placeholder session state before any article is loaded.
        updateMediaSession()
        handler.post(tick)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    /**
     * Progress is saved when a client unbinds. Returning true asks the system to call onRebind
     * when a client binds again.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        saveProgress()
        return true
    }

    /**
     * When the app's task is swiped away, the service stops unless the user still wants playback.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        saveProgress()
        if (!state.playRequested) stopPlayback()
        super.onTaskRemoved(rootIntent)
    }

    /**
     * Notification actions and keep-alive starts arrive here. START_NOT_STICKY means the system
     * does not recreate the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> toggle()
            ACTION_PREVIOUS -> previous()
            ACTION_NEXT -> next()
            ACTION_STOP -> stopPlayback()
            // If the service was only in the foreground for the locked overlay and nothing is
            // requested, it leaves the foreground. Otherwise the surfaces are refreshed to drop
            // the unlock action.
            ACTION_UNLOCK_DESKTOP_SUBTITLES -> {
                desktopSubtitleOverlay.unlock()
                if (!playbackRequested && foreground) {
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    foreground = false
                } else {
                    updateTransportSurfaces()
                }
            }
            // Keep-alive starts and starts without an action promote the service to foreground.
            ACTION_KEEP_ALIVE, null -> showForegroundNotification()
        }
        return START_NOT_STICKY
    }

    fun load(
        article: TingArticle,
        media: OfficialMedia,
        autoPlay: Boolean = false
    ) {
        // Reloading the same article with the same subtitles and offline flag keeps the current
        // player if it holds prepared media without an error. This way, reopening the screen does
        // not restart playback or reset counters.
        if (this.article?.uuid == article.uuid &&
            this.article?.subtitles == article.subtitles &&
            this.media?.isOffline == media.isOffline &&
            player.mediaItemCount > 0 &&
            player.playerError == null &&
            player.playbackState != Player.STATE_IDLE
        ) {
            syncFromPlayer()
            return
        }
        if (castController != null) {
            stopCasting()
        }
        // Saves the outgoing article's position and listening time before the fields point at the
        // new one.
        saveProgress()
        this.article = article
        this.media = media
        // If the article is already in the queue (ids compared ignoring case), the queue is kept
        // and the index moved to it. Otherwise the queue becomes just this article.
        if (queue.any { it.articleId.equals(article.uuid, ignoreCase = true) }) {
            queueIndex = queue.indexOfFirst { it.articleId.equals(article.uuid, ignoreCase = true) }
                .coerceAtLeast(0)
        } else {
            queue = listOf(PlaybackQueueEntry(article.uuid, article.title))
            queueIndex = 0
        }
        // Bumping the generation drops the result of any queue advance still loading, so it cannot
        // replace this article.
        queueAdvanceGeneration += 1
        queueAdvanceInFlight = false
        articleOpenedAtLocal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(Date())
        playbackError = null
        playbackRequested = false
        recoveringMedia = false
        mediaRecoveryInFlight = false
        automaticRecoveryAttempts = 0
        completedLineRepeats = 0
        completedArticleRepeats = 0
        translationSpeaker.cancel()
        lastNotificationSentence = -1
        lastMetadataSentence = -1
        // The new engine starts from the position saved for this article's uuid.
        engine = PlaybackEngine(article, ProgressStore(this).load(article.uuid))
        // The stored origin count is clamped to 1..10, so a stored 0 becomes 1 and 15 becomes 10.
        engine?.setRepeatCount(PlaybackSettingsConfig.repeat(this).originCount.coerceIn(1, 10))
        val startPositionMs = engine?.state?.positionMs ?: 0L
        applyAudioPolicy(player)
        // The player keeps its speed across media items; the new engine's speed is the one shown.
        player.setPlaybackSpeed(engine?.state?.speed ?: 1f)
        // Set before replacePlayerMedia, so resume and the later syncFromPlayer agree on the
        // request.
        playbackRequested = autoPlay
        replacePlayerMedia(article, media, startPositionMs, autoPlay)
        lastRecoveryProgressMs = startPositionMs
        // Gives the stall detector a fresh baseline at the start position, so the old article's
        // progress is not compared with the new one.
        stallDetector.reset(SystemClock.elapsedRealtime(), startPositionMs)
        updateMetadata()
        syncFromPlayer()
        updateTransportSurfaces()
        // A start command makes the service started as well as bound, so it outlives unbinding
        // during autoplay. The foreground notification follows immediately.
        if (autoPlay && !foreground) {
            startService(Intent(this, DemoMediaPlayerService::class.java).setAction(ACTION_KEEP_ALIVE))
            showForegroundNotification()
        }
    }

    /**
     * Without an engine, this returns a placeholder state that carries a not-loaded error message.
     */
    val state: PlaybackState
        get() = engine?.state ?: PlaybackState(error = "播放器尚未载入原版文章")

    val videoPlayer: Player get() = player

    /**
     * Keeps only ids that fully match CANONICAL_UUID, and drops later duplicates ignoring case.
     * For example, [A, a, bad-id] becomes [A]. An empty result falls back to the loaded article
     * alone, or to an empty queue when none is loaded. The index is that of currentArticleId, or 0
     * if it is absent.
     */
    internal fun configureQueue(entries: List<PlaybackQueueEntry>, currentArticleId: String) {
        queue = entries
            .filter { it.articleId.matches(CANONICAL_UUID) }
            .distinctBy { it.articleId.lowercase(Locale.US) }
            .ifEmpty {
                article?.let { listOf(PlaybackQueueEntry(it.uuid, it.title)) }.orEmpty()
            }
        queueIndex = queue.indexOfFirst { it.articleId.equals(currentArticleId, ignoreCase = true) }
            .takeIf { it >= 0 } ?: 0
        Log.i("DemoPlaybackQueue", "configured size=${queue.size} index=$queueIndex")
    }

    /**
     * New observers get the current state at once, instead of waiting for the next change.
     */
    fun observe(listener: (PlaybackState) -> Unit) {
        listeners.add(listener)
        listener(state)
    }

    fun remove(listener: (PlaybackState) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Flips the requested state, not the actual one, so pressing toggle while buffering pauses.
     */
    fun toggle() = setPlaying(!playbackRequested)

    fun play() = setPlaying(true)

    /**
     * Does nothing until media is loaded. The cast branch moves the estimated clock, the request
     * and castPlaying to the new state before the device answers. A failure rolls them back, but
     * only if the same controller is still active. The local branch recovers from a player error,
     * prepares or restarts according to the player phase, and promotes the service to foreground.
     */
    private fun setPlaying(playing: Boolean) {
        if (article == null || player.mediaItemCount == 0) return
        playbackRequested = playing
        playbackError = null
        val controller = castController
        if (controller != null) {
            // Brings the estimated position up to now before it is compared with the article end.
            updateCastClock()
            // At the article end, play starts again from 0 with both repeat counters cleared, as
            // RESTART_AND_RESUME does locally.
            if (playing && article!!.durationMs > 0L && castPositionMs >= article!!.durationMs) {
                completedLineRepeats = 0
                completedArticleRepeats = 0
                castEndTransitionInFlight = true
                transitionCast(0L, playAfterSeek = true)
                return
            }
            // Resuming re-enables end detection that an earlier cast transition may have left
            // suspended.
            if (playing) castEndTransitionInFlight = false
            castPlaying = playing
            castAnchorElapsedMs = SystemClock.elapsedRealtime()
            // Device calls block, so they run on castExecutor. Only failures post back to the main
            // thread.
            castExecutor.execute {
                val action = runCatching {
                    if (playing) controller.play() else controller.pause()
                }
                if (action.isFailure) {
                    handler.post {
                        if (castController === controller) {
                            playbackError = "投屏失败"
                            castPlaying = false
                            playbackRequested = false
                            syncFromPlayer()
                            updateTransportSurfaces()
                        }
                    }
                }
            }
            syncFromPlayer()
            updateTransportSurfaces()
            return
        }
        if (playing) {
            // A player that is in error needs new media, not play. A manual recovery also resets
            // the automatic-attempt count.
            if (player.playerError != null) {
                requestMediaRecovery(manual = true)
                return
            }
            // The mapping from player phase to start action lives in PlaybackRecoveryPolicy. A
            // restart also clears both repeat counters, as a fresh pass through the article.
            when (PlaybackRecoveryPolicy.actionForStart(player.playbackPhase())) {
                PlaybackStartAction.RESUME -> Unit
                PlaybackStartAction.PREPARE_AND_RESUME -> player.prepare()
                PlaybackStartAction.RESTART_AND_RESUME -> {
                    player.seekTo(0L)
                    player.prepare()
                    completedLineRepeats = 0
                    completedArticleRepeats = 0
                }
            }
            player.play()
            if (!foreground) {
                startService(
                    Intent(this, DemoMediaPlayerService::class.java).setAction(ACTION_KEEP_ALIVE)
                )
                showForegroundNotification()
            }
        } else {
            // Pausing also silences a translation being spoken, so the speaker does not run past
            // the pause.
            translationSpeaker.cancel()
            player.pause()
        }
        syncFromPlayer()
        updateTransportSurfaces()
    }

    /**
     * Any seek cancels the spoken translation and restarts line-repeat counting at the target. For
     * casting, the target is clamped to [0, duration-1]; for example, a duration of 0 is raised to
     * 1, so every target becomes 0. Locally, only negative targets are clamped.
     */
    fun seek(ms: Long) {
        if (article == null) return
        val translationWasSpeaking = translationSpeaker.isSpeaking
        translationSpeaker.cancel()
        completedLineRepeats = 0
        val controller = castController
        if (controller != null) {
            val duration = article!!.durationMs.coerceAtLeast(1L)
            val target = ms.coerceIn(0L, duration - 1L)
            // The estimated clock moves to the target at once, so the UI shows the seek before the
            // device confirms it.
            castPositionMs = target
            castAnchorElapsedMs = SystemClock.elapsedRealtime()
            // As in transitionCast, no boundary fires until the device answers, so the line left
            // behind is not taken as ended.
            castEndTransitionInFlight = true
            castExecutor.execute {
                val result = runCatching { controller.seek(target) }
                handler.post {
                    if (castController === controller) {
                        castEndTransitionInFlight = false
                        if (result.isFailure) {
                            playbackError = "投屏失败"
                            syncFromPlayer()
                            updateTransportSurfaces()
                        }
                    }
                }
            }
            syncFromPlayer()
            updateTransportSurfaces()
            return
        }
        player.seekTo(ms.coerceAtLeast(0L))
        // The translation step paused the player; requested playback goes on after the cancel.
        if (translationWasSpeaking && playbackRequested) player.play()
        syncFromPlayer()
        updateTransportSurfaces()
    }

    /**
     * Clamps the index to the subtitle range, so -1 goes to the first line and values past the end
     * go to the last.
     */
    fun seekSentence(index: Int) {
        val loaded = article ?: return
        seek(loaded.subtitles[index.coerceIn(0, loaded.subtitles.lastIndex)].startMs)
    }

    /**
     * next and previous step one sentence from the engine's current sentence. At either end, the
     * clamp keeps them on the first or last line start.
     */
    fun next() {
        val current = engine ?: return
        seekSentence(current.state.sentence + 1)
    }

    fun previous() {
        val current = engine ?: return
        seekSentence(current.state.sentence - 1)
    }

    /**
     * Changing mode restarts both repeat counts. REPEAT_MODE_OFF lets the player reach ENDED, so
     * handlePlaybackEnded applies this service's own repeat rules.
     */
    fun setMode(mode: PlayMode) {
        translationSpeaker.cancel()
        engine?.setMode(mode)
        completedLineRepeats = 0
        completedArticleRepeats = 0
        player.repeatMode = Player.REPEAT_MODE_OFF
        syncFromPlayer()
        updateTransportSurfaces()
    }

    /**
     * The engine keeps the speed shown in state, and the player applies it. load and advanceQueue
     * read it back from the engine.
     */
    fun setSpeed(speed: Float) {
        engine?.setSpeed(speed)
        player.setPlaybackSpeed(speed)
        syncFromPlayer()
        updateTransportSurfaces()
    }

    fun setRepeatCount(count: Int) {
        engine?.setRepeatCount(count)
        // Stored as the origin count, which the line boundaries repeat by.
        PlaybackSettingsConfig.preferences(this).edit()
            .putInt(PlaybackSettingsConfig.KEY_LINE_ORIGIN_REPEATS, count).apply()
        completedLineRepeats = 0
        translationSpeaker.cancel()
        syncFromPlayer()
    }

    /**
     * Only flips the engine flag. advanceQueue carries it over to the next article's engine.
     */
    fun toggleSkipBackground() {
        engine?.toggleSkipBackground()
        syncFromPlayer()
    }

    /**
     * Offline files are refused, and so is a call with nothing loaded. Local playback pauses and
     * state shows recovering while the device gets the URL, an optional seek and play. The result
     * is dropped if a newer cast request or a different article has arrived since. On failure,
     * local playback resumes if it was playing before.
     */
    internal fun startCasting(device: DlnaDevice, callback: (Boolean, String) -> Unit) {
        val loadedMedia = media
        val loadedArticle = article
        if (loadedMedia == null || loadedArticle == null || loadedMedia.isOffline) {
            callback(false, "离线文件不能投屏")
            return
        }
        castGeneration += 1
        val generation = castGeneration
        val controller = DlnaController(device)
        // Read from the engine state, so the device resumes where local playback was last synced.
        val resumePosition = state.positionMs.coerceAtLeast(0L)
        val localWasPlaying = playbackRequested
        player.pause()
        recoveringMedia = true
        syncFromPlayer()
        updateTransportSurfaces()
        castExecutor.execute {
            val result = runCatching {
                controller.setTransportUri(loadedMedia.url)
                // Positions of 1,000 ms or less are not sent; the device starts from its own
                // beginning.
                if (resumePosition > 1_000L) controller.seek(resumePosition)
                controller.play()
            }
            handler.post {
                if (generation != castGeneration || article?.uuid != loadedArticle.uuid) return@post
                recoveringMedia = false
                if (result.isSuccess) {
                    castController = controller
                    castDevice = device
                    castPositionMs = resumePosition
                    castAnchorElapsedMs = SystemClock.elapsedRealtime()
                    castPlaying = true
                    castEndTransitionInFlight = false
                    playbackRequested = true
                    playbackError = null
                    syncFromPlayer()
                    updateTransportSurfaces()
                    callback(true, "开始投屏，可以使用底部控制栏控制")
                }
                if (result.isFailure) {
                    castController = null
                    castDevice = null
                    castPlaying = false
                    playbackRequested = localWasPlaying
                    if (localWasPlaying) player.play()
                    playbackError = "投屏失败"
                    syncFromPlayer()
                    updateTransportSurfaces()
                    callback(false, "投屏失败")
                }
            }
        }
    }

    /**
     * Called with no active cast, it drops a pending connect and reports success through the
     * callback.
     */
    internal fun stopCasting(callback: ((Boolean, String) -> Unit)? = null) {
        // Bumped first, so a connect still in flight is dropped too.
        castGeneration += 1
        // With no active controller, there is nothing to stop remotely. The generation bump above
        // has already voided any pending connect.
        val controller = castController ?: run {
            // A dropped connect no longer shows as recovering; media loads still in flight do.
            recoveringMedia = mediaRecoveryInFlight || queueAdvanceInFlight
            callback?.invoke(true, "投屏结束")
            return
        }
        // Hands the estimated remote position to the local player, paused. Fields are cleared at
        // once; the device stop runs in the background and only decides the callback's result.
        updateCastClock()
        val resumePosition = castPositionMs
        castController = null
        castDevice = null
        castPlaying = false
        castEndTransitionInFlight = false
        playbackRequested = false
        player.seekTo(resumePosition)
        player.pause()
        syncFromPlayer()
        updateTransportSurfaces()
        castExecutor.execute {
            val stopped = runCatching { controller.stop() }
            handler.post {
                callback?.invoke(stopped.isSuccess, if (stopped.isSuccess) "投屏结束" else "投屏失败")
            }
        }
    }

    /**
     * Advances the estimate by the time since the anchor, then re-anchors so the next call does
     * not count the same time twice. For example, position 10,000 with the anchor 5,000 ms ago
     * gives 15,000; a duration of 12,000 caps it at 12,000.
     */
    private fun updateCastClock() {
        if (!castPlaying || castController == null) return
        val now = SystemClock.elapsedRealtime()
        castPositionMs += now - castAnchorElapsedMs
        castPositionMs = castPositionMs.coerceAtMost(
            article?.durationMs?.coerceAtLeast(1L) ?: Long.MAX_VALUE
        )
        castAnchorElapsedMs = now
    }

    /**
     * Central sync: advances the cast clock, detects line or article ends, pushes position and
     * flags into the engine, and emits only on change. It also refreshes metadata and the subtitle
     * notification only when the sentence changes.
     */
    private fun syncFromPlayer() {
        val loaded = article ?: return
        val current = engine ?: return
        updateCastClock()
        val casting = castController != null
        // Cast line end in LINE_REPEAT. The in-flight flag and castPlaying are set before posting,
        // so later ticks cannot fire the same boundary again. Handling is posted to run after this
        // sync finishes.
        if (
            casting &&
            castPlaying &&
            !castEndTransitionInFlight &&
            current.state.mode == PlayMode.LINE_REPEAT
        ) {
            val line = loaded.subtitles[current.state.sentence]
            if (castPositionMs >= line.endMs) {
                castEndTransitionInFlight = true
                castPlaying = false
                handler.post { handleCastLineBoundary(line) }
            }
        } else if (
            casting &&
            castPlaying &&
            !castEndTransitionInFlight &&
            loaded.durationMs > 0L &&
            castPositionMs >= loaded.durationMs
        ) {
            castEndTransitionInFlight = true
            castPlaying = false
            handler.post { handleCastPlaybackEnded() }
        }
        val playerIsPlaying = if (casting) castPlaying else player.isPlaying
        // Local line end in LINE_REPEAT. While a translation is spoken the player is paused on the
        // line end, so the check is skipped until speaking stops.
        if (
            !casting &&
            current.state.mode == PlayMode.LINE_REPEAT &&
            player.isPlaying &&
            !translationSpeaker.isSpeaking
        ) {
            val line = loaded.subtitles[current.state.sentence]
            if (player.currentPosition >= line.endMs) {
                handleLineBoundary(line)
            }
        }
        val actualPosition = if (casting) {
            castPositionMs
        } else {
            player.currentPosition.coerceAtLeast(0L)
        }
        // Each 1,000 ms of forward progress renews the automatic recovery budget. For example,
        // with the mark at 5,000, reaching 6,000 sets the mark to 6,000 and the attempts to 0.
        if (actualPosition >= lastRecoveryProgressMs + RECOVERY_PROGRESS_RESET_MS) {
            lastRecoveryProgressMs = actualPosition
            automaticRecoveryAttempts = 0
        }
        val durationMs = if (casting) {
            loaded.durationMs
        } else {
            // Uses the player's duration once it is known and positive; until then, the article's
            // own duration.
            player.duration.takeIf { it != C.TIME_UNSET && it > 0L } ?: loaded.durationMs
        }
        current.syncFromPlayer(
            positionMs = actualPosition,
            playing = playerIsPlaying || translationSpeaker.isSpeaking,
            playRequested = playbackRequested,
            durationMs = durationMs,
            buffering = !casting && player.playbackState == Player.STATE_BUFFERING,
            bufferedPercent = if (casting) 100 else player.bufferedPercentage,
            recovering = recoveringMedia,
            error = playbackError,
            completedRepeats = completedLineRepeats,
            translationSpeaking = translationSpeaker.isSpeaking,
            translationRepeats = translationSpeaker.completedRepeats,
            articleRepeats = completedArticleRepeats
        )
        // The overlay is only synced when state changed, and never after stopPlayback until
        // playback is requested again.
        if (current.state != lastEmittedState) {
            // After stopPlayback the overlay stays down until playback is requested again.
            if (playbackRequested) overlayStopped = false
            if (!overlayStopped) desktopSubtitleOverlay.sync(loaded, current.state)
            emit()
        }
        if (current.state.sentence != lastMetadataSentence) {
            lastMetadataSentence = current.state.sentence
            updateMetadata()
        }
        // Reposts the notification only on a sentence change, and only when subtitles are shown in
        // it and the service is in the foreground.
        if (foreground && PlaybackSettingsConfig.listening(this).notificationSubtitles &&
            current.state.sentence != lastNotificationSentence
        ) {
            lastNotificationSentence = current.state.sentence
            notificationManager.notify(NOTIFICATION_ID, buildNotification())
        }
    }

    /**
     * Counts one finished origin play of the line and lets RepeatRuntimePolicy choose what
     * follows. The choice is to replay the line, speak its translation, go to the next line, or
     * pause.
     */
    private fun handleLineBoundary(line: TingSubtitle) {
        val repeat = PlaybackSettingsConfig.repeat(this)
        completedLineRepeats++
        when (
            RepeatRuntimePolicy.atOriginBoundary(
                completedOriginPlays = completedLineRepeats,
                originCount = repeat.originCount,
                translationCount = repeat.translationCount,
                hasTranslation = line.translation.isNotBlank(),
                autoNext = repeat.autoNext
            )
        ) {
            RepeatRuntimePolicy.LineAction.REPLAY_ORIGIN -> {
                player.seekTo(line.startMs)
            }

            RepeatRuntimePolicy.LineAction.SPEAK_TRANSLATION -> {
                // The player pauses for the speech. Both completion and a speech error move on as
                // if the translation finished. If start returns false, nothing is spoken and the
                // line finishes at once.
                player.pause()
                val spoke = translationSpeaker.start(
                    text = line.translation,
                    repeatCount = repeat.translationCount,
                    onProgress = {
                        syncFromPlayer()
                        updateTransportSurfaces()
                    },
                    onComplete = {
                        finishLineRepeat(line, repeat.autoNext)
                        syncFromPlayer()
                        updateTransportSurfaces()
                    },
                    onError = {
                        finishLineRepeat(line, repeat.autoNext)
                        syncFromPlayer()
                        updateTransportSurfaces()
                    }
                )
                if (!spoke) finishLineRepeat(line, repeat.autoNext)
            }

            RepeatRuntimePolicy.LineAction.ADVANCE -> finishLineRepeat(line, true)
            RepeatRuntimePolicy.LineAction.PAUSE -> finishLineRepeat(line, false)
        }
    }

    /**
     * Moves to the next line's start and keeps playing if play is requested. With no next line, or
     * without auto-next, it drops the request and pauses. It parks 1 ms before the article end
     * when auto-next was wanted, or at the line start otherwise; for example, a duration of 60,000
     * parks at 59,999.
     */
    private fun finishLineRepeat(line: TingSubtitle, autoNext: Boolean) {
        completedLineRepeats = 0
        val loaded = article ?: return
        val nextIndex = line.index + 1
        if (autoNext && nextIndex in loaded.subtitles.indices) {
            player.seekTo(loaded.subtitles[nextIndex].startMs)
            if (playbackRequested) player.play()
        } else {
            playbackRequested = false
            player.pause()
            player.seekTo(if (autoNext) (loaded.durationMs - 1L).coerceAtLeast(0L) else line.startMs)
        }
    }

    /**
     * Cast version of handleLineBoundary. Without a controller, it clears the in-flight flag so
     * detection is not left suspended.
     */
    private fun handleCastLineBoundary(line: TingSubtitle) {
        val controller = castController ?: run {
            castEndTransitionInFlight = false
            return
        }
        val repeat = PlaybackSettingsConfig.repeat(this)
        completedLineRepeats++
        when (
            RepeatRuntimePolicy.atOriginBoundary(
                completedOriginPlays = completedLineRepeats,
                originCount = repeat.originCount,
                translationCount = repeat.translationCount,
                hasTranslation = line.translation.isNotBlank(),
                autoNext = repeat.autoNext
            )
        ) {
            RepeatRuntimePolicy.LineAction.REPLAY_ORIGIN ->
                transitionCast(line.startMs, playAfterSeek = true)

            RepeatRuntimePolicy.LineAction.ADVANCE ->
                finishCastLineRepeat(line, autoNext = true)

            RepeatRuntimePolicy.LineAction.PAUSE ->
                finishCastLineRepeat(line, autoNext = false)

            // The device pause runs on the cast thread and its failure is ignored. Speech then
            // starts on the main thread only if the same controller is still active.
            RepeatRuntimePolicy.LineAction.SPEAK_TRANSLATION ->
                castExecutor.execute {
                    runCatching { controller.pause() }
                    handler.post {
                        if (castController !== controller) return@post
                        val spoke = translationSpeaker.start(
                            text = line.translation,
                            repeatCount = repeat.translationCount,
                            onProgress = {
                                syncFromPlayer()
                                updateTransportSurfaces()
                            },
                            onComplete = {
                                finishCastLineRepeat(line, repeat.autoNext)
                            },
                            onError = {
                                finishCastLineRepeat(line, repeat.autoNext)
                            }
                        )
                        if (!spoke) finishCastLineRepeat(line, repeat.autoNext)
                    }
                }
        }
    }

    /**
     * Cast version of finishLineRepeat. Moving on to a line keeps the current play request;
     * stopping parks the device paused at the article end or at the line start.
     */
    private fun finishCastLineRepeat(line: TingSubtitle, autoNext: Boolean) {
        completedLineRepeats = 0
        val loaded = article ?: return
        val nextIndex = line.index + 1
        if (autoNext && nextIndex in loaded.subtitles.indices) {
            transitionCast(loaded.subtitles[nextIndex].startMs, playbackRequested)
        } else {
            val target = if (autoNext) loaded.durationMs else line.startMs
            transitionCast(target, playAfterSeek = false)
        }
    }

    /**
     * Each guard clears the in-flight flag, so end detection can fire again if there is nothing to
     * act on.
     */
    private fun handleCastPlaybackEnded() {
        val loaded = article ?: run {
            castEndTransitionInFlight = false
            return
        }
        val current = engine ?: run {
            castEndTransitionInFlight = false
            return
        }
        if (castController == null) {
            castEndTransitionInFlight = false
            return
        }
        completedArticleRepeats += 1
        val articleRepeatCount = PlaybackSettingsConfig.repeat(this).articleCount
        // SEQUENCE needs a later entry: with 3 entries, index 1 can advance, while index 2 cannot.
        // CHANNEL_REPEAT and RANDOM only need a second entry, because they wrap around.
        val queueAdvanceAvailable = when (current.state.mode) {
            PlayMode.SEQUENCE -> queueIndex in 0 until queue.lastIndex
            PlayMode.CHANNEL_REPEAT, PlayMode.RANDOM -> queue.size > 1
            PlayMode.ARTICLE_REPEAT, PlayMode.LINE_REPEAT -> false
        }
        when (
            RepeatRuntimePolicy.atArticleEnd(
                mode = current.state.mode,
                completedArticlePlays = completedArticleRepeats,
                configuredCount = articleRepeatCount,
                hasQueueSuccessor = queueAdvanceAvailable
            )
        ) {
            RepeatRuntimePolicy.ArticleAction.REPLAY -> {
                // In CHANNEL_REPEAT, reaching the configured count starts the count again for the
                // replay.
                if (current.state.mode == PlayMode.CHANNEL_REPEAT && articleRepeatCount > 0 &&
                    completedArticleRepeats >= articleRepeatCount
                ) {
                    completedArticleRepeats = 0
                }
                transitionCast(0L, playbackRequested)
            }

            RepeatRuntimePolicy.ArticleAction.ADVANCE_QUEUE -> {
                castEndTransitionInFlight = false
                advanceQueue(current.state.mode)
            }

            // Parks the estimated clock at the article end with nothing requested.
            RepeatRuntimePolicy.ArticleAction.STOP -> {
                castEndTransitionInFlight = false
                castPlaying = false
                playbackRequested = false
                castPositionMs = loaded.durationMs
                syncFromPlayer()
                updateTransportSurfaces()
            }
        }
    }

    /**
     * Moves the estimated clock to the target and stops it until the device confirms. The request
     * is set to playAfterSeek at once. On success, the clock restarts from a fresh anchor; on
     * failure, it stays stopped with an error. A result from a replaced controller is ignored.
     */
    private fun transitionCast(positionMs: Long, playAfterSeek: Boolean) {
        val controller = castController ?: run {
            castEndTransitionInFlight = false
            return
        }
        // With an article, the target is clamped to [0, duration].
        val maximum = article?.durationMs?.coerceAtLeast(0L) ?: positionMs
        val target = positionMs.coerceIn(0L, maximum)
        castPositionMs = target
        castAnchorElapsedMs = SystemClock.elapsedRealtime()
        castPlaying = false
        playbackRequested = playAfterSeek
        syncFromPlayer()
        updateTransportSurfaces()
        castExecutor.execute {
            val result = runCatching {
                controller.seek(target)
                if (playAfterSeek) controller.play() else controller.pause()
            }
            handler.post {
                if (castController !== controller) return@post
                castEndTransitionInFlight = false
                if (result.isSuccess) {
                    castAnchorElapsedMs = SystemClock.elapsedRealtime()
                    castPlaying = playAfterSeek
                    playbackError = null
                }
                if (result.isFailure) {
                    castPlaying = false
                    playbackRequested = false
                    playbackError = "投屏失败"
                }
                syncFromPlayer()
                updateTransportSurfaces()
            }
        }
    }

    /**
     * Local end of media. In LINE_REPEAT, it counts as reaching the end of the current line. Other
     * modes count one article play and replay, advance the queue or stop, using the same rules as
     * handleCastPlaybackEnded.
     */
    private fun handlePlaybackEnded(): Boolean {
        val loaded = article ?: return false
        val current = engine ?: return false
        if (current.state.mode == PlayMode.LINE_REPEAT) {
            handleLineBoundary(loaded.subtitles[current.state.sentence])
            syncFromPlayer()
            updateTransportSurfaces()
            return true
        }
        completedArticleRepeats++
        val articleRepeatCount = PlaybackSettingsConfig.repeat(this).articleCount
        val queueAdvanceAvailable = when (current.state.mode) {
            PlayMode.SEQUENCE -> queueIndex in 0 until queue.lastIndex
            PlayMode.CHANNEL_REPEAT, PlayMode.RANDOM -> queue.size > 1
            PlayMode.ARTICLE_REPEAT, PlayMode.LINE_REPEAT -> false
        }
        when (
            RepeatRuntimePolicy.atArticleEnd(
                mode = current.state.mode,
                completedArticlePlays = completedArticleRepeats,
                configuredCount = articleRepeatCount,
                hasQueueSuccessor = queueAdvanceAvailable
            )
        ) {
            RepeatRuntimePolicy.ArticleAction.REPLAY -> {
                if (current.state.mode == PlayMode.CHANNEL_REPEAT && articleRepeatCount > 0 &&
                    completedArticleRepeats >= articleRepeatCount
                ) {
                    completedArticleRepeats = 0
                }
                player.seekTo(0L)
                if (playbackRequested) player.play()
                syncFromPlayer()
                updateTransportSurfaces()
            }

            RepeatRuntimePolicy.ArticleAction.ADVANCE_QUEUE -> {
                advanceQueue(current.state.mode)
            }

            RepeatRuntimePolicy.ArticleAction.STOP -> {
                playbackRequested = false
                player.pause()
                syncFromPlayer()
                updateTransportSurfaces()
            }
        }
        // true tells the player listener that syncing and surface updates were already handled.
        return true
    }

    /**
     * Ignored while another advance is loading or the queue is empty. SEQUENCE goes one on and
     * stops at the end, because getOrNull of the size gives null. CHANNEL_REPEAT wraps around; for
     * example, 4 entries at index 3 go to 0. RANDOM uses (index*3+1) mod size and moves one
     * further if that repeats the index; for example, size 5 at index 2 gives 7 mod 5 = 2, then 3.
     */
    private fun advanceQueue(mode: PlayMode) {
        if (queueAdvanceInFlight || queue.isEmpty()) return
        val nextIndex = when (mode) {
            PlayMode.SEQUENCE -> queueIndex + 1
            PlayMode.CHANNEL_REPEAT -> (queueIndex + 1) % queue.size
            PlayMode.RANDOM -> if (queue.size <= 1) queueIndex else {
                var value = (queueIndex * 3 + 1).mod(queue.size)
                if (value == queueIndex) value = (value + 1) % queue.size
                value
            }
            PlayMode.ARTICLE_REPEAT, PlayMode.LINE_REPEAT -> queueIndex
        }
        val target = queue.getOrNull(nextIndex) ?: run {
            Log.i(
                "DemoPlaybackQueue",
                "advance unavailable size=${queue.size} index=$queueIndex mode=$mode"
            )
            playbackRequested = false
            syncFromPlayer()
            updateTransportSurfaces()
            return
        }
        Log.i(
            "DemoPlaybackQueue",
            "advance size=${queue.size} from=$queueIndex to=$nextIndex mode=$mode"
        )
        // A captured generation lets load or a later advance void this result.
        queueAdvanceGeneration++
        val generation = queueAdvanceGeneration
        queueAdvanceInFlight = true
        recoveringMedia = true
        player.pause()
        syncFromPlayer()
        updateTransportSurfaces()
        mediaRecoveryExecutor.execute {
            val loaded = runCatching {
                // Fetches and stores the article, requires a saved session, resolves its media,
                // then rebuilds subtitles with the split-long-sentences setting. The segmented
                // article is played, while the article as fetched is what gets stored.
                val loadedArticle = OfficialArticleClient.load(target.articleId, target.title)
                ArticleStore.save(this, loadedArticle)
                val session = AuthStore(this).load() ?: error("missing session")
                val loadedMedia = OfficialMediaResolver.resolve(loadedArticle.uuid, session)
                val runtimeArticle = SubtitleSegmenter.transform(
                    loadedArticle,
                    PlaybackSettingsConfig.listening(this).splitLongSentences
                )
                Triple(loadedArticle, runtimeArticle, loadedMedia)
            }
            handler.post {
                if (generation != queueAdvanceGeneration) return@post
                queueAdvanceInFlight = false
                recoveringMedia = false
                if (loaded.isSuccess) {
                    val value = loaded.getOrThrow()
                    // Runs while article and engine still hold the outgoing article, so its
                    // progress and listening time go to the right id.
                    saveProgress()
                    article = value.second
                    media = value.third
                    queueIndex = nextIndex
                    articleOpenedAtLocal = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                    automaticRecoveryAttempts = 0
                    lastRecoveryProgressMs = 0L
                    completedLineRepeats = 0
                    completedArticleRepeats = 0
                    translationSpeaker.cancel()
                    playbackError = null
                    val previousSpeed = engine?.state?.speed ?: 1f
                    val previousSkip = engine?.state?.skipBackground == true
                    // The next article starts at 0, keeping the previous mode, speed and skip
                    // flag, and the clamped origin repeat count.
                    val newEngine = PlaybackEngine(value.second, initialPositionMs = 0L)
                    newEngine.setMode(mode)
                    newEngine.setSpeed(previousSpeed)
                    newEngine.setRepeatCount(
                        PlaybackSettingsConfig.repeat(this).originCount.coerceIn(1, 10)
                    )
                    if (previousSkip) newEngine.toggleSkipBackground()
                    engine = newEngine
                    player.setPlaybackSpeed(previousSpeed)
                    playbackRequested = true
                    val activeCast = castController
                    // When casting, the local player is loaded but not resumed, and the device is
                    // switched to the new URL instead.
                    replacePlayerMedia(
                        value.second,
                        value.third,
                        startPositionMs = 0L,
                        resume = activeCast == null
                    )
                    lastNotificationSentence = -1
                    lastMetadataSentence = -1
                    updateMetadata()
                    if (activeCast == null) {
                        castEndTransitionInFlight = false
                        syncFromPlayer()
                        updateTransportSurfaces()
                    } else {
                        // Recovering shows again and end detection is suspended while the device
                        // switches to the new media. Both flags are cleared when its result is
                        // posted, even if the controller has been replaced by then.
                        recoveringMedia = true
                        castEndTransitionInFlight = true
                        castPlaying = false
                        castPositionMs = 0L
                        castAnchorElapsedMs = SystemClock.elapsedRealtime()
                        syncFromPlayer()
                        updateTransportSurfaces()
                        castExecutor.execute {
                            val replacement = runCatching {
                                activeCast.setTransportUri(value.third.url)
                                activeCast.play()
                            }
                            handler.post {
                                recoveringMedia = false
                                castEndTransitionInFlight = false
                                if (castController !== activeCast) {
                                    syncFromPlayer()
                                    updateTransportSurfaces()
                                    return@post
                                }
                                if (replacement.isSuccess) {
                                    castPositionMs = 0L
                                    castAnchorElapsedMs = SystemClock.elapsedRealtime()
                                    castPlaying = true
                                    playbackRequested = true
                                    playbackError = null
                                }
                                if (replacement.isFailure) {
                                    castPlaying = false
                                    playbackRequested = false
                                    playbackError = "频道下一篇投屏失败，请点播放重试"
                                }
                                syncFromPlayer()
                                updateTransportSurfaces()
                            }
                        }
                    }
                } else {
                    playbackRequested = false
                    castEndTransitionInFlight = false
                    playbackError = "频道下一篇载入失败，请点播放重试"
                    syncFromPlayer()
                    updateTransportSurfaces()
                }
            }
        }
    }

    /**
     * Posts the current notification as the foreground notification and records that the service
     * is now foreground.
     */
    private fun showForegroundNotification() {
        val notification = buildNotification()
        startForeground(NOTIFICATION_ID, notification)
        foreground = true
    }

    /**
     * The notification is only reposted while it is the foreground one. The session is always
     * updated.
     */
    private fun updateTransportSurfaces() {
        updateMediaSession()
        if (foreground) notificationManager.notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * The title shows the current line according to the bluetoothSubtitles setting: translation,
     * both joined by two spaces, or origin by default. A blank line falls back to the article
     * title, which is also set as the artist.
     */
    private fun updateMetadata() {
        val loaded = article ?: return
        val subtitle = loaded.subtitles.getOrNull(state.sentence)
        val subtitleMode = PlaybackSettingsConfig.listening(this).bluetoothSubtitles
        val subtitleText = when (subtitleMode) {
            "译文" -> subtitle?.translation
            "原文+译文" -> subtitle?.let { "${it.origin}  ${it.translation}" }
            else -> subtitle?.origin
        }
        mediaSession.setMetadata(
            MediaMetadata.Builder()
                .putString(
                    MediaMetadata.METADATA_KEY_TITLE,
                    subtitleText?.takeIf { it.isNotBlank() } ?: loaded.title
                )
                .putString(MediaMetadata.METADATA_KEY_ARTIST, loaded.title)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, loaded.durationMs)
                .build()
        )
    }

    private fun updateMediaSession() {
        // An error takes priority, then recovery or buffering with play requested, then playing.
        // Buffering while paused therefore reports PAUSED.
        val platformState = when {
            playbackError != null -> android.media.session.PlaybackState.STATE_ERROR
            state.recovering || (state.buffering && state.playRequested) ->
                android.media.session.PlaybackState.STATE_BUFFERING
            state.playing -> android.media.session.PlaybackState.STATE_PLAYING
            else -> android.media.session.PlaybackState.STATE_PAUSED
        }
        val actions = android.media.session.PlaybackState.ACTION_PLAY or
            android.media.session.PlaybackState.ACTION_PAUSE or
            android.media.session.PlaybackState.ACTION_PLAY_PAUSE or
            android.media.session.PlaybackState.ACTION_SEEK_TO or
            android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
            android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
            android.media.session.PlaybackState.ACTION_STOP
        // The position and speed are stored with the update time, so controllers can extrapolate
        // between the once-per-second updates.
        mediaSession.setPlaybackState(
            android.media.session.PlaybackState.Builder()
                .setActions(actions)
                .setState(platformState, state.positionMs, state.speed)
                .setBufferedPosition(
                    if (this::player.isInitialized) player.bufferedPosition.coerceAtLeast(0L) else 0L
                )
                .also { builder -> playbackError?.let { builder.setErrorMessage(it) } }
                .build()
        )
    }

    /**
     * The status text prefers the lock hint, then the current line when subtitles are enabled,
     * then source, mode and speed. While the overlay is locked, tapping the notification unlocks
     * it instead of opening MainActivity. Compact view shows previous, play/pause and next.
     */
    @Suppress("DEPRECATION")
    private fun buildNotification(): Notification {
        val loaded = article
        val listening = PlaybackSettingsConfig.listening(this)
        val lockScreen = PlaybackSettingsConfig.lockScreen(this)
        val desktopSubtitleLocked = desktopSubtitleOverlay.isLocked
        val subtitle = loaded?.subtitles?.getOrNull(state.sentence)
        val statusText = when {
            desktopSubtitleLocked -> "桌面字幕已锁定，点击此处解锁"
            listening.notificationSubtitles && subtitle != null -> subtitle.origin
            loaded != null -> "${loaded.source} · ${state.mode.label} · ${formatSpeed(state.speed)}"
            else -> "等待载入原版文章"
        }
        // Only lock-screen style 2 with the lock screen enabled also colourises the notification.
        val accentColor = when (lockScreen.style) {
            1 -> 0xFF263238.toInt()
            2 -> 0xFF4B63FF.toInt()
            else -> 0xFFEEF1FF.toInt()
        }
        val contentIntent = if (desktopSubtitleLocked) {
            PendingIntent.getService(
                this,
                5,
                Intent(this, DemoMediaPlayerService::class.java)
                    .setAction(ACTION_UNLOCK_DESKTOP_SUBTITLES),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } else {
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        }
        val builder = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(loaded?.title ?: "每日英语听力")
            .setContentText(statusText)
            .setContentIntent(contentIntent)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(
                if (lockScreen.enabled) Notification.VISIBILITY_PUBLIC
                else Notification.VISIBILITY_PRIVATE
            )
            .setColor(accentColor)
            .setColorized(lockScreen.enabled && lockScreen.style == 2)
            .setOnlyAlertOnce(true)
            .setOngoing(state.playRequested)
            .addAction(
                notificationAction(
                    android.R.drawable.ic_media_previous,
                    "上一句",
                    ACTION_PREVIOUS,
                    1
                )
            )
            .addAction(
                notificationAction(
                    if (state.playRequested) android.R.drawable.ic_media_pause
                    else android.R.drawable.ic_media_play,
                    if (state.playRequested) "暂停" else "播放",
                    ACTION_TOGGLE,
                    2
                )
            )
            .addAction(
                notificationAction(android.R.drawable.ic_media_next, "下一句", ACTION_NEXT, 3)
            )
            .addAction(
                notificationAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    "关闭",
                    ACTION_STOP,
                    4
                )
            )
            .setStyle(
                Notification.MediaStyle()
                    .setMediaSession(mediaSession.sessionToken)
                    .setShowActionsInCompactView(0, 1, 2)
            )
        // The unlock action is added after the four standard ones, so the compact indices 0, 1 and
        // 2 stay fixed.
        if (desktopSubtitleLocked) {
            builder.addAction(
                notificationAction(
                    android.R.drawable.ic_lock_lock,
                    "解锁桌面字幕",
                    ACTION_UNLOCK_DESKTOP_SUBTITLES,
                    5
                )
            )
        }
        return builder.build()
    }

    // Shows a persistent unlock notification while the desktop subtitles are locked.
    @Suppress("DEPRECATION")
    private fun updateDesktopLockNotification() {
        // Uses its own id, so it sits beside the transport notification, and is cancelled as soon
        // as the overlay unlocks.
        if (!desktopSubtitleOverlay.isLocked) {
            notificationManager.cancel(DESKTOP_LOCK_NOTIFICATION_ID)
            return
        }
        val unlockIntent = PendingIntent.getService(
            this,
            6,
            Intent(this, DemoMediaPlayerService::class.java)
                .setAction(ACTION_UNLOCK_DESKTOP_SUBTITLES),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        notificationManager.notify(
            DESKTOP_LOCK_NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("每日英语听力")
                .setContentText("桌面字幕已锁定，点击此处解锁")
                .setContentIntent(unlockIntent)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .addAction(
                    notificationAction(
                        android.R.drawable.ic_lock_lock,
                        "解锁桌面字幕",
                        ACTION_UNLOCK_DESKTOP_SUBTITLES,
                        6
                    )
                )
                .build()
        )
    }

    /**
     * Every action is a service intent handled by onStartCommand. Each call site passes its own
     * request code.
     */
    private fun notificationAction(
        icon: Int,
        title: String,
        action: String,
        requestCode: Int
    ) = Notification.Action.Builder(
        icon,
        title,
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, DemoMediaPlayerService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
    ).build()

    /**
     * One decimal place in US format, rounded half up, so 1.25 gives "1.3×".
     */
    private fun formatSpeed(speed: Float): String = String.format(Locale.US, "%.1f×", speed)

    /**
     * Compares the snapshot with the last one using ==, so repeated calls with unchanged state
     * reach no listener.
     */
    private fun emit() {
        val snapshot = state
        if (snapshot == lastEmittedState) return
        lastEmittedState = snapshot
        listeners.forEach { it(snapshot) }
    }

    /**
     * Marks the audio as media speech. Audio focus is handled by the player unless allowMixedAudio
     * is on, in which case other apps' audio keeps playing alongside.
     */
    private fun applyAudioPolicy(target: ExoPlayer) {
        target.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                .build(),
            !PlaybackSettingsConfig.listening(this).allowMixedAudio
        )
    }

    /**
     * Clears an expired timer even when nothing plays, so it cannot stop a later session. Stops
     * only when play is requested.
     */
    private fun enforceSleepTimer(): Boolean {
        if (!PlaybackSettingsConfig.sleepTimerExpired(this)) return false
        PlaybackSettingsConfig.clearSleepTimer(this)
        if (!playbackRequested) return false
        stopPlayback()
        return true
    }

    /**
     * Resets the player to exactly one item that starts at the given position, and prepares it.
     * Play only starts when resume is true.
     */
    private fun replacePlayerMedia(
        article: TingArticle,
        media: OfficialMedia,
        startPositionMs: Long,
        resume: Boolean
    ) {
        player.stop()
        player.clearMediaItems()
        player.setMediaItem(
            MediaItem.Builder()
                .setUri(media.url)
                .setMimeType(media.mimeType)
                .setMediaMetadata(
                    androidx.media3.common.MediaMetadata.Builder()
                        .setTitle(article.title)
                        .setArtist(article.source)
                        .build()
                )
                .build(),
            startPositionMs.coerceAtLeast(0L)
        )
        player.prepare()
        if (resume) player.play()
    }

    /**
     * Offline media cannot be re-resolved, so it fails at once. With a recovery already in flight,
     * the call returns. Automatic attempts stop at MAX_AUTOMATIC_MEDIA_RECOVERIES until progress
     * renews the budget: attempts go 0 to 1 to 2, and the next stall reports an error. Success
     * re-resolves the media with the saved session and resumes from the captured position.
     */
    private fun requestMediaRecovery(manual: Boolean) {
        val loaded = article ?: return
        val loadedMedia = media
        if (loadedMedia?.isOffline == true) {
            playbackRequested = false
            playbackError = "离线文件不可用，请重新下载"
            recoveringMedia = false
            mediaRecoveryInFlight = false
            syncFromPlayer()
            updateTransportSurfaces()
            return
        }
        if (mediaRecoveryInFlight) return
        if (manual) {
            automaticRecoveryAttempts = 0
        }
        if (automaticRecoveryAttempts >= MAX_AUTOMATIC_MEDIA_RECOVERIES) {
            playbackRequested = false
            playbackError = "原版媒体持续缓冲，请点播放重试"
            recoveringMedia = false
            syncFromPlayer()
            updateTransportSurfaces()
            return
        }
        automaticRecoveryAttempts += 1
        mediaRecoveryInFlight = true
        recoveringMedia = true
        playbackError = null
        val articleId = loaded.uuid
        // Captured before the async work, since the player position may move or reset before the
        // result arrives.
        val resumePosition = player.currentPosition.coerceAtLeast(0L)
        syncFromPlayer()
        updateTransportSurfaces()
        mediaRecoveryExecutor.execute {
            val result = runCatching {
                val session = AuthStore(this).load() ?: error("missing session")
                OfficialMediaResolver.resolve(articleId, session)
            }
            handler.post {
                // A result for an article that is no longer loaded only clears the flags.
                if (article?.uuid != articleId) {
                    mediaRecoveryInFlight = false
                    recoveringMedia = false
                    return@post
                }
                mediaRecoveryInFlight = false
                recoveringMedia = false
                if (result.isSuccess) {
                    val resolved = result.getOrThrow()
                    media = resolved
                    playbackError = null
                    // Resumes only if play is still requested and no cast took over in the
                    // meantime.
                    replacePlayerMedia(loaded, resolved, resumePosition, playbackRequested && castController == null)
                    stallDetector.reset(SystemClock.elapsedRealtime(), resumePosition)
                    syncFromPlayer()
                    updateTransportSurfaces()
                } else {
                    playbackRequested = false
                    playbackError = "原版媒体恢复失败，请点播放重试"
                    syncFromPlayer()
                    updateTransportSurfaces()
                }
            }
        }
    }

    /**
     * Any player state not listed maps to IDLE.
     */
    private fun Player.playbackPhase(): PlaybackPhase = when (playbackState) {
        Player.STATE_IDLE -> PlaybackPhase.IDLE
        Player.STATE_BUFFERING -> PlaybackPhase.BUFFERING
        Player.STATE_READY -> PlaybackPhase.READY
        Player.STATE_ENDED -> PlaybackPhase.ENDED
        else -> PlaybackPhase.IDLE
    }

    /**
     * Saves the position locally, records the playback with pending listening time, and queues the
     * cloud change. pendingListeningMs is read by enqueueCloudProgress before it is zeroed here,
     * then the widget is refreshed.
     */
    private fun saveProgress() {
        val loaded = article ?: return
        val current = engine?.state ?: return
        ProgressStore(this).save(loaded.uuid, current.positionMs)
        LearningStore(this).recordPlayback(loaded, current.positionMs, pendingListeningMs)
        enqueueCloudProgress(loaded.uuid, current.positionMs, loaded.durationMs)
        pendingListeningMs = 0L
        DemoListeningWidgetProvider.refresh(this)
    }

    /**
     * Nothing is queued without listening time. Whole seconds are sent, so 2,950 ms counts as 2.
     * The played percentage is a fraction: 30,000 of 120,000 gives 0.25. The change is queued even
     * without a session, but pushed only when the session allows official API calls.
     */
    private fun enqueueCloudProgress(articleId: String, positionMs: Long, durationMs: Long) {
        val listenedMs = pendingListeningMs
        if (listenedMs <= 0L) return
        val seconds = listenedMs / 1_000L
        val progress = CloudProgressStore(this)
        progress.enqueueChange(
            articleId = articleId,
            durationSeconds = seconds.toInt(),
            playSeconds = seconds.toInt(),
            readSeconds = 0,
            reciteSeconds = 0,
            playedPercent = if (durationMs > 0L) positionMs.toDouble() / durationMs else 0.0,
            openTimeLocal = articleOpenedAtLocal
        )
        val session = AuthStore(this).load() ?: return
        if (!session.canCallOfficialApis()) return
        cloudProgressExecutor.execute { progress.tryPush(session) }
    }

    private fun stopPlayback() {
        // Stops casting first, so the local player takes over the cast position before progress is
        // saved.
        stopCasting()
        playbackRequested = false
        translationSpeaker.cancel()
        player.pause()
        overlayStopped = true
        desktopSubtitleOverlay.dismiss()
        // Syncs before saving, so the stored position is current. The explicit emit is a no-op
        // when sync already sent the same state.
        syncFromPlayer()
        saveProgress()
        updateMediaSession()
        emit()
        if (foreground) stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        // Bound clients still keep the service alive after stopSelf.
        stopSelf()
    }

    override fun onDestroy() {
        saveProgress()
        // unregisterReceiver throws if the receiver is not registered, so the failure is
        // swallowed.
        runCatching { unregisterReceiver(screenReceiver) }
        if (this::translationSpeaker.isInitialized) translationSpeaker.cancel()
        // The device stop is submitted before the executors shut down. shutdown still runs tasks
        // that were already submitted.
        castController?.let { controller -> castExecutor.execute { runCatching { controller.stop() } } }
        castController = null
        castDevice = null
        if (this::desktopSubtitleOverlay.isInitialized) desktopSubtitleOverlay.dismiss()
        if (this::notificationManager.isInitialized) notificationManager.cancel(DESKTOP_LOCK_NOTIFICATION_ID)
        cloudProgressExecutor.shutdown()
        mediaRecoveryExecutor.shutdown()
        castExecutor.shutdown()
        handler.removeCallbacks(tick)
        if (this::player.isInitialized) {
            player.removeListener(playerListener)
            player.release()
        }
        if (this::mediaSession.isInitialized) {
            mediaSession.isActive = false
            mediaSession.release()
        }
        super.onDestroy()
    }

    /**
     * The two notification ids differ, so the transport and unlock notifications can be shown
     * together.
     */
    companion object {
        private const val NOTIFICATION_ID = 501
        private const val CHANNEL_ID = "daily_original_playback"
        private const val ACTION_TOGGLE = "com.ralrerel.demo.action.TOGGLE"
        private const val ACTION_PREVIOUS = "com.ralrerel.demo.action.PREVIOUS"
        private const val ACTION_NEXT = "com.ralrerel.demo.action.NEXT"
        private const val ACTION_STOP = "com.ralrerel.demo.action.STOP"
        private const val ACTION_KEEP_ALIVE = "com.ralrerel.demo.action.KEEP_ALIVE"
        private const val ACTION_UNLOCK_DESKTOP_SUBTITLES = "com.ralrerel.demo.action.UNLOCK_DESKTOP_SUBTITLES"
        private const val DESKTOP_LOCK_NOTIFICATION_ID = 502
        /**
         * Automatic recoveries allowed without progress; once reached, playback stops with an
         * error until the user presses play.
         */
        private const val MAX_AUTOMATIC_MEDIA_RECOVERIES = 2
        private const val MEDIA_SESSION_PROGRESS_INTERVAL_MS = 1_000L
        private const val RECOVERY_PROGRESS_RESET_MS = 1_000L
        /**
         * Accepts any whole string of exactly 36 hex digits and dashes, in either case.
         */
        private val CANONICAL_UUID = Regex("[0-9a-fA-F-]{36}")
    }
}

/*
 * Plays pronunciation audio fetched online for a word or phrase, where only the newest request is
 * allowed to play. A generation counter is bumped by each accepted speak and by each stop, and
 * every later step checks it before acting. speak trims the text, checks the settings, posts
 * Loading and fetches audio on one background thread using the stored session. Back on the main
 * looper, the result is either played or reported as a failure. play gives ownership of one
 * MediaPlayer to activePlayer, and each listener checks both the generation and that player's
 * identity so that an outdated player releases itself.
 */
package com.ralrerel.demo.settings

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.OfficialSpeechClient
import com.ralrerel.demo.network.OfficialSpeechException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Fetches and plays official online pronunciation audio; a newer request or [stop] supersedes earlier ones. */
object PronunciationEngine {
    private const val TAG = "OfficialPronunciation"
    /**
     * Handler on the main looper: player setup, release and every onStatus call run here.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single daemon thread, so fetches run one at a time in submission order and do not keep the
     * process alive.
     */
    private val network: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "official-speech").apply { isDaemon = true }
    }

    private var activePlayer: MediaPlayer? = null
    /**
     * Request token. For example, speak takes 5, then stop makes it 6, so the fetch result tagged
     * 5 is dropped.
     */
    private var generation = 0L

    /**
     * Returns true once a fetch is queued and false for blank text or when auto-play is off and
     * force is false; an empty sourceOrder makes first() throw.
     */
    @Synchronized
    fun speak(
        context: Context,
        text: String,
        force: Boolean = false,
        onStatus: ((PronunciationStatus) -> Unit)? = null,
    ): Boolean {
        val clean = text.trim()
        if (clean.isBlank()) return false
        val settings = PlaybackSettingsConfig.pronunciation(context)
        if (!force && !settings.autoAfterLookup) return false
        val source = settings.sourceOrder.first()
        val expected = ++generation
        // Posted instead of called directly because speak may run off the main thread, and
        // releasePlayer touches activePlayer.
        main.post { releasePlayer() }
        main.post { onStatus?.invoke(PronunciationStatus.Loading(source)) }
        val app = context.applicationContext
        network.execute {
            // A missing session and any fetch exception both become a failed Result rather than
            // escaping the executor thread.
            val result = runCatching {
                val session = AuthStore(app).load() ?: error("missing authenticated session")
                OfficialSpeechClient.fetch(session, clean, source, app.cacheDir)
            }
            main.post {
                // A newer speak or a stop during the fetch makes this result stale, so it is
                // neither played nor reported.
                if (!isCurrent(expected)) return@post
                result.onSuccess { audio ->
                    play(
                        app,
                        audio.file.absolutePath,
                        audio.sourceTitle,
                        audio.fromCache,
                        PlaybackSettingsConfig.ttsRate(settings.speedStep),
                        settings.repeat,
                        settings.earpiece,
                        expected,
                        onStatus,
                    )
                }
                // Only an OfficialSpeechException message reaches the user; other errors get the
                // fixed fallback, and only the exception type is logged.
                result.onFailure { error ->
                    val message = (error as? OfficialSpeechException)?.message
                        ?: "官方在线发音不可用，请检查登录和网络"
                    Log.w(TAG, "state=failed source=$source type=${error.javaClass.simpleName}")
                    onStatus?.invoke(PronunciationStatus.Failed(message))
                    Toast.makeText(app, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        return true
    }

    @Synchronized
    fun stop() {
        // Invalidates queued fetch results and any listeners of the current player.
        generation += 1
        main.post { releasePlayer() }
    }

    private fun play(
        context: Context,
        path: String,
        sourceTitle: String,
        fromCache: Boolean,
        speed: Float,
        repeat: Boolean,
        earpiece: Boolean,
        expected: Long,
        onStatus: ((PronunciationStatus) -> Unit)?,
    ) {
        if (!isCurrent(expected)) return
        releasePlayer()
        // Total number of starts: 2 when repeat is on, otherwise 1.
        var remainingPlays = if (repeat) 2 else 1
        val player = MediaPlayer()
        activePlayer = player
        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(if (earpiece) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build(),
            )
            player.setDataSource(path)
            // Starts playback once prepareAsync finishes, unless this player has been replaced or
            // invalidated in the meantime.
            player.setOnPreparedListener { mediaPlayer ->
                if (!isCurrent(expected) || activePlayer !== mediaPlayer) {
                    mediaPlayer.release()
                    return@setOnPreparedListener
                }
                runCatching {
                    // Speed is clamped, so 2.5 plays at 2.0; failures here are ignored and
                    // playback starts at normal speed.
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(speed.coerceIn(0.5f, 2.0f))
                }
                remainingPlays -= 1
                mediaPlayer.start()
                Log.i(TAG, "state=playing source=$sourceTitle cache=$fromCache")
                onStatus?.invoke(PronunciationStatus.Playing(sourceTitle, fromCache))
            }
            player.setOnCompletionListener { mediaPlayer ->
                if (!isCurrent(expected) || activePlayer !== mediaPlayer) {
                    releasePlayer(mediaPlayer)
                    return@setOnCompletionListener
                }
                // With repeat on, the first completion sees 1 remaining and restarts after 220 ms.
                // The delayed runnable checks identity again so that a release in between prevents
                // the restart.
                if (remainingPlays > 0) {
                    remainingPlays -= 1
                    mediaPlayer.seekTo(0)
                    main.postDelayed({ if (activePlayer === mediaPlayer) mediaPlayer.start() }, 220)
                } else {
                    releasePlayer(mediaPlayer)
                }
            }
            player.setOnErrorListener { mediaPlayer, what, extra ->
                if (activePlayer === mediaPlayer && isCurrent(expected)) {
                    Log.w(TAG, "state=playback_failed code=$what/$extra")
                    val message = "官方发音音频无法播放"
                    onStatus?.invoke(PronunciationStatus.Failed(message))
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }
                releasePlayer(mediaPlayer)
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            releasePlayer(player)
            val message = "官方发音音频无法播放"
            onStatus?.invoke(PronunciationStatus.Failed(message))
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Reads generation under the same lock that speak and stop use to write it.
     */
    @Synchronized private fun isCurrent(expected: Long): Boolean = generation == expected
    /**
     * Releases the given player or the active one. Each call is guarded so that a wrong-state
     * exception cannot skip release(), and activePlayer is cleared only if it is that same player.
     */
    private fun releasePlayer(specific: MediaPlayer? = null) {
        val player = specific ?: activePlayer ?: return
        runCatching { player.stop() }
        runCatching { player.reset() }
        runCatching { player.release() }
        if (activePlayer === player) activePlayer = null
    }
}

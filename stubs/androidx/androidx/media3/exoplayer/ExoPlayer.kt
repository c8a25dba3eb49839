// Stand-in for androidx.media3.exoplayer.ExoPlayer: decodes and sounds nothing; it opens the media (http(s) or file) off the main thread, takes the length from a WAV header or an MP4 movie header (else C.TIME_UNSET), runs the position on the clock at the set speed, and reports state, the end and open errors to listeners on the main looper.
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.FileNotFoundException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ExoPlayer private constructor() : Player {
    class Builder(context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private var mediaItem: MediaItem? = null
    private var state = Player.STATE_IDLE
    private var playWhenReady = false
    private var speed = 1f
    private var error: PlaybackException? = null
    private var durationMs = C.TIME_UNSET
    // The position at anchorMs (elapsedRealtime); while playing it runs on from there.
    private var positionMs = 0L
    private var anchorMs = 0L
    // An open whose number is no longer current (replaced, stopped, released) is dropped.
    private var generation = 0
    private val reachEnd = Runnable {
        change {
            if (repeatMode == Player.REPEAT_MODE_OFF) {
                positionMs = durationMs
                state = Player.STATE_ENDED
            } else {
                positionMs = 0L
            }
        }
    }

    override val currentPosition: Long
        get() {
            val run = if (isPlaying) ((SystemClock.elapsedRealtime() - anchorMs) * speed).toLong() else 0L
            return if (durationMs == C.TIME_UNSET) positionMs + run else (positionMs + run).coerceAtMost(durationMs)
        }
    override val playbackState: Int get() = state
    override val mediaItemCount: Int get() = if (mediaItem == null) 0 else 1
    override val playerError: PlaybackException? get() = error
    override val isPlaying: Boolean get() = state == Player.STATE_READY && playWhenReady
    override val duration: Long get() = durationMs
    // Once the media is open all of it counts as available; nothing is held in memory.
    override val bufferedPosition: Long
        get() = if (state == Player.STATE_READY && durationMs != C.TIME_UNSET) durationMs else currentPosition
    override val bufferedPercentage: Int
        get() = if (durationMs == C.TIME_UNSET || durationMs <= 0L) 0 else (bufferedPosition * 100 / durationMs).toInt().coerceIn(0, 100)
    override var repeatMode: Int = Player.REPEAT_MODE_OFF

    // No sound is made, so there is no audio focus to hold and no output to become noisy.
    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = Unit

    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = Unit

    override fun addListener(listener: Player.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        listeners.remove(listener)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) = change {
        this.mediaItem = mediaItem
        positionMs = startPositionMs.coerceAtLeast(0L)
        durationMs = C.TIME_UNSET
        error = null
        if (state != Player.STATE_IDLE) open()
    }

    override fun clearMediaItems() = change {
        generation++
        mediaItem = null
        positionMs = 0L
        durationMs = C.TIME_UNSET
        if (state != Player.STATE_IDLE) state = Player.STATE_ENDED
    }

    override fun prepare() {
        if (state != Player.STATE_IDLE) return
        change {
            error = null
            if (mediaItem == null) state = Player.STATE_ENDED else open()
        }
    }

    override fun play() = change { playWhenReady = true }

    override fun pause() = change { playWhenReady = false }

    override fun stop() = change {
        generation++
        state = Player.STATE_IDLE
    }

    override fun seekTo(positionMs: Long) = change {
        this.positionMs = if (durationMs == C.TIME_UNSET) positionMs.coerceAtLeast(0L) else positionMs.coerceIn(0L, durationMs)
        // A seek re-buffers: the media is opened again before it is READY.
        if (state == Player.STATE_READY || state == Player.STATE_ENDED) open()
    }

    override fun setPlaybackSpeed(speed: Float) = change { this.speed = speed }

    override fun release() {
        generation++
        handler.removeCallbacks(reachEnd)
        listeners.clear()
        state = Player.STATE_IDLE
        playWhenReady = false
    }

    /** Applies [block] with the position frozen first, then tells listeners and re-times the end. */
    private inline fun change(block: () -> Unit) {
        positionMs = currentPosition
        anchorMs = SystemClock.elapsedRealtime()
        val oldState = state
        val wasPlaying = isPlaying
        block()
        val newState = state
        val playing = isPlaying
        if (newState != oldState) notify { it.onPlaybackStateChanged(newState) }
        if (playing != wasPlaying) notify { it.onIsPlayingChanged(playing) }
        handler.removeCallbacks(reachEnd)
        if (playing && durationMs != C.TIME_UNSET) {
            handler.postDelayed(reachEnd, ((durationMs - positionMs) / speed).toLong().coerceAtLeast(0L))
        }
    }

    private fun notify(event: (Player.Listener) -> Unit) {
        handler.post { listeners.forEach(event) }
    }

    /** Goes BUFFERING and opens the media on a worker thread; READY or an error follows on the main looper. */
    private fun open() {
        state = Player.STATE_BUFFERING
        val id = ++generation
        val uri = mediaItem?.uri
        thread(isDaemon = true, name = "ExoPlayer-open") {
            val length: Long
            val failure: PlaybackException?
            try {
                length = lengthOf(uri)
                failure = null
            } catch (e: Exception) {
                val cause = e as? PlaybackException
                    ?: PlaybackException(e.message, e, if (e is FileNotFoundException) ERROR_FILE_NOT_FOUND else ERROR_IO)
                handler.post { if (id == generation) fail(cause) }
                return@thread
            }
            handler.post {
                if (id == generation) change {
                    durationMs = length
                    state = Player.STATE_READY
                }
            }
        }
    }

    private fun fail(cause: PlaybackException) = change {
        error = cause
        state = Player.STATE_IDLE
        notify { it.onPlayerError(cause) }
    }

    private fun lengthOf(uri: String?): Long {
        val connection = URL(uri ?: throw FileNotFoundException("no media URI")).openConnection()
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            if (connection is HttpURLConnection && connection.responseCode >= 400) {
                throw PlaybackException("HTTP ${connection.responseCode} for $uri", null, ERROR_BAD_HTTP_STATUS)
            }
            return connection.getInputStream().use { mediaLengthMs(DataInputStream(BufferedInputStream(it))) }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    /** An MP4 file (its first box is ftyp) gives its length in moov/mvhd; anything else is read as WAV. */
    private fun mediaLengthMs(input: DataInputStream): Long {
        input.mark(8)
        val head = ByteArray(8)
        val read = input.read(head)
        input.reset()
        return if (read == 8 && String(head, 4, 4, Charsets.US_ASCII) == "ftyp") mp4LengthMs(input) else wavLengthMs(input)
    }

    /** The movie header's duration over its time scale; C.TIME_UNSET without one. */
    private fun mp4LengthMs(input: DataInputStream): Long {
        try {
            var end = Long.MAX_VALUE // the end of the box whose children are read
            var at = 0L
            while (at < end) {
                val size = input.readInt().toLong() and 0xFFFFFFFFL
                val type = String(ByteArray(4).also { input.readFully(it) }, Charsets.US_ASCII)
                at += 8
                when (type) {
                    "moov" -> end = at + size - 8
                    "mvhd" -> {
                        input.readFully(ByteArray(12)) // version, flags, creation and modification times (version 0)
                        val scale = input.readInt().toLong()
                        val duration = input.readInt().toLong() and 0xFFFFFFFFL
                        return if (scale > 0) duration * 1000 / scale else C.TIME_UNSET
                    }
                    else -> {
                        var left = size - 8
                        while (left > 0) left -= input.skip(left).takeIf { it > 0 } ?: (input.readByte().let { 1L })
                        at += size - 8
                    }
                }
            }
        } catch (e: EOFException) {
        }
        return C.TIME_UNSET
    }

    /** The length a RIFF/WAVE header gives (data size over the fmt byte rate); C.TIME_UNSET for other media. */
    private fun wavLengthMs(input: DataInputStream): Long {
        fun tag() = String(ByteArray(4).also { input.readFully(it) }, Charsets.US_ASCII)
        fun le32() = Integer.reverseBytes(input.readInt()).toLong() and 0xFFFFFFFFL
        fun skip(count: Long) {
            var left = count
            while (left > 0) {
                val skipped = input.skip(left)
                if (skipped > 0) left -= skipped else { input.readByte(); left-- }
            }
        }
        try {
            if (tag() != "RIFF") return C.TIME_UNSET
            le32()
            if (tag() != "WAVE") return C.TIME_UNSET
            var byteRate = 0L
            while (true) {
                val id = tag()
                val size = le32()
                when (id) {
                    "fmt " -> {
                        skip(8) // format, channels, sample rate
                        byteRate = le32()
                        skip(size - 12 + (size and 1))
                    }
                    "data" -> return if (byteRate > 0) size * 1000 / byteRate else C.TIME_UNSET
                    else -> skip(size + (size and 1))
                }
            }
        } catch (e: EOFException) {
            return C.TIME_UNSET
        }
    }

    private companion object {
        // The library's PlaybackException codes for these failures.
        const val ERROR_IO = 2000
        const val ERROR_BAD_HTTP_STATUS = 2004
        const val ERROR_FILE_NOT_FOUND = 2005
    }
}

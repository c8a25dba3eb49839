// Stand-in for androidx.media3.common.Player: the interface and listener the app calls, with the library's constant values.
package androidx.media3.common

/**
 * Keeps only the calls, listener callbacks and constants used here; media3's real Player interface
 * declares many more.
 */
interface Player {
    val currentPosition: Long
    val playbackState: Int
    val mediaItemCount: Int
    val playerError: PlaybackException?
    val isPlaying: Boolean
    val duration: Long
    val bufferedPercentage: Int
    val bufferedPosition: Long
    var repeatMode: Int

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long)
    fun clearMediaItems()
    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun seekTo(positionMs: Long)
    fun setPlaybackSpeed(speed: Float)
    fun release()

    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4
        const val REPEAT_MODE_OFF = 0
    }
}

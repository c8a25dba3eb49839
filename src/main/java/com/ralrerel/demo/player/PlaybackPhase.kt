/*
 * Phases of the underlying player that PlaybackRecoveryPolicy maps to start actions.
 */
package com.ralrerel.demo.player

internal enum class PlaybackPhase {
    IDLE,
    BUFFERING,
    READY,
    ENDED
}

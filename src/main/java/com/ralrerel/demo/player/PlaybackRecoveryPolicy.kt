/*
 * Chooses how a play request starts from the player's phase: prepare when idle, restart when
 * ended, otherwise plain resume.
 */
package com.ralrerel.demo.player

internal object PlaybackRecoveryPolicy {
    fun actionForStart(phase: PlaybackPhase): PlaybackStartAction {
        return when (phase) {
            PlaybackPhase.IDLE -> PlaybackStartAction.PREPARE_AND_RESUME
            PlaybackPhase.ENDED -> PlaybackStartAction.RESTART_AND_RESUME
            PlaybackPhase.BUFFERING,
            PlaybackPhase.READY -> PlaybackStartAction.RESUME
        }
    }
}

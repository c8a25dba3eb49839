/*
 * Actions a play request can take, chosen by PlaybackRecoveryPolicy from the player's phase.
 */
package com.ralrerel.demo.player

enum class PlaybackStartAction {
    RESUME,
    PREPARE_AND_RESUME,
    RESTART_AND_RESUME
}

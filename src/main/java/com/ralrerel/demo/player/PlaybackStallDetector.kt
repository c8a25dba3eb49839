/*
 * Decides, from repeated position samples, when a stream that was asked to play and is stuck
 * buffering needs a recovery attempt. Progress is measured against the position and time stored by
 * the last reset. A recovery fires after thresholdMs of buffering without meaningful progress, at
 * most maxRecoveriesWithoutProgress times, until forward progress or a pause clears the count.
 * Callers pass nowMs from one consistent clock on every sample.
 */
package com.ralrerel.demo.player

internal class PlaybackStallDetector(
    private val thresholdMs: Long = 12_000L,
    private val maxRecoveriesWithoutProgress: Int = 2,
    private val meaningfulProgressMs: Long = 250L
) {
    /**
     * Long.MIN_VALUE means no sample has been taken since construction.
     */
    private var lastPositionMs: Long = Long.MIN_VALUE
    private var lastProgressAtMs: Long = 0L
    private var recoveriesWithoutProgress: Int = 0

    init {
        require(thresholdMs > 0L)
        require(maxRecoveriesWithoutProgress > 0)
        require(meaningfulProgressMs > 0L)
    }

    fun reset(nowMs: Long, positionMs: Long) {
        lastPositionMs = positionMs
        lastProgressAtMs = nowMs
        recoveriesWithoutProgress = 0
    }

    fun shouldRecover(
        nowMs: Long,
        positionMs: Long,
        playRequested: Boolean,
        buffering: Boolean
    ): Boolean {
        if (!playRequested) {
            reset(nowMs, positionMs)
            return false
        }

        // First sample or enough forward progress: start tracking from here.
        val reference = lastPositionMs
        // Progress counts only forward: with reference 10000, position 10249 is no progress and
        // 10250 resets; a backward seek is treated as no progress.
        if (reference == Long.MIN_VALUE || positionMs >= reference + meaningfulProgressMs) {
            reset(nowMs, positionMs)
            return false
        }

        // Only a stall while buffering counts towards recovery.
        if (!buffering) {
            // Outside buffering the stall clock restarts but the reference position stays, so the
            // threshold is measured only across continuous buffering.
            lastProgressAtMs = nowMs
            return false
        }

        // With the defaults, buffering stuck from time 0 fires at 12000 and at 24000, then stays
        // false until progress or a pause resets the count.
        if (nowMs - lastProgressAtMs < thresholdMs ||
            recoveriesWithoutProgress >= maxRecoveriesWithoutProgress
        ) {
            return false
        }

        recoveriesWithoutProgress += 1
        // Restarting the timer makes the next attempt wait another full threshold.
        lastProgressAtMs = nowMs
        return true
    }
}

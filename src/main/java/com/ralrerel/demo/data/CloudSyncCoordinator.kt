/*
 * Schedules official cloud sync work on one background thread and records the outcome in the
 * cloud_sync_coordinator preferences file. scheduleColdStart queues one progress pull per process.
 * scheduleLearnCascade checks the cooldown, retry and running guards before it queues the plan
 * fetch and the settings, vocab and recite syncs. Both use the same single-thread executor, so a
 * cold-start pull and a cascade run one after the other. snapshot turns the stored state,
 * timestamps and plan figures into a CloudSyncSnapshot with clamped values.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.content.SharedPreferences

import com.ralrerel.demo.auth.AuthStore
import com.ralrerel.demo.network.OfficialTodayPlanApi

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Single Android scheduling entry for the official cloud sync. This coordinator:
 * - dedupes cold-start pulls per process
 * - applies a global cooldown before a "learn-page opened" cascade
 * - surfaces one snapshot the shell/pages can read
 *
 * All network work stays off the caller (main/UI) thread.
 */
object CloudSyncCoordinator {
    const val STATE_IDLE: String = "idle"
    const val STATE_SYNCING: String = "syncing"
    const val STATE_COMPLETE: String = "complete"
    const val STATE_PARTIAL: String = "partial"
    const val STATE_CORE_COMPLETE: String = "core_complete"

    private const val CASCADE_COOLDOWN_MS: Long = 30 * 60 * 1000L
    private const val RETRY_GUARD_MS: Long = 60 * 1000L

    private const val KEY_LAST_ATTEMPT_AT: String = "last_attempt_at"
    private const val KEY_LAST_SUCCESS_AT: String = "last_success_at"
    private const val KEY_STATE: String = "state"
    private const val KEY_PLAN_DURATION: String = "plan_duration_minutes"
    private const val KEY_PLAN_CHANNEL_COUNT: String = "plan_channel_count"
    private const val KEY_PLAN_COURSE_COUNT: String = "plan_course_count"

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val coldStartScheduled = AtomicBoolean(false)
    private val cascadeRunning = AtomicBoolean(false)

    /** Pulls cloud progress once per process launch. */
    fun scheduleColdStart(context: Context) {
        val appContext = context.applicationContext
        val session = AuthStore(appContext).load() ?: return
        if (!session.canCallOfficialApis()) {
            return
        }
        // The flag is set only after the session checks pass and is never cleared, so a launch
        // without a usable session can still pull later in the same process.
        if (!coldStartScheduled.compareAndSet(false, true)) {
            return
        }
        val preferences = preferences(appContext)
        CloudAccountScope.ensure(preferences, session.userId)
        executor.execute {
            runCatching { CloudProgressStore(appContext).tryPull(session) }
        }
    }

    /**
     * When the learn page opens, run the remaining official clients off the UI
     * thread. Calls are skipped when the session cannot call official APIs and
     * throttled to one burst per 30 minutes (one attempt per minute) unless
     * [force] is true.
     */
    fun scheduleLearnCascade(
        context: Context,
        force: Boolean = false,
        onFinished: ((CloudSyncSnapshot) -> Unit)? = null
    ): Boolean {
        val appContext = context.applicationContext
        val session = AuthStore(appContext).load() ?: return false
        if (!session.canCallOfficialApis()) {
            return false
        }
        val preferences = preferences(appContext)
        CloudAccountScope.ensure(preferences, session.userId)

        val now = System.currentTimeMillis()
        val lastSuccess = preferences.getLong(KEY_LAST_SUCCESS_AT, 0L)
        val lastAttempt = preferences.getLong(KEY_LAST_ATTEMPT_AT, 0L)
        // Example: a success 10 minutes ago gives 600,000 ms, inside the 1,800,000 ms window, so
        // the call is skipped; a negative difference from a clock set backwards falls outside the
        // range and does not block.
        if (!force && now - lastSuccess in 0 until CASCADE_COOLDOWN_MS) {
            return false
        }
        // The attempt time is written before every run whatever its outcome, so even a failed
        // cascade blocks the next one for 60,000 ms.
        if (!force && now - lastAttempt in 0 until RETRY_GUARD_MS) {
            return false
        }
        // Even a forced call is refused while a cascade is still running.
        if (!cascadeRunning.compareAndSet(false, true)) {
            return false
        }
        preferences.edit()
            .putLong(KEY_LAST_ATTEMPT_AT, now)
            .putString(KEY_STATE, STATE_SYNCING)
            .apply()

        executor.execute {
            // Core starts as true and any failing store clears it; the plan counts only once its
            // fetch and its write both succeed.
            var coreOk = true
            var planOk = false
            try {
                // Cache today's plan figures.
                runCatching {
                    val plan = OfficialTodayPlanApi.fetch(session)
                    preferences.edit()
                        .putInt(KEY_PLAN_DURATION, plan.durationMinutes)
                        .putInt(KEY_PLAN_CHANNEL_COUNT, plan.channelCount)
                        .putInt(KEY_PLAN_COURSE_COUNT, plan.courseCount)
                        .apply()
                }.onSuccess { planOk = true }

                // Settings, vocab and recite sync make up the core pass.
                if (!CloudSettingsStore(appContext).trySync(session)) {
                    coreOk = false
                }
                // All three core syncs run even when an earlier one fails; the vocab store signals
                // failure with null.
                if (CloudVocabStore(appContext).trySync(session) == null) {
                    coreOk = false
                }
                if (!CloudReciteStore(appContext).trySync(session)) {
                    coreOk = false
                }

                // A successful plan with a failed core still yields partial, while a passed core
                // without the plan yields core_complete.
                val state = when {
                    coreOk && planOk -> STATE_COMPLETE
                    coreOk -> STATE_CORE_COMPLETE
                    else -> STATE_PARTIAL
                }
                // The block passed to the first apply is Kotlin's scope function and adds the
                // success time only when the core passed; the final apply() commits the edit, so a
                // failed core leaves the success time and cooldown unchanged.
                preferences.edit()
                    .putString(KEY_STATE, state)
                    .apply {
                        if (coreOk) {
                            putLong(KEY_LAST_SUCCESS_AT, System.currentTimeMillis())
                        }
                    }
                    .apply()
            } finally {
                cascadeRunning.set(false)
                // The callback runs on the executor thread, not on the caller's thread, whether or
                // not the body threw.
                onFinished?.invoke(snapshot(appContext))
            }
        }
        return true
    }

    fun snapshot(context: Context): CloudSyncSnapshot {
        val preferences = preferences(context)
        // Plan duration defaults to 15 and is clamped to 1..240, so a stored 0 reads as 1 and 300
        // reads as 240; negative counts read as 0.
        return CloudSyncSnapshot(
            state = preferences.getString(KEY_STATE, STATE_IDLE).orEmpty(),
            lastAttemptAt = preferences.getLong(KEY_LAST_ATTEMPT_AT, 0L),
            lastSuccessAt = preferences.getLong(KEY_LAST_SUCCESS_AT, 0L),
            planDurationMinutes = preferences.getInt(KEY_PLAN_DURATION, 15).coerceIn(1, 240),
            planChannelCount = preferences.getInt(KEY_PLAN_CHANNEL_COUNT, 0).coerceAtLeast(0),
            planCourseCount = preferences.getInt(KEY_PLAN_COURSE_COUNT, 0).coerceAtLeast(0)
        )
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences("cloud_sync_coordinator", Context.MODE_PRIVATE)
}

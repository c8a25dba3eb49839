/*
 * Keeps a learner's progress in one private SharedPreferences file: listening time per day and in
 * total, the last played article, a capped playback history, a daily check-in flag and counters
 * and last scores for word rounds, follow-read, recite and exams. Any public call that touches
 * daily values first runs normalizeDay, which resets the daily time and check-in once the calendar
 * date changes. History is stored as one JSON string. Every change to it goes through loadHistory,
 * then upsertHistory, then encodeHistory, all under STORE_LOCK, so two writers cannot lose each
 * other's entries. snapshot reads everything back as one LearningSnapshot.
 */
package com.ralrerel.demo.data

import android.content.Context
import android.content.SharedPreferences
import com.ralrerel.demo.model.TingArticle
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

class LearningStore(context: Context) {
    private val preferences = context.getSharedPreferences("learning_state", Context.MODE_PRIVATE)

    /**
     * Wrong exam questions are stored as a string set, so they are parsed back to Ints here, and
     * any entry that is not a number is dropped.
     */
    fun snapshot(): LearningSnapshot {
        normalizeDay()
        val lastExamWrongQuestions = preferences.getStringSet(KEY_EXAM_WRONG, emptySet())
            .orEmpty()
            .mapNotNull { it.toIntOrNull() }
            .toSet()
        return LearningSnapshot(
            dailyListeningMs = preferences.getLong(KEY_DAILY_MS, 0),
            totalListeningMs = preferences.getLong(KEY_TOTAL_MS, 0),
            lastArticleId = preferences.getString(KEY_LAST_ID, null),
            lastArticleTitle = preferences.getString(KEY_LAST_TITLE, null),
            lastPositionMs = preferences.getLong(KEY_LAST_POSITION, 0),
            lastPlayedAt = preferences.getLong(KEY_LAST_PLAYED_AT, 0),
            checkedInToday = preferences.getBoolean(KEY_CHECKED_IN, false),
            completedWordRounds = preferences.getInt(KEY_WORD_ROUNDS, 0),
            lastWordScore = preferences.getInt(KEY_WORD_SCORE, 0),
            lastWordTotal = preferences.getInt(KEY_WORD_TOTAL, 0),
            followReadAttempts = preferences.getInt(KEY_FOLLOW_ATTEMPTS, 0),
            lastFollowReadScore = preferences.getInt(KEY_FOLLOW_SCORE, 0),
            reciteReviews = preferences.getInt(KEY_RECITE_REVIEWS, 0),
            reciteMastered = preferences.getInt(KEY_RECITE_MASTERED, 0),
            examAttempts = preferences.getInt(KEY_EXAM_ATTEMPTS, 0),
            lastExamScore = preferences.getInt(KEY_EXAM_SCORE, 0),
            bestExamScore = preferences.getInt(KEY_EXAM_BEST, 0),
            lastExamTotal = preferences.getInt(KEY_EXAM_TOTAL, 0),
            lastExamWrongQuestions = lastExamWrongQuestions,
        )
    }

    /**
     * Records playback time for one article. It adds the elapsed time to both the daily and total
     * counters, replaces the last-played fields and upserts the article into the history, all in
     * one editor.
     */
    fun recordPlayback(article: TingArticle, positionMs: Long, elapsedListeningMs: Long) {
        synchronized(STORE_LOCK) {
            normalizeDay()
            val safeElapsed = elapsedListeningMs.coerceAtLeast(0)
            val now = System.currentTimeMillis()
            // coerceIn throws when the range is empty, so article.durationMs must be at least 0.
            // For a 60000 ms article, a position of 75000 is stored as 60000 and a position of -10
            // is stored as 0.
            val safePosition = positionMs.coerceIn(0, article.durationMs)
            val updatedHistory = upsertHistory(
                current = loadHistory(),
                incoming = LearningHistoryEntry(
                    articleId = article.uuid,
                    title = article.title,
                    positionMs = safePosition,
                    durationMs = article.durationMs,
                    lastPlayedAt = now,
                ),
            )
            // The daily counter is read only after normalizeDay has run. If the date has just
            // changed, this adds to 0 and not to yesterday's total.
            preferences.edit()
                .putLong(KEY_DAILY_MS, safeAdd(preferences.getLong(KEY_DAILY_MS, 0), safeElapsed))
                .putLong(KEY_TOTAL_MS, safeAdd(preferences.getLong(KEY_TOTAL_MS, 0), safeElapsed))
                .putString(KEY_LAST_ID, article.uuid)
                .putString(KEY_LAST_TITLE, article.title)
                .putLong(KEY_LAST_POSITION, safePosition)
                .putLong(KEY_LAST_PLAYED_AT, now)
                .putString(KEY_HISTORY, encodeHistory(updatedHistory))
                .apply()
        }
    }

    /**
     * Returns the newest entries first. The limit is clamped to 1..50, so a limit of 0 gives one
     * entry and a limit of 200 gives at most 50.
     */
    fun history(limit: Int = MAX_HISTORY): List<LearningHistoryEntry> = synchronized(STORE_LOCK) {
        // Entries played at or before the last clearHistory time are hidden, even if they are
        // still stored.
        val clearedAt = preferences.getLong(KEY_HISTORY_CLEARED_AT, 0)
        val entries = loadHistory()
            .filter { it.lastPlayedAt > clearedAt }
            .ifEmpty {
                // Fall back to the single "last played" record and persist it as history.
                val articleId = preferences.getString(KEY_LAST_ID, null).orEmpty()
                val title = preferences.getString(KEY_LAST_TITLE, null).orEmpty()
                val lastPlayedAt = preferences.getLong(KEY_LAST_PLAYED_AT, 0)
                // The last-played record is used only when it is complete and newer than the last
                // clear.
                if (articleId.isBlank() || title.isBlank() || lastPlayedAt <= clearedAt) {
                    emptyList()
                } else {
                    // The last-played fields hold no duration, so durationMs is 0 here. A later
                    // upsert with a positive duration replaces that 0.
                    val legacyEntry = LearningHistoryEntry(
                        articleId = articleId,
                        title = title,
                        positionMs = preferences.getLong(KEY_LAST_POSITION, 0).coerceAtLeast(0),
                        durationMs = 0,
                        lastPlayedAt = lastPlayedAt,
                    )
                    preferences.edit()
                        .putString(KEY_HISTORY, encodeHistory(listOf(legacyEntry)))
                        .apply()
                    listOf(legacyEntry)
                }
            }
        entries
            .sortedByDescending { it.lastPlayedAt }
            .take(limit.coerceIn(1, MAX_HISTORY))
    }

    /**
     * Folds remote entries into the stored history one at a time through upsertHistory. Blank
     * entries and entries not newer than the last clear are dropped, so a clear cannot be undone
     * by an older sync.
     */
    fun mergeHistory(entries: List<LearningHistoryEntry>) {
        if (entries.isEmpty()) return
        synchronized(STORE_LOCK) {
            val clearedAt = preferences.getLong(KEY_HISTORY_CLEARED_AT, 0)
            val updatedHistory = entries
                .asSequence()
                .filter { it.articleId.isNotBlank() && it.title.isNotBlank() && it.lastPlayedAt > clearedAt }
                .fold(loadHistory()) { current, incoming -> upsertHistory(current, incoming) }
            preferences.edit()
                .putString(KEY_HISTORY, encodeHistory(updatedHistory))
                .apply()
        }
    }

    /**
     * Removes the history and the last-played fields, and saves the clear time that history and
     * mergeHistory filter against.
     */
    fun clearHistory() {
        synchronized(STORE_LOCK) {
            preferences.edit()
                .remove(KEY_HISTORY)
                .remove(KEY_LAST_ID)
                .remove(KEY_LAST_TITLE)
                .remove(KEY_LAST_POSITION)
                .remove(KEY_LAST_PLAYED_AT)
                .putLong(KEY_HISTORY_CLEARED_AT, System.currentTimeMillis())
                .apply()
        }
    }

    /**
     * Adds remote listening seconds to the total. They count toward today's time only when
     * epochDay equals todayEpoch's yyyyMMdd number.
     */
    fun mergeRemoteListening(epochDay: Int, durationSeconds: Int) {
        if (durationSeconds <= 0) return
        synchronized(STORE_LOCK) {
            normalizeDay()
            // Each call is capped at one day of seconds. For example, 100000 seconds becomes 86400
            // seconds, which is 86,400,000 ms.
            val durationMs = durationSeconds.toLong().coerceAtMost(MAX_REMOTE_SECONDS) * 1000L
            val editor = preferences.edit()
                .putLong(KEY_TOTAL_MS, safeAdd(preferences.getLong(KEY_TOTAL_MS, 0), durationMs))
            if (epochDay == todayEpoch()) {
                editor.putLong(KEY_DAILY_MS, safeAdd(preferences.getLong(KEY_DAILY_MS, 0), durationMs))
            }
            editor.apply()
        }
    }

    /**
     * Flips today's check-in flag and returns the new value. After a date change it starts from
     * false, so the first toggle of a day returns true.
     */
    fun toggleCheckIn(): Boolean {
        normalizeDay()
        val next = !preferences.getBoolean(KEY_CHECKED_IN, false)
        preferences.edit().putBoolean(KEY_CHECKED_IN, next).apply()
        return next
    }

    /**
     * Increases the round count and overwrites the last score and total. Negative values are
     * stored as 0.
     */
    fun recordWordRound(score: Int, total: Int) {
        preferences.edit()
            .putInt(KEY_WORD_ROUNDS, preferences.getInt(KEY_WORD_ROUNDS, 0) + 1)
            .putInt(KEY_WORD_SCORE, score.coerceAtLeast(0))
            .putInt(KEY_WORD_TOTAL, total.coerceAtLeast(0))
            .apply()
    }

    fun recordFollowRead(score: Int) {
        preferences.edit()
            .putInt(KEY_FOLLOW_ATTEMPTS, preferences.getInt(KEY_FOLLOW_ATTEMPTS, 0) + 1)
            .putInt(KEY_FOLLOW_SCORE, score.coerceIn(0, 100))
            .apply()
    }

    /**
     * Each call counts one review, and counts one mastered only when mastered is true.
     */
    fun recordRecite(mastered: Boolean) {
        preferences.edit()
            .putInt(KEY_RECITE_REVIEWS, preferences.getInt(KEY_RECITE_REVIEWS, 0) + 1)
            .putInt(KEY_RECITE_MASTERED, preferences.getInt(KEY_RECITE_MASTERED, 0) + if (mastered) 1 else 0)
            .apply()
    }

    /**
     * The score is clamped to 0..total. With total 10, a score of 12 is stored as 10. With total
     * -3, both values are stored as 0. The best score only rises, and the wrong set replaces the
     * previous one.
     */
    fun recordExam(score: Int, total: Int, wrongQuestions: Set<Int>) {
        val safeTotal = total.coerceAtLeast(0)
        val safeScore = score.coerceIn(0, safeTotal)
        preferences.edit()
            .putInt(KEY_EXAM_ATTEMPTS, preferences.getInt(KEY_EXAM_ATTEMPTS, 0) + 1)
            .putInt(KEY_EXAM_SCORE, safeScore)
            .putInt(KEY_EXAM_BEST, maxOf(preferences.getInt(KEY_EXAM_BEST, 0), safeScore))
            .putInt(KEY_EXAM_TOTAL, safeTotal)
            .putStringSet(KEY_EXAM_WRONG, wrongQuestions.map { it.toString() }.toSet())
            .apply()
    }

    /**
     * Compares the stored ISO date, such as 2024-01-31 in form, with today's date. A missing or
     * different value resets the daily time and the check-in, and then stores today's date.
     */
    private fun normalizeDay() {
        val today = LocalDate.now().toString()
        val savedDay = preferences.getString(KEY_DAY, null)
        if (savedDay != today) {
            preferences.edit()
                .putString(KEY_DAY, today)
                .putLong(KEY_DAILY_MS, 0)
                .putBoolean(KEY_CHECKED_IN, false)
                .apply()
        }
    }

    /**
     * Parses the stored JSON array and skips items that are not objects, that have a blank id or
     * title, or that have a non-positive play time. Any parse error yields an empty history
     * instead of a crash.
     */
    private fun loadHistory(): List<LearningHistoryEntry> = try {
        val decoded = JSONArray(preferences.getString(KEY_HISTORY, "[]"))
        buildList {
            for (index in 0 until decoded.length()) {
                val item = decoded.optJSONObject(index) ?: continue
                val articleId = item.optString("article_id")
                val title = item.optString("title")
                val lastPlayedAt = item.optLong("last_played_at", 0)
                if (articleId.isBlank() || title.isBlank() || lastPlayedAt <= 0) continue
                add(
                    LearningHistoryEntry(
                        articleId = articleId,
                        title = title,
                        positionMs = item.optLong("position_ms", 0).coerceAtLeast(0),
                        durationMs = item.optLong("duration_ms", 0).coerceAtLeast(0),
                        lastPlayedAt = lastPlayedAt,
                        imageUrl = item.optString("image_url"),
                    ),
                )
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /**
     * Sorts newest first and keeps at most MAX_HISTORY items, so the stored string stays within
     * the cap whatever list it is given.
     */
    private fun encodeHistory(entries: List<LearningHistoryEntry>): String {
        val encoded = JSONArray()
        entries
            .sortedByDescending { it.lastPlayedAt }
            .take(MAX_HISTORY)
            .forEach { entry ->
                encoded.put(
                    JSONObject()
                        .put("article_id", entry.articleId)
                        .put("title", entry.title)
                        .put("position_ms", entry.positionMs)
                        .put("duration_ms", entry.durationMs)
                        .put("last_played_at", entry.lastPlayedAt)
                        .put("image_url", entry.imageUrl),
                )
            }
        return encoded.toString()
    }

    /**
     * Replaces any entry with the same articleId by a merged record. For example, if the stored
     * entry at time 100 has a duration of 300000 and the incoming entry at time 200 has a duration
     * of 0, the result keeps time 200 with duration 300000.
     */
    private fun upsertHistory(
        current: List<LearningHistoryEntry>,
        incoming: LearningHistoryEntry,
    ): List<LearningHistoryEntry> {
        val previous = current.firstOrNull { it.articleId == incoming.articleId }
        // The newer record wins; blank or missing fields are filled from the other one.
        val mergedIncoming = when {
            // An equal timestamp counts as newer, so replaying the same record overwrites the
            // stored one.
            previous == null -> incoming
            incoming.lastPlayedAt >= previous.lastPlayedAt -> incoming.copy(
                durationMs = incoming.durationMs.takeIf { it > 0 } ?: previous.durationMs,
                imageUrl = incoming.imageUrl.ifBlank { previous.imageUrl },
            )
            else -> previous.copy(
                title = previous.title.ifBlank { incoming.title },
                durationMs = previous.durationMs.takeIf { it > 0 } ?: incoming.durationMs,
                imageUrl = previous.imageUrl.ifBlank { incoming.imageUrl },
            )
        }
        // Removing the old copy first keeps at most one entry per articleId.
        return (current.filterNot { it.articleId == incoming.articleId } + mergedIncoming)
            .sortedByDescending { it.lastPlayedAt }
            .take(MAX_HISTORY)
    }

    companion object {
        /**
         * The lock lives in the companion object, so it is shared by every LearningStore instance
         * in the process, not only by one instance.
         */
        private val STORE_LOCK = Any()
        private const val KEY_DAY = "daily_date"
        private const val KEY_DAILY_MS = "daily_listening_ms"
        private const val KEY_TOTAL_MS = "total_listening_ms"
        private const val KEY_LAST_ID = "last_article_id"
        private const val KEY_LAST_TITLE = "last_article_title"
        private const val KEY_LAST_POSITION = "last_position_ms"
        private const val KEY_LAST_PLAYED_AT = "last_played_at"
        private const val KEY_HISTORY = "history_entries"
        private const val KEY_HISTORY_CLEARED_AT = "history_cleared_at"
        private const val KEY_CHECKED_IN = "checked_in_today"
        private const val KEY_WORD_ROUNDS = "word_rounds"
        private const val KEY_WORD_SCORE = "last_word_score"
        private const val KEY_WORD_TOTAL = "last_word_total"
        private const val KEY_FOLLOW_ATTEMPTS = "follow_read_attempts"
        private const val KEY_FOLLOW_SCORE = "last_follow_read_score"
        private const val KEY_RECITE_REVIEWS = "recite_reviews"
        private const val KEY_RECITE_MASTERED = "recite_mastered"
        private const val KEY_EXAM_ATTEMPTS = "exam_attempts"
        private const val KEY_EXAM_SCORE = "last_exam_score"
        private const val KEY_EXAM_BEST = "best_exam_score"
        private const val KEY_EXAM_TOTAL = "last_exam_total"
        private const val KEY_EXAM_WRONG = "last_exam_wrong_questions"
        private const val MAX_HISTORY = 50
        /**
         * 86400 seconds, which is one day.
         */
        private const val MAX_REMOTE_SECONDS = 24 * 60 * 60L
        /**
         * 15 minutes, which is 900000 ms.
         */
        const val DAILY_GOAL_MS = 15 * 60 * 1000L

        // Today's date as a yyyyMMdd number.
        private fun todayEpoch(): Int = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE).toInt()

        /**
         * Caps the sum at Long.MAX_VALUE and does not wrap to a negative value. For example,
         * (MAX-5) + 10 gives MAX. This holds only for a non-negative right, and every caller here
         * passes one.
         */
        private fun safeAdd(left: Long, right: Long): Long =
            if (Long.MAX_VALUE - left < right) Long.MAX_VALUE else left + right
    }
}

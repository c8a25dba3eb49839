/*
 * Groups learning progress values into one immutable object, and as a data class it gets
 * value-based equals, hashCode, toString and copy for building changed snapshots.
 */
package com.ralrerel.demo.data

/**
 * Only lastArticleId and lastArticleTitle may be null; lastExamWrongQuestions is a Set, so a
 * repeated question number is stored once.
 */
data class LearningSnapshot(
    val dailyListeningMs: Long,
    val totalListeningMs: Long,
    val lastArticleId: String?,
    val lastArticleTitle: String?,
    val lastPositionMs: Long,
    val lastPlayedAt: Long,
    val checkedInToday: Boolean,
    val completedWordRounds: Int,
    val lastWordScore: Int,
    val lastWordTotal: Int,
    val followReadAttempts: Int,
    val lastFollowReadScore: Int,
    val reciteReviews: Int,
    val reciteMastered: Int,
    val examAttempts: Int,
    val lastExamScore: Int,
    val bestExamScore: Int,
    val lastExamTotal: Int,
    val lastExamWrongQuestions: Set<Int>,
)

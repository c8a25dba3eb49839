package com.ralrerel.demo.network

/**
 * Today's plan figures: minutes to listen, and how many channels and courses the plan holds.
 */
data class OfficialTodayPlan(
    val durationMinutes: Int,
    val channelCount: Int,
    val courseCount: Int,
)

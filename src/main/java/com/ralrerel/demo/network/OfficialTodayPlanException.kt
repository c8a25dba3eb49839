/*
 * Carries a user-facing failure message out of the today-plan request.
 */
package com.ralrerel.demo.network

internal class OfficialTodayPlanException(message: String) : Exception(message)

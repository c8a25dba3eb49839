/*
 * Carries the user-facing message thrown when upload, response or parsing fails.
 */
package com.ralrerel.demo.network

class OfficialVoiceEvaluationException(message: String) : Exception(message)

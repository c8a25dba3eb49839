package com.ralrerel.demo.network

/**
 * Carries a user-facing message. OfficialSpeechClient rethrows it as-is and wraps other request
 * failures in it.
 */
class OfficialSpeechException(message: String) : Exception(message)

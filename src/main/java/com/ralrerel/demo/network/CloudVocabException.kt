/*
 * Carries the user-facing message for vocabulary sync failures.
 */
package com.ralrerel.demo.network

class CloudVocabException(message: String) : Exception(message)

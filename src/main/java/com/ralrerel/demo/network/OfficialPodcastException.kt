/*
 * Exception that carries only a message, with no cause attached.
 */
package com.ralrerel.demo.network

internal class OfficialPodcastException(message: String) : Exception(message)

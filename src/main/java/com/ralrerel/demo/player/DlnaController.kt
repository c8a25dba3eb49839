/*
 * Sends AVTransport control actions to a DLNA renderer as SOAP POST requests. Each public method
 * names an action and its ordered arguments, always with InstanceID 0, and delegates to call. call
 * builds the envelope through DlnaProtocol, posts it to the device's control URL and treats any
 * non-2xx status as an error. No response body is ever parsed.
 */
package com.ralrerel.demo.player

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DlnaController(private val device: DlnaDevice) {
    @Throws(IOException::class)
    fun setTransportUri(uri: String) =
        call(
            "SetAVTransportURI",
            linkedMapOf("InstanceID" to "0", "CurrentURI" to uri, "CurrentURIMetaData" to ""),
        )

    @Throws(IOException::class)
    fun play() = call("Play", linkedMapOf("InstanceID" to "0", "Speed" to "1"))

    @Throws(IOException::class)
    fun pause() = call("Pause", linkedMapOf("InstanceID" to "0"))

    @Throws(IOException::class)
    fun stop() = call("Stop", linkedMapOf("InstanceID" to "0"))

    @Throws(IOException::class)
    fun seek(positionMs: Long) =
        call(
            "Seek",
            linkedMapOf(
                "InstanceID" to "0",
                "Unit" to "REL_TIME",
                "Target" to DlnaProtocol.clock(positionMs),
            ),
        )

    /**
     * linkedMapOf keeps insertion order, so arguments reach the envelope in the order each action
     * lists them.
     */
    private fun call(action: String, arguments: Map<String, String>) {
        val body = DlnaProtocol.soapEnvelope(action, arguments).toByteArray(Charsets.UTF_8)
        val connection = URL(device.avTransportControlUrl).openConnection() as HttpURLConnection
        connection.apply {
            connectTimeout = 4_000
            readTimeout = 5_000
            requestMethod = "POST"
            doOutput = true
            // Content-Length is set from the UTF-8 byte count, not the string length, so non-ASCII
            // URIs are still sized correctly.
            setFixedLengthStreamingMode(body.size)
            setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"")
            setRequestProperty("SOAPACTION", "\"urn:schemas-upnp-org:service:AVTransport:1#$action\"")
        }
        try {
            connection.outputStream.use { it.write(body) }
            val status = connection.responseCode
            // A non-2xx status closes the error stream and then raises IllegalStateException
            // through error(), naming the action and the status.
            if (status !in 200..299) {
                connection.errorStream?.close()
                error("DLNA $action HTTP $status")
            }
            // The success body is closed unread because only the status code matters.
            connection.inputStream.close()
        } finally {
            connection.disconnect()
        }
    }
}

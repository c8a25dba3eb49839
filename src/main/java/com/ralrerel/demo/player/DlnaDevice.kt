package com.ralrerel.demo.player

/**
 * A media renderer found by [DlnaDiscovery]: its unique id, the name shown to the user, the
 * description URL it answered with and its absolute AVTransport control URL (blank when it has no
 * AVTransport service).
 */
class DlnaDevice(
    val id: String,
    val friendlyName: String,
    val location: String,
    val avTransportControlUrl: String,
)

package com.ralrerel.demo.player

/** The UPnP AVTransport wire forms [DlnaController] sends. */
object DlnaProtocol {
    /** A position as REL_TIME, H:MM:SS (hours unbounded, negative positions as 0:00:00). */
    fun clock(positionMs: Long): String {
        val seconds = positionMs.coerceAtLeast(0L) / 1_000
        return "%d:%02d:%02d".format(seconds / 3_600, seconds / 60 % 60, seconds % 60)
    }

    /** A SOAP 1.1 envelope for one AVTransport action, one element per argument in order. */
    fun soapEnvelope(action: String, arguments: Map<String, String>): String = buildString {
        append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
        append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" ")
        append("s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
        append("<u:$action xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">")
        arguments.forEach { (name, value) -> append("<$name>${escape(value)}</$name>") }
        append("</u:$action></s:Body></s:Envelope>")
    }

    private fun escape(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")
}

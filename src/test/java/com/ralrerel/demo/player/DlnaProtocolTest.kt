/*
 * Checks DlnaProtocol's time formatting and how it builds the SOAP body.
 */
package com.ralrerel.demo.player

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DlnaProtocolTest {
    @Test
    fun clockIsRelTimeWithUnpaddedHours() {
        // Milliseconds are cut off, so 999 ms gives 0:00:00 and 3,659,999 ms gives 1:00:59; hours
        // are neither padded nor wrapped at 24, so 100,000,000 ms, which is 100,000 s, gives
        // 27:46:40.
        assertEquals(listOf("0:00:00", "0:01:05", "1:00:59", "27:46:40"),
            listOf(999L, 65_000L, 3_659_999L, 100_000_000L).map(DlnaProtocol::clock))
    }

    @Test
    fun envelopeKeepsArgumentOrderAndEscapesValues() {
        // linkedMapOf keeps insertion order, which the expected XML depends on; all five XML
        // special characters in the URI must be escaped, and an empty value gives an empty
        // element.
        val body = DlnaProtocol.soapEnvelope(
            "SetAVTransportURI",
            linkedMapOf("InstanceID" to "0", "CurrentURI" to "https://a/m?uid=1&sig=<x>\"'", "CurrentURIMetaData" to ""),
        )
        assertTrue(body, body.contains(
            "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
                "<InstanceID>0</InstanceID>" +
                "<CurrentURI>https://a/m?uid=1&amp;sig=&lt;x&gt;&quot;&apos;</CurrentURI>" +
                "<CurrentURIMetaData></CurrentURIMetaData>" +
                "</u:SetAVTransportURI></s:Body></s:Envelope>"
        ))
    }
}

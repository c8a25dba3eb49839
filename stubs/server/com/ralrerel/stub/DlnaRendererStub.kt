// Stand-in for a DLNA media renderer (a plain device, no real one): it joins the SSDP group on
// loopback and answers M-SEARCH for media renderers (and ssdp:all) with a LOCATION on its own HTTP
// server on 127.0.0.1, serves its device description with the AVTransport service, and carries out
// SetAVTransportURI, Play, Pause, Stop and Seek, keeping the URI, transport state and position they
// set. It decodes nothing: a URI it can't fetch is refused as a renderer would.
package com.ralrerel.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketException
import java.net.URL
import java.util.UUID
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Acts as a loopback UPnP renderer: SSDP searches lead to its description, and its control path
 * runs SOAP actions under a lock into uri, transportState and positionMs. Unlike a real
 * MediaRenderer, it has no ConnectionManager or RenderingControl service, and it serves nothing at
 * the SCPD or event URLs its description names.
 */
class DlnaRendererStub(val friendlyName: String) {
    private val udn = "uuid:" + UUID.randomUUID()
    private lateinit var http: HttpServer
    private lateinit var ssdp: MulticastSocket

    @Volatile var uri: String? = null
        private set
    /** The UPnP TransportState: NO_MEDIA_PRESENT, STOPPED, PLAYING or PAUSED_PLAYBACK. */
    @Volatile var transportState = "NO_MEDIA_PRESENT"
        private set
    /** The position the last Seek set (a new URI or Stop puts it back to 0). */
    @Volatile var positionMs = 0L
        private set

    fun start(): DlnaRendererStub {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/description.xml") { exchange -> exchange.use { reply(it, 200, description()) } }
        http.createContext(CONTROL_PATH) { exchange -> exchange.use { control(it) } }
        http.start()
        val loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress())
        ssdp = MulticastSocket(null).apply {
            reuseAddress = true
            bind(InetSocketAddress(SSDP_PORT))
            networkInterface = loopback
            joinGroup(InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT), loopback)
        }
        Thread({ answerSearches() }, "dlna-renderer-ssdp").apply { isDaemon = true }.start()
        return this
    }

    /** Leaves the group and closes the server: a search finds this device no more. */
    fun stop() {
        // No ssdp:byebye goes out here, and start sends no ssdp:alive, unlike a real device, so
        // control points find it only by searching.
        ssdp.close()
        http.stop(0)
    }

    private val location get() = "http://127.0.0.1:${http.address.port}/description.xml"

    private fun answerSearches() {
        val buffer = ByteArray(4 * 1024)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                ssdp.receive(packet)
            } catch (closed: SocketException) {
                return
            }
            val lines = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n")
            if (!lines.first().startsWith("M-SEARCH")) continue
            val target = lines.firstOrNull { it.startsWith("ST:", ignoreCase = true) }?.substringAfter(':')?.trim()
            // ssdp:all gets one reply naming the device type, where a real device answers once for
            // its root device, device and each service; MX is not honoured.
            val answered = when (target) {
                "ssdp:all" -> MEDIA_RENDERER
                MEDIA_RENDERER, "upnp:rootdevice", AV_TRANSPORT, udn -> target
                else -> continue
            }
            val answer = (
                "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: $location\r\n" +
                    "SERVER: StandIn/1.0 UPnP/1.0 DlnaRendererStub/1.0\r\nST: $answered\r\nUSN: $udn::$answered\r\n\r\n"
                ).toByteArray(Charsets.US_ASCII)
            ssdp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
        }
    }

    private fun description() =
        "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">" +
            "<specVersion><major>1</major><minor>0</minor></specVersion><device>" +
            "<deviceType>$MEDIA_RENDERER</deviceType><friendlyName>$friendlyName</friendlyName><UDN>$udn</UDN>" +
            "<serviceList><service><serviceType>$AV_TRANSPORT</serviceType>" +
            "<serviceId>urn:upnp-org:serviceId:AVTransport</serviceId><SCPDURL>/AVTransport/scpd.xml</SCPDURL>" +
            "<controlURL>$CONTROL_PATH</controlURL><eventSubURL>/AVTransport/event</eventSubURL></service>" +
            "</serviceList></device></root>"

    /** One SOAP action: the SOAPACTION header must name the action the body holds. */
    private fun control(exchange: HttpExchange) {
        val body = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(exchange.requestBody).documentElement
            .getElementsByTagNameNS(SOAP_NS, "Body").item(0) as Element
        val call = children(body).single()
        val action = call.localName
        val arguments = children(call).associate { it.localName to it.textContent }
        if (call.namespaceURI != AV_TRANSPORT ||
            exchange.requestHeaders.getFirst("SOAPACTION")?.trim('"') != "$AV_TRANSPORT#$action"
        ) return fault(exchange, 401, "Invalid Action")
        val refused = synchronized(this) { perform(action, arguments) }
        if (refused != null) return fault(exchange, refused.first, refused.second)
        reply(
            exchange, 200,
            "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"$SOAP_NS\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
                "<s:Body><u:${action}Response xmlns:u=\"$AV_TRANSPORT\"/></s:Body></s:Envelope>",
        )
    }

    /** Carries out [action]; a UPnP error code and description when refused. */
    private fun perform(action: String, arguments: Map<String, String>): Pair<Int, String>? {
        // A real renderer must also answer GetTransportInfo, GetPositionInfo and the other
        // required AVTransport actions; here they get error 401.
        when (action) {
            "SetAVTransportURI" -> {
                val next = arguments["CurrentURI"].orEmpty()
                if (!fetchable(next)) return 716 to "Resource not found"
                uri = next
                transportState = "STOPPED"
                positionMs = 0L
            }
            "Play" -> {
                if (uri == null) return 701 to "Transition not available"
                transportState = "PLAYING"
            }
            "Pause" -> {
                if (transportState != "PLAYING") return 701 to "Transition not available"
                transportState = "PAUSED_PLAYBACK"
            }
            "Stop" -> {
                if (uri == null) return 701 to "Transition not available"
                transportState = "STOPPED"
                positionMs = 0L
            }
            "Seek" -> {
                // The position never advances while PLAYING as a real renderer's would, and a
                // fractional target such as 0:01:05.5, which the UPnP time format allows, gets 710
                // here.
                val clock = Regex("(\\d+):(\\d{2}):(\\d{2})").matchEntire(arguments["Target"].orEmpty())
                if (arguments["Unit"] != "REL_TIME" || clock == null) return 710 to "Seek mode not supported"
                if (uri == null) return 701 to "Transition not available"
                val (hours, minutes, seconds) = clock.destructured
                positionMs = ((hours.toLong() * 60 + minutes.toLong()) * 60 + seconds.toLong()) * 1_000
            }
            else -> return 401 to "Invalid Action"
        }
        return null
    }

    /** Whether the media answers a first-byte request, as a renderer opening it would see. */
    private fun fetchable(uri: String): Boolean = runCatching {
        val connection = URL(uri).openConnection() as HttpURLConnection
        try {
            connection.setRequestProperty("Range", "bytes=0-0")
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)

    private fun fault(exchange: HttpExchange, code: Int, description: String) = reply(
        exchange, 500,
        "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"$SOAP_NS\"><s:Body><s:Fault><faultcode>s:Client</faultcode>" +
            "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\">" +
            "<errorCode>$code</errorCode><errorDescription>$description</errorDescription></UPnPError></detail>" +
            "</s:Fault></s:Body></s:Envelope>",
    )

    private fun reply(exchange: HttpExchange, status: Int, xml: String) {
        val bytes = xml.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "text/xml; charset=\"utf-8\"")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun children(parent: Element): List<Element> =
        (0 until parent.childNodes.length).mapNotNull { parent.childNodes.item(it) as? Element }

    private companion object {
        const val SSDP_HOST = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val CONTROL_PATH = "/AVTransport/control"
        const val SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/"
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:1"
    }
}

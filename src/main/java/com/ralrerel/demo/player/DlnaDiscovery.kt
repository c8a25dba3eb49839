package com.ralrerel.demo.player

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URL
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * SSDP search for media renderers on the local network. [discover] blocks for about
 * [SEARCH_WINDOW_MS] plus the description fetches, so callers run it off the main thread.
 */
class DlnaDiscovery(context: Context) {
    private val app = context.applicationContext

    fun discover(): List<DlnaDevice> {
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as? WifiManager
        val lock = wifi?.createMulticastLock("dlna-discovery")?.apply {
            setReferenceCounted(false)
            acquire()
        }
        try {
            return search().mapNotNull { location -> runCatching { describe(location) }.getOrNull() }
                .distinctBy { it.id.ifBlank { it.location } }
        } finally {
            lock?.release()
        }
    }

    /** The LOCATION of each renderer that answers within the search window, in answer order. */
    private fun search(): List<String> {
        val request = (
            "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: $SSDP_HOST:$SSDP_PORT\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 2\r\n" +
                "ST: $MEDIA_RENDERER\r\n\r\n"
            ).toByteArray(Charsets.US_ASCII)
        val locations = LinkedHashSet<String>()
        DatagramSocket().use { socket ->
            val group = InetSocketAddress(SSDP_HOST, SSDP_PORT)
            repeat(2) { socket.send(DatagramPacket(request, request.size, group)) }
            val deadline = System.currentTimeMillis() + SEARCH_WINDOW_MS
            val buffer = ByteArray(4 * 1024)
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                socket.soTimeout = left.toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (timeout: SocketTimeoutException) {
                    break
                }
                val headers = String(packet.data, 0, packet.length, Charsets.UTF_8).split("\r\n", "\n")
                    .mapNotNull { line ->
                        val colon = line.indexOf(':')
                        if (colon <= 0) null else line.substring(0, colon).trim().uppercase() to line.substring(colon + 1).trim()
                    }.toMap()
                val location = headers["LOCATION"].orEmpty()
                if (location.startsWith("http://", ignoreCase = true) || location.startsWith("https://", ignoreCase = true)) {
                    locations += location
                }
            }
        }
        return locations.toList()
    }

    /** Reads a device description; the control URL resolves against URLBase, else the location. */
    private fun describe(location: String): DlnaDevice {
        val connection = URL(location).openConnection() as HttpURLConnection
        val document = try {
            connection.connectTimeout = 3_000
            connection.readTimeout = 3_000
            connection.inputStream.use { input ->
                DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
                    .newDocumentBuilder().parse(input)
            }
        } finally {
            connection.disconnect()
        }
        val root = document.documentElement
        val device = root.getElementsByTagNameNS("*", "device").item(0) as Element
        val base = text(root, "URLBase").ifBlank { location }
        val services = root.getElementsByTagNameNS("*", "service")
        val control = (0 until services.length).map { services.item(it) as Element }
            .firstOrNull { text(it, "serviceType").startsWith(AV_TRANSPORT) }
            ?.let { text(it, "controlURL") }
            .orEmpty()
        return DlnaDevice(
            id = text(device, "UDN"),
            friendlyName = text(device, "friendlyName").ifBlank { URI(location).host.orEmpty() },
            location = location,
            avTransportControlUrl = if (control.isBlank()) "" else URI(base).resolve(control).toString(),
        )
    }

    private fun text(parent: Element, name: String): String =
        parent.getElementsByTagNameNS("*", name).item(0)?.textContent?.trim().orEmpty()

    private companion object {
        const val SSDP_HOST = "239.255.255.250"
        const val SSDP_PORT = 1900
        const val SEARCH_WINDOW_MS = 3_000L
        const val MEDIA_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1"
        const val AV_TRANSPORT = "urn:schemas-upnp-org:service:AVTransport:"
    }
}

// Stand-in for the official service (not the real one): one HTTPS server on 127.0.0.1:443 (or the
// loopback address -Dstub.address names) for all
// the official hosts, which stubs/server/setup.sh maps to this machine and certifies. Each
// endpoints file is an object that registers its handlers by path; ENDPOINTS lists them all.
package com.ralrerel.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One endpoints file: registers its handlers with [OfficialStubServer.route] / [OfficialStubServer.routePrefix]. */
fun interface StubEndpoints {
    fun register(server: OfficialStubServer)
}

fun interface StubHandler {
    fun handle(call: StubCall): StubReply
}

object OfficialStubServer {
    /** Every endpoints file. A new one is added here. */
    private val ENDPOINTS: List<StubEndpoints> =
        listOf(StubAccounts, ProfileEndpoints, ArticleEndpoints, MediaEndpoints, SpeechEndpoints, CloudEndpoints, VoiceEndpoints)

    private const val PORT = 443
    private const val PASSWORD = "changeit"
    private val routes = ConcurrentHashMap<String, StubHandler>()
    private val prefixes = ConcurrentHashMap<String, StubHandler>()
    private var started = false
    private var registered = false
    private var server: HttpsServer? = null

    /** Handles exactly [path] on any official host. */
    fun route(path: String, handler: StubHandler) {
        check(routes.putIfAbsent(path, handler) == null) { "Route registered twice: $path" }
    }

    /** Handles every path under [prefix] that has no exact route; the longest prefix wins. */
    fun routePrefix(prefix: String, handler: StubHandler) {
        check(prefixes.putIfAbsent(prefix, handler) == null) { "Route registered twice: $prefix*" }
    }

    /**
     * Starts the server once. When the port is already taken (the server started from another
     * Robolectric sandbox of this JVM, or as its own process), that server serves: accounts are
     * registered with it over HTTPS, so every copy works with it.
     */
    @Synchronized
    fun ensureStarted() {
        if (started) return
        started = true
        if (!registered) ENDPOINTS.forEach { it.register(this) }
        registered = true
        val server = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getByName(System.getProperty("stub.address", "127.0.0.1")), PORT), 0)
        } catch (error: BindException) {
            return
        }
        server.httpsConfigurator = HttpsConfigurator(sslContext())
        server.executor = Executors.newCachedThreadPool { task -> Thread(task, "official-stub").apply { isDaemon = true } }
        server.createContext("/") { exchange -> dispatch(exchange) }
        server.start()
        this.server = server
    }

    /** Stops the server this copy started: the official hosts answer nothing until [ensureStarted]. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
        started = false
    }

    /** The key store made by setup.sh, next to the trust store the JVM is given. */
    private fun sslContext(): SSLContext {
        val trustStore = System.getProperty("javax.net.ssl.trustStore")
            ?: error("javax.net.ssl.trustStore is not set (stubs/server/setup.sh makes it)")
        val keyStore = KeyStore.getInstance("PKCS12").apply {
            File(trustStore).resolveSibling("keystore.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    }

    private fun dispatch(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val handler = routes[path]
                ?: prefixes.entries.filter { path.startsWith(it.key) }.maxByOrNull { it.key.length }?.value
            val reply = try {
                handler?.handle(StubCall(exchange)) ?: StubReply.status(404)
            } catch (error: StubError) {
                StubReply.status(error.status)
            } catch (error: Exception) {
                StubReply(500, error.toString().toByteArray(), "text/plain; charset=utf-8")
            }
            reply.send(exchange)
        } finally {
            exchange.close()
        }
    }

    /** Serves until the process ends (the start command runs it this way). */
    @JvmStatic
    fun main(args: Array<String>) {
        ensureStarted()
        Thread.currentThread().join()
    }
}

// Stand-in for the official service: one request to the stand-in server and its reply.
package com.ralrerel.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URI
import java.net.URLDecoder
import org.json.JSONException
import org.json.JSONObject

/** Ends a handler with this HTTP status (401 without a signed-in account, 400 for a bad body...). */
class StubError(val status: Int) : RuntimeException("HTTP $status")

class StubCall(val exchange: HttpExchange) {
    val method: String get() = exchange.requestMethod

    /** The URI as the client wrote and signed it: https://<Host><raw path and query>. */
    val uri: URI = URI("https://" + (header("Host") ?: "localhost").removeSuffix(":443") + exchange.requestURI)

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun query(name: String): String? =
        uri.rawQuery?.split('&')?.map { it.split('=', limit = 2) }
            ?.firstOrNull { URLDecoder.decode(it[0], Charsets.UTF_8) == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    fun json(): JSONObject = try {
        JSONObject(String(body, Charsets.UTF_8))
    } catch (error: JSONException) {
        throw StubError(400)
    }

    /** The account whose Authorization value this request carries; 401 without a valid one. */
    fun requireAccount(): StubAccount = StubAccounts.verify(this) ?: throw StubError(401)
}

class StubReply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json; charset=utf-8",
    val headers: Map<String, String> = emptyMap(),
) {
    fun send(exchange: HttpExchange) {
        exchange.responseHeaders.set("Content-Type", contentType)
        headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val empty = body.isEmpty() || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(status, if (empty) -1 else body.size.toLong())
        if (!empty) exchange.responseBody.use { it.write(body) }
    }

    companion object {
        fun json(value: JSONObject, status: Int = 200) = StubReply(status, value.toString().toByteArray(Charsets.UTF_8))

        fun status(status: Int) = StubReply(status)
    }
}

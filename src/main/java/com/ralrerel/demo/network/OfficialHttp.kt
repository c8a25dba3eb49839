package com.ralrerel.demo.network

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Plain GET of an official page. */
object OfficialHttp {
    /**
     * The body as text (charset from Content-Type, else UTF-8). A status other than 200 or a body
     * longer than [maxBytes] throws IOException.
     */
    @Throws(IOException::class)
    fun getText(url: String, maxBytes: Int): String {
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 12_000
            readTimeout = 18_000
            instanceFollowRedirects = false
        }
        try {
            val status = connection.responseCode
            if (status != 200) throw IOException("HTTP $status")
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    if (output.size() > maxBytes) throw IOException("Response is larger than $maxBytes bytes")
                }
            }
            val charset = Regex("charset=([^;\\s]+)", RegexOption.IGNORE_CASE)
                .find(connection.contentType.orEmpty())?.groupValues?.get(1)
                ?.let { runCatching { charset(it.trim('"')) }.getOrNull() } ?: Charsets.UTF_8
            return String(output.toByteArray(), charset)
        } finally {
            connection.disconnect()
        }
    }
}

/*
 * Loads images from a fixed set of host suffixes over https into ImageViews, through a byte-sized
 * LRU cache and a three-thread pool. load checks the URL with safeUri and shows a cached bitmap at
 * once, or queues download. download follows up to two redirects, rechecking each with safeUri,
 * reads at most 4 MiB and passes the bytes to decodeBounded for power-of-two downsampling. The
 * view's tag holds the latest request's key, so a late result for an older URL is cached but not
 * shown.
 */
package com.ralrerel.demo.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors

object RemoteImageLoader {
    private const val MAX_IMAGE_BYTES = 4 * 1024 * 1024
    private const val MAX_SOURCE_DIMENSION = 16_384
    private const val MAX_DECODED_DIMENSION = 1024
    private const val MAX_CACHE_BYTES = 24 * 1024 * 1024
    private const val MAX_REDIRECTS = 2
    private const val IMAGE_USER_AGENT = "RalreRelAlignmentDemo/0.3"
    private val executor = Executors.newFixedThreadPool(3)
    /**
     * The cache limit is in bitmap bytes through sizeOf, not in entry count.
     */
    private val cache = object : LruCache<String, Bitmap>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }
    private val ALLOWED_HOST_SUFFIXES = setOf("frdic.com", "eudic.net", "esdict.cn")

    fun load(target: ImageView, rawUrl: String) {
        // A rejected URL clears the view, so neither its old image nor a pending download shows.
        val uri = safeUri(rawUrl) ?: run {
            target.tag = null
            target.setImageDrawable(null)
            return
        }
        val cacheKey = uri.toASCIIString()
        target.tag = cacheKey
        cache.get(cacheKey)?.let {
            target.setImageBitmap(it)
            return
        }
        executor.execute {
            // Any exception or rejected response leaves the view unchanged, and nothing is
            // retried.
            val bitmap = runCatching { download(uri) }.getOrNull() ?: return@execute
            cache.put(cacheKey, bitmap)
            // post returns to the view's thread, and the tag check drops a result if the view has
            // since been given another URL.
            target.post {
                if (target.tag == cacheKey) target.setImageBitmap(bitmap)
            }
        }
    }

    internal fun isAllowed(rawUrl: String): Boolean = safeUri(rawUrl) != null

    private fun safeUri(rawUrl: String): URI? {
        val original = runCatching { URI(rawUrl.trim()) }.getOrNull() ?: return null
        // URLs carrying user info are rejected outright.
        if (original.userInfo != null) return null
        val uri = when {
            original.scheme.equals("https", ignoreCase = true) -> original
            // Plain http on the default port is upgraded to https.
            original.scheme.equals("http", ignoreCase = true) && original.port == -1 ->
                runCatching { URI("https:" + original.toASCIIString().substringAfter(':')) }.getOrNull() ?: return null
            else -> return null
        }
        if (uri.port !in setOf(-1, 443)) return null
        // Lowercasing and trimming a trailing dot let "IMG.FRDIC.COM." match, and the ".$it" check
        // demands a label boundary, so "notfrdic.com" fails.
        val host = uri.host?.lowercase(Locale.ROOT)?.trimEnd('.') ?: return null
        val allowed = ALLOWED_HOST_SUFFIXES.any { host == it || host.endsWith(".$it") }
        return uri.takeIf { allowed }
    }

    private fun download(initialUri: URI): Bitmap? {
        var uri = initialUri
        // There are three passes, the first request and two redirects, and a third 3xx response
        // returns null.
        for (redirectCount in 0..MAX_REDIRECTS) {
            val connection = URL(uri.toASCIIString()).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "GET"
                connection.connectTimeout = 8_000
                connection.readTimeout = 12_000
                // Redirects are followed by hand so that each Location passes safeUri first.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "image/avif,image/webp,image/*")
                connection.setRequestProperty("User-Agent", IMAGE_USER_AGENT)
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        // An unknown length (-1) passes here, and readLimited still enforces the
                        // cap while reading.
                        if (connection.contentLengthLong > MAX_IMAGE_BYTES) return null
                        val contentType = connection.contentType.orEmpty().substringBefore(';').trim()
                        if (!contentType.startsWith("image/", ignoreCase = true) &&
                            contentType !in setOf("application/octet-stream", "binary/octet-stream")
                        ) return null
                        val bytes = connection.inputStream.use { readLimited(it, MAX_IMAGE_BYTES) } ?: return null
                        return try {
                            decodeBounded(bytes)
                        } finally {
                            bytes.fill(0)
                        }
                    }
                    HttpURLConnection.HTTP_MOVED_PERM,
                    HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER,
                    307,
                    308 -> {
                        if (redirectCount >= MAX_REDIRECTS) return null
                        val location = connection.getHeaderField("Location") ?: return null
                        // Location is resolved against the current URI so relative redirects work,
                        // then gets the same scheme, port and host checks.
                        uri = safeUri(uri.resolve(location).toASCIIString()) ?: return null
                    }
                    else -> return null
                }
            } finally {
                runCatching { connection.disconnect() }
            }
        }
        return null
    }

    // Returns null when the stream holds more than limit bytes.
    private fun readLimited(input: InputStream, limit: Int): ByteArray? {
        // The buffer is allocated at the full limit, and only the bytes actually read are copied
        // out.
        val output = ByteArray(limit)
        var total = 0
        try {
            while (total < limit) {
                val read = input.read(output, total, limit - total)
                if (read < 0) return output.copyOf(total)
                total += read
            }
            // Reading one more byte tells a body of exactly limit bytes apart from a longer one.
            return if (input.read() >= 0) null else output.copyOf(total)
        } finally {
            output.fill(0)
        }
    }

    private fun decodeBounded(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // A failed bounds decode leaves outWidth or outHeight non-positive, so undecodable data is
        // rejected here.
        if (bounds.outWidth !in 1..MAX_SOURCE_DIMENSION || bounds.outHeight !in 1..MAX_SOURCE_DIMENSION) {
            return null
        }
        var sample = 1
        // For 5000x3000 the sample goes 1, 2, 4, 8, since 5000/4=1250 still exceeds 1024 but
        // 5000/8=625 does not. The 16384 source cap keeps the sample at 16 or less.
        while (bounds.outWidth / sample > MAX_DECODED_DIMENSION ||
            bounds.outHeight / sample > MAX_DECODED_DIMENSION
        ) {
            sample *= 2
        }
        return BitmapFactory.decodeByteArray(
            bytes,
            0,
            bytes.size,
            BitmapFactory.Options().apply {
                inSampleSize = sample
                inPreferredConfig = Bitmap.Config.ARGB_8888
            },
        )
    }
}

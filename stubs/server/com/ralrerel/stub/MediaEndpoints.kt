// Stand-in for the official service: an article's media at the URL network/OfficialMediaResolver
// signs (/VideoPool/<xx>/<id>/media?uid=&sig=, HMAC of the unsigned URL, user id and token). It
// decodes nothing: an audio article gets a silent WAV, a video article an MP4 holding only its
// movie header, each as long as the article's timeline. A Range request gets that part (206).
package com.ralrerel.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

object MediaEndpoints : StubEndpoints {
    private const val RATE = 8_000

    override fun register(server: OfficialStubServer) {
        server.routePrefix("/VideoPool/") { call ->
            val parts = call.uri.path.split('/') // "", VideoPool, xx, id, media
            if (parts.size != 5 || parts[4] != "media") throw StubError(404)
            val signature = call.query("sig") ?: throw StubError(403)
            val account = StubAccounts.find(call.query("uid").orEmpty()) ?: throw StubError(403)
            val unsigned = call.uri.toASCIIString().substringBefore("&sig=")
            if (!account.signs(listOf(unsigned, account.userId, account.token).joinToString("\n"), signature)) throw StubError(403)
            val article = ArticleEndpoints.article(parts[3]) ?: throw StubError(404)
            val (body, type) = if (article.video) mp4(article.durationMs) to "video/mp4" else wav(article.durationMs) to "audio/wav"
            val range = Regex("bytes=(\\d+)-(\\d*)").matchEntire(call.header("Range").orEmpty())
            if (range == null) {
                StubReply(200, body, type)
            } else {
                val first = range.groupValues[1].toInt().coerceAtMost(body.size - 1)
                val last = (range.groupValues[2].toIntOrNull() ?: (body.size - 1)).coerceIn(first, body.size - 1)
                StubReply(206, body.copyOfRange(first, last + 1), type, mapOf("Content-Range" to "bytes $first-$last/${body.size}"))
            }
        }
    }

    /** 8 kHz, 8-bit mono silence. */
    private fun wav(durationMs: Long): ByteArray {
        val samples = (durationMs * RATE / 1000).toInt()
        val out = ByteArrayOutputStream(44 + samples)
        fun le32(value: Int) = repeat(4) { out.write(value ushr (8 * it) and 0xFF) }
        fun le16(value: Int) = repeat(2) { out.write(value ushr (8 * it) and 0xFF) }
        out.write("RIFF".toByteArray()); le32(36 + samples); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); le32(16); le16(1); le16(1); le32(RATE); le32(RATE); le16(1); le16(8)
        out.write("data".toByteArray()); le32(samples)
        repeat(samples) { out.write(128) }
        return out.toByteArray()
    }

    /** ftyp, then moov with a version-0 mvhd whose time scale is 1000. */
    private fun mp4(durationMs: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val data = DataOutputStream(out)
        data.writeInt(16); data.writeBytes("ftyp"); data.writeBytes("isom"); data.writeInt(512)
        data.writeInt(8 + 108); data.writeBytes("moov")
        data.writeInt(108); data.writeBytes("mvhd")
        data.writeInt(0) // version and flags
        data.writeInt(0); data.writeInt(0) // creation and modification times
        data.writeInt(1000); data.writeInt(durationMs.toInt())
        data.write(ByteArray(108 - 28))
        return out.toByteArray()
    }
}

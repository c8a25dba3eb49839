// Stand-in for the official service: the cloud sync of one account, in the shapes the program's
// clients write and read (network/CloudProgressClient, CloudVocabClient, CloudSettingsClient,
// CloudReciteClient, OfficialTodayPlanApi). Each keeps what an account pushes under the time the
// server took it, and answers with what changed after the cursor the client sends.
package com.ralrerel.stub

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/** One account's records of one endpoint, each under the server time it was taken (ms, never the same twice). */
private class Journal {
    private var last = 0L
    val records = ArrayList<Pair<Long, JSONObject>>()

    /** A new server time, later than every one given before: a record's, or a cursor handed out. */
    fun stamp(): Long = maxOf(System.currentTimeMillis(), last + 1).also { last = it }

    fun since(cursor: Long): JSONArray = JSONArray(records.filter { it.first > cursor }.map { it.second })
}

object CloudEndpoints : StubEndpoints {
    private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private val COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSS").withZone(ZoneOffset.UTC)
    private val COMPACT_CURSOR = Regex("""(\d{8}T\d{6})(?:\.(\d+))?""")
    private val SECTION = Regex("""<(\w+)\s*/>|<(\w+)(?:\s[^>]*)?>(.*?)</\2>""", RegexOption.DOT_MATCHES_ALL)

    override fun register(server: OfficialStubServer) {
        server.route("/api/v5/ting/medialog") { call -> medialog(call) }
        server.route("/api/v2/customize/syncvocab") { call -> vocabulary(call) }
        server.route("/api/v2/customize/sync") { call -> settings(call) }
        server.route("/api/v2/recite/sync") { call -> recite(call) }
        server.route("/api/v5/ting/todayplan") { call -> todayPlan(call) }
    }

    /** POST ?pull=false keeps the listening changes sent; both answer the changes after the cursor. */
    private fun medialog(call: StubCall): StubReply {
        val account = call.requireAccount()
        if (call.method != "POST") throw StubError(405)
        val request = call.json()
        val log = account.state("medialog") { Journal() }
        synchronized(log) {
            if (call.query("pull") == "false") {
                val changes = request.optJSONArray("changes") ?: throw StubError(400)
                for (index in 0 until changes.length()) {
                    val change = changes.optJSONObject(index) ?: throw StubError(400)
                    val uuid = change.optString("uuid")
                    if (uuid.isBlank() || change.optString("type") != "LISTEN_DURATION") throw StubError(400)
                    if (log.records.none { it.second.optString("uuid") == uuid }) log.records += log.stamp() to change
                }
            }
            val changes = log.since(cursor(request.optString("last_sync_timestamp")))
            return StubReply.json(JSONObject().put("last_sync_timestamp", ISO.format(Instant.ofEpochMilli(log.stamp()))).put("changes", changes))
        }
    }

    /** The word book: a word's newest edit (by its local time) wins, removals stay as tombstones. */
    private fun vocabulary(call: StubCall): StubReply {
        val account = call.requireAccount()
        val request = runCatching { JSONObject(String(msgz(call), Charsets.UTF_8)) }.getOrElse { throw StubError(400) }
        val words = account.state("vocabulary") { Journal() }
        synchronized(words) {
            val items = request.optJSONArray("vocab_items") ?: JSONArray()
            for (index in 0 until items.length()) {
                val item = items.optJSONObject(index) ?: throw StubError(400)
                val word = item.optString("word").takeIf { it.isNotBlank() } ?: throw StubError(400)
                val stored = words.records.firstOrNull { it.second.optString("word") == word }?.second
                if (stored != null && stored.optString("local_timestamp") > item.optString("local_timestamp")) continue
                val stamp = words.stamp()
                words.records.removeIf { it.second.optString("word") == word }
                words.records += stamp to item.put("server_timestamp", COMPACT.format(Instant.ofEpochMilli(stamp)))
            }
            val changed = words.since(cursor(request.optString("last_sync_timestamp")))
            return StubReply.json(JSONObject().put("last_sync_timestamp", COMPACT.format(Instant.ofEpochMilli(words.stamp()))).put("vocab_items", changed))
        }
    }

    /** <EudicSync lastSyncTimestamp=...> with sections: a section with content replaces the kept one; each section asked for comes back with what changed after the cursor. */
    private fun settings(call: StubCall): StubReply {
        val account = call.requireAccount()
        val xml = runCatching { String(msgz(call), Charsets.UTF_8) }.getOrElse { throw StubError(400) }
        val root = Regex("""<EudicSync\b([^>]*)>(.*)</EudicSync>""", RegexOption.DOT_MATCHES_ALL).find(xml) ?: throw StubError(400)
        val since = cursor(Regex("""lastSyncTimestamp="([^"]*)"""").find(root.groupValues[1])?.groupValues?.get(1).orEmpty())
        val sections = account.state("settings") { Journal() }
        synchronized(sections) {
            val reply = StringBuilder()
            for (match in SECTION.findAll(root.groupValues[2])) {
                val name = match.groupValues[1].ifEmpty { match.groupValues[2] }
                val content = match.groupValues[3]
                if (content.isNotBlank()) {
                    sections.records.removeIf { it.second.getString("name") == name }
                    sections.records += sections.stamp() to JSONObject().put("name", name).put("content", content)
                }
                val kept = sections.records.firstOrNull { it.second.getString("name") == name && it.first > since }
                reply.append("<$name>").append(kept?.second?.getString("content").orEmpty()).append("</$name>")
            }
            val body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<EudicSync serverTimestamp=\"${COMPACT.format(Instant.ofEpochMilli(sections.stamp()))}\">$reply</EudicSync>"
            return StubReply(200, body.toByteArray(Charsets.UTF_8), "text/xml; charset=utf-8")
        }
    }

    /** A recite book: its meta (the keys sent replace the kept ones), and its changes and schedule records. */
    private fun recite(call: StubCall): StubReply {
        val account = call.requireAccount()
        val request = call.json()
        val book = request.optString("bookid").takeIf { it.isNotBlank() } ?: throw StubError(400)
        val changes = account.state("recite:$book:changes") { Journal() }
        val schedule = account.state("recite:$book:schedule") { Journal() }
        val meta = account.state("recite:$book:meta") { JSONObject() }
        synchronized(changes) {
            val sentMeta = runCatching { JSONObject(request.optString("meta", "{}")) }.getOrElse { throw StubError(400) }
            sentMeta.keys().forEach { meta.put(it, sentMeta.get(it)) }
            // One clock for the book: the changes journal's.
            for ((journal, name) in listOf(changes to "changes", schedule to "schedule")) {
                val sent = request.optJSONArray(name) ?: continue
                for (index in 0 until sent.length()) journal.records += changes.stamp() to (sent.optJSONObject(index) ?: throw StubError(400))
            }
            val since = cursor(request.optString("last_sync_timestamp"))
            return StubReply.json(JSONObject()
                .put("last_sync_timestamp", COMPACT.format(Instant.ofEpochMilli(changes.stamp())))
                .put("meta", meta.toString())
                .put("changes", changes.since(since))
                .put("schedule", schedule.since(since)))
        }
    }

    /** Today's plan: the catalogue's articles this account has not listened to yet, and their channels. */
    private fun todayPlan(call: StubCall): StubReply {
        val account = call.requireAccount()
        if (call.method != "GET") throw StubError(405)
        val log = account.state("medialog") { Journal() }
        val listened = synchronized(log) {
            log.records.map { runCatching { JSONObject(it.second.optString("meta")).getJSONObject("value").getString("id") }.getOrDefault("") }.toSet()
        }
        val courses = ArticleEndpoints.articles.filter { it.id !in listened }
        val channels = JSONArray()
        courses.groupBy { it.source }.forEach { (source, articles) -> channels.put(JSONObject().put("name", source).put("article_count", articles.size)) }
        val courseInfo = JSONArray()
        courses.forEach { courseInfo.put(JSONObject().put("id", it.id).put("title", it.title).put("source", it.source).put("duration", it.durationMs / 1000)) }
        // The daily goal is 15 minutes of listening.
        return StubReply.json(JSONObject().put("data", JSONObject().put("plan_duration", 15).put("channels", channels).put("course_info", courseInfo)))
    }

    /** The msgz field of a form body: Base64 of "QY" and raw deflate data, inflated here. */
    private fun msgz(call: StubCall): ByteArray {
        val field = String(call.body, Charsets.UTF_8).split('&').map { it.split('=', limit = 2) }
            .firstOrNull { it[0] == "msgz" }?.getOrNull(1) ?: throw StubError(400)
        val envelope = Base64.getDecoder().decode(URLDecoder.decode(field, Charsets.UTF_8))
        if (envelope.size < 3 || envelope[0] != 'Q'.code.toByte() || envelope[1] != 'Y'.code.toByte()) throw StubError(400)
        val inflater = Inflater(true).apply { setInput(envelope, 2, envelope.size - 2) }
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (!inflater.finished()) {
            val count = inflater.inflate(buffer)
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) throw StubError(400)
            output.write(buffer, 0, count)
        }
        inflater.end()
        return output.toByteArray()
    }

    /** A client's cursor in ms: ISO instant or compact yyyyMMddTHHmmss[.fraction], UTC; blank or unknown is the start. */
    private fun cursor(value: String): Long {
        runCatching { return Instant.parse(value).toEpochMilli() }
        val match = COMPACT_CURSOR.matchEntire(value) ?: return 0L
        val seconds = LocalDateTime.parse(match.groupValues[1], DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")).toInstant(ZoneOffset.UTC)
        return seconds.toEpochMilli() + match.groupValues[2].padEnd(3, '0').take(3).toLong()
    }
}

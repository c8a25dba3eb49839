// Stand-in for the official service: the official site's pages, built from the article data in
// stubs/server/data/articles.json. /webting/ lists the articles; /webting/desktopplay?id= is an
// article's play page, with the `translate` timeline that network/OfficialArticleParser reads.
package com.ralrerel.stub

import java.io.File
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the article list once, on first use, from articles.json in the folder named by the
 * stub.data system property (else stubs/server/data), building each line from a four-item array:
 * origin, translation, start ms, end ms. register puts the list page and the play page on the
 * server; the play page finds its article by id and answers 404 when none matches. An article's
 * duration is its latest line end, so an article with no lines throws when asked for it.
 */
class StubArticle(val id: String, val title: String, val source: String, val video: Boolean, val lines: List<StubLine>) {
    val durationMs: Long get() = lines.maxOf { it.endMs }
}

class StubLine(val origin: String, val translation: String, val startMs: Long, val endMs: Long)

object ArticleEndpoints : StubEndpoints {
    val articles: List<StubArticle> by lazy {
        val file = File(System.getProperty("stub.data", "stubs/server/data"), "articles.json")
        val data = JSONArray(file.readText())
        (0 until data.length()).map { data.getJSONObject(it) }.map { item ->
            val lines = item.getJSONArray("lines")
            StubArticle(
                item.getString("id"), item.getString("title"), item.getString("source"), item.getBoolean("video"),
                (0 until lines.length()).map { lines.getJSONArray(it) }.map {
                    StubLine(it.getString(0), it.getString(1), it.getLong(2), it.getLong(3))
                },
            )
        }
    }

    /**
     * The id is compared case-insensitively; a missing id (null) matches nothing, so the route
     * answers 404.
     */
    fun article(id: String?): StubArticle? = articles.firstOrNull { it.id.equals(id, ignoreCase = true) }

    override fun register(server: OfficialStubServer) {
        server.route("/webting/") { StubReply(200, home().toByteArray(), "text/html; charset=utf-8") }
        server.route("/webting/desktopplay") { call ->
            val article = article(call.query("id")) ?: throw StubError(404)
            StubReply(200, page(article).toByteArray(), "text/html; charset=utf-8")
        }
    }

    private fun home(): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>热门推荐 | 每日英语听力</title></head><body><h1>热门推荐</h1><ul>")
        for (article in articles) {
            // The link carries the title, as the program reads it to split the page's title.
            val title = URLEncoder.encode(article.title, "UTF-8").replace("+", "%20")
            // The & is written as &amp; to keep the href valid HTML; the title is form-encoded
            // with + turned into %20, so "A B" becomes A%20B.
            append("<li><a href=\"https://dict.eudic.net/webting/desktopplay?id=${article.id}&amp;title=$title\">")
            append(escape(article.title)).append("</a> ").append(escape(article.source)).append("</li>")
        }
        append("</ul></body></html>")
    }

    private fun page(article: StubArticle): String {
        val subtitles = JSONArray()
        for (line in article.lines) {
            val words = JSONArray()
            // Each word starts at its share of the line's time, by its place in the text.
            val span = line.endMs - line.startMs
            // Example: the line "Hi there" from 1000 to 3000 ms has a span of 2000; "there" sits
            // at offset 3 of 8 characters, so it starts at 1000 + 2000*3/8 = 1750.
            Regex("[A-Za-z']+").findAll(line.origin).forEach { match ->
                words.put(JSONObject()
                    .put("offset", match.range.first)
                    .put("length", match.value.length)
                    .put("start", (line.startMs + span * match.range.first / line.origin.length).toDouble()))
            }
            subtitles.put(JSONObject()
                .put("origintext", escape(line.origin))
                .put("translation", escape(line.translation))
                .put("timestamps", JSONArray().put(stamp(line.startMs)).put(stamp(line.endMs)))
                .put("words", words))
        }
        // Only video articles get a poster; its path takes the first two characters of the id as a
        // folder.
        val poster = if (article.video) " poster=\"https://static-sq.esdict.cn/VideoPool/${article.id.take(2)}/${article.id}/index.png\"" else ""
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
            "<title>${escape(article.title)} ${escape(article.source)} | 每日英语听力</title></head><body>" +
            "<div class=\"player\"$poster></div>" +
            "<script>var translate = ${JSONObject().put("subtitles", subtitles)};</script></body></html>"
    }

    /**
     * For example, 83450 ms gives [01:23.45]; minutes are not wrapped, so 3600000 ms gives
     * [60:00.00].
     */
    private fun stamp(ms: Long): String = String.format(Locale.US, "[%02d:%02d.%02d]", ms / 60_000, ms / 1_000 % 60, ms % 1_000 / 10)

    /**
     * The & is replaced first, so the entities added by the later replacements are not escaped a
     * second time.
     */
    private fun escape(text: String): String =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
}

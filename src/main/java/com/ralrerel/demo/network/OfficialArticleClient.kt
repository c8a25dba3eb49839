/*
 * Downloads an article's desktop play page and passes the HTML to the parser, either to build a
 * full article or only a summary. Both paths reject an ID before any request unless it is exactly
 * 36 characters of hex digits or hyphens.
 */
package com.ralrerel.demo.network

import com.ralrerel.demo.model.TingArticle
import java.io.IOException
import org.json.JSONException

object OfficialArticleClient {
    private val ID = Regex("[0-9a-fA-F-]{36}")

    @Throws(IOException::class, JSONException::class)
    fun load(id: String, fallbackTitle: String): TingArticle {
        require(ID.matches(id)) { "文章 ID 格式不正确" }
        val pageUrl = "https://dict.eudic.net/webting/desktopplay?id=$id"
        // Page download is capped at 4 MiB.
        val html = OfficialHttp.getText(pageUrl, maxBytes = 4 shl 20)
        return OfficialArticleParser.parse(id = id, fallbackTitle = fallbackTitle, html = html)
    }

    @Throws(IOException::class)
    fun loadSummary(id: String): OfficialArticleSummary {
        require(ID.matches(id)) { "文章 ID 格式不正确" }
        val pageUrl = "https://dict.eudic.net/webting/desktopplay?id=$id"
        // This uses the same 4 MiB cap as load, and because only a summary is parsed, no fallback
        // title is needed.
        val html = OfficialHttp.getText(pageUrl, maxBytes = 4 shl 20)
        return OfficialArticleParser.parseSummary(id, html)
    }
}

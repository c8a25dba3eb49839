/*
 * Hosts a bundled HTML reader page in a WebView and drives it by building JavaScript calls on a
 * page-side reader object. Every outgoing call goes through send, which holds scripts in a queue
 * until the page calls the bridge's ready method, then replays them in order. Events from the page
 * arrive through the Bridge object registered as readerBridge, and each is posted to the view's
 * thread before the matching callback property runs. Strings are JSON-quoted before being placed
 * in script text, and several numeric settings are clamped first.
 */
package com.ralrerel.demo.reader

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import com.ralrerel.demo.model.TingSubtitle
import org.json.JSONArray
import org.json.JSONObject

class LearningReaderWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : WebView(context, attrs) {
    /**
     * Set to true only by Bridge.ready and never cleared in this class; until then send appends
     * scripts to pending in arrival order.
     */
    private var ready = false
    private val pending = ArrayDeque<String>()
    /**
     * Callbacks default to no-ops and are invoked from posted runnables, not directly on the
     * bridge's calling thread.
     */
    var onSentenceClick: (Int) -> Unit = {}
    var onWordTap: (String, Int, Int) -> Unit = { _, _, _ -> }
    var onWordLongPress: (String, Int, Int) -> Unit = { _, _, _ -> }

    init {
        settings.javaScriptEnabled = true
        settings.allowFileAccess = true
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        setBackgroundColor(Color.WHITE)
        // The page script must call methods on this exact name for events to reach Bridge.
        addJavascriptInterface(Bridge(), "readerBridge")
        loadUrl("file:///android_asset/reader/index.html?ui=20260925c")
    }

    // Scripts sent before the page reports ready are queued and flushed by Bridge.ready().
    private fun send(js: String) {
        if (ready) evaluateJavascript(js, null) else pending.add(js)
    }

    /**
     * Each line becomes an object with index, origin, translation and a words array of
     * offset/length spans; initialSentence is clamped so -3 becomes 0, while initialWord passes
     * through unchanged.
     */
    fun loadArticle(title: String, source: String, lines: List<TingSubtitle>, initialSentence: Int = 0, initialWord: Int = -1) {
        val payload = JSONArray().apply {
            lines.forEach { line ->
                put(JSONObject()
                    .put("index", line.index)
                    .put("origin", line.origin)
                    .put("translation", line.translation)
                    .put("words", JSONArray().apply {
                        line.words.forEach { put(JSONObject().put("offset", it.offset).put("length", it.length)) }
                    }))
            }
        }
        // quote yields a JavaScript-compatible string literal with escapes, so quotes or
        // backslashes in the title do not break the generated call.
        val titleJson = JSONObject.quote(title)
        val sourceJson = JSONObject.quote(source)
        send("reader.load($titleJson,$sourceJson,$payload,${initialSentence.coerceAtLeast(0)},$initialWord)")
    }

    fun sync(sentence: Int, word: Int, jump: Boolean) = send("reader.sync($sentence,$word,$jump)")
    fun setSubtitleMode(mode: SubtitleMode) = send("reader.setSubtitleMode(${JSONObject.quote(mode.jsValue)})")
    /**
     * Out-of-range values are pinned, e.g. 200 becomes 160 and 50 becomes 80.
     */
    fun setTextScale(percent: Int) = send("reader.setTextScale(${percent.coerceIn(80, 160)})")
    /**
     * A multiplier of 1.0f is sent as 1.2, and 3.0f as 2.2.
     */
    fun setLineSpacing(multiplier: Float) = send("reader.setLineSpacing(${multiplier.coerceIn(1.2f, 2.2f)})")
    fun setHighlightCentered(enabled: Boolean) = send("reader.setHighlightCentered($enabled)")

    fun setReaderTheme(background: String, text: String, active: String, secondary: String) {
        send(
            "reader.setTheme(${JSONObject.quote(background)},${JSONObject.quote(text)},${JSONObject.quote(active)},${JSONObject.quote(secondary)})"
        )
    }

    inner class Bridge {
        @JavascriptInterface fun ready() {
            post {
                ready = true
                // Draining in insertion order keeps an earlier load ahead of any sync queued after
                // it.
                while (pending.isNotEmpty()) evaluateJavascript(pending.removeFirst(), null)
            }
        }
        @JavascriptInterface fun sentenceClick(i: Int) { post { onSentenceClick(i) } }
        @JavascriptInterface fun wordTap(word: String, sentence: Int, index: Int) { post { onWordTap(word, sentence, index) } }
        @JavascriptInterface fun wordLongPress(word: String, sentence: Int, index: Int) { post { onWordLongPress(word, sentence, index) } }

        @JavascriptInterface
        fun activeSentenceApplied(index: Int) {
            post {
                // Converts the zero-based index to a one-based count, so index 0 reads as 1.
                contentDescription = "逐句文章 · 当前句 ${index + 1}"
            }
        }
    }
}

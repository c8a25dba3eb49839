/*
 * Converts a TingArticle with its nested subtitles and words to a JSON string and back. encode
 * builds each word object, collects them into a "words" array inside each subtitle object, then
 * wraps the subtitles array in a root object. decode reads the same keys and rebuilds words first,
 * then each subtitle, then the article, so key names in both methods must stay in step for a round
 * trip. Array order is kept both ways, and decode does not reorder subtitles by their stored
 * index.
 */
package com.ralrerel.demo.data

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle
import com.ralrerel.demo.model.TingWord
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object TingArticleJsonCodec {
    fun encode(article: TingArticle): String {
        val subtitles = JSONArray()
        article.subtitles.forEach { subtitle ->
            val words = JSONArray()
            subtitle.words.forEach { word ->
                words.put(
                    JSONObject()
                        .put("text", word.text)
                        .put("offset", word.offset)
                        .put("length", word.length)
                        .put("startMs", word.startMs)
                )
            }
            subtitles.put(
                JSONObject()
                    .put("index", subtitle.index)
                    .put("origin", subtitle.origin)
                    .put("translation", subtitle.translation)
                    .put("startMs", subtitle.startMs)
                    .put("endMs", subtitle.endMs)
                    .put("words", words)
            )
        }
        // Writes every article field, including the subtitles array built above.
        return JSONObject()
            .put("uuid", article.uuid)
            .put("title", article.title)
            .put("source", article.source)
            .put("durationMs", article.durationMs)
            .put("subtitles", subtitles)
            .toString()
    }

    /**
     * A missing or mistyped required key throws JSONException; only translation and source are
     * optional, falling back to an empty string and to a fixed default label.
     */
    @Throws(JSONException::class)
    fun decode(value: String): TingArticle {
        val root = JSONObject(value)
        val subtitlesJson = root.getJSONArray("subtitles")
        // List(size) keeps the JSON array positions, so an empty "subtitles" array yields an
        // article with no subtitles rather than an error.
        val subtitles = List(subtitlesJson.length()) { index ->
            val subtitle = subtitlesJson.getJSONObject(index)
            val wordsJson = subtitle.getJSONArray("words")
            val words = List(wordsJson.length()) { wordIndex ->
                val word = wordsJson.getJSONObject(wordIndex)
                TingWord(
                    text = word.getString("text"),
                    offset = word.getInt("offset"),
                    length = word.getInt("length"),
                    startMs = word.getLong("startMs")
                )
            }
            TingSubtitle(
                index = subtitle.getInt("index"),
                origin = subtitle.getString("origin"),
                translation = subtitle.optString("translation"),
                startMs = subtitle.getLong("startMs"),
                endMs = subtitle.getLong("endMs"),
                words = words
            )
        }
        return TingArticle(
            uuid = root.getString("uuid"),
            title = root.getString("title"),
            source = root.optString("source", "每日英语听力"),
            durationMs = root.getLong("durationMs"),
            subtitles = subtitles
        )
    }
}

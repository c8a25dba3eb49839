/*
 * Keeps the last saved article in memory and in a JSON file under filesDir. load returns the
 * memory copy first; otherwise it decodes the file and caches the result.
 */
package com.ralrerel.demo.data

import android.content.Context
import com.ralrerel.demo.model.TingArticle
import java.io.File

object ArticleStore {
    @Volatile private var current: TingArticle? = null

    fun save(context: Context, article: TingArticle) {
        current = article
        file(context).writeText(TingArticleJsonCodec.encode(article), Charsets.UTF_8)
    }

    fun load(context: Context): TingArticle? {
        current?.let { return it }
        val source = file(context)
        if (!source.isFile) return null
        // A decode failure returns null and leaves the cache empty, so the next load tries the
        // file again.
        return runCatching { TingArticleJsonCodec.decode(source.readText(Charsets.UTF_8)) }.onSuccess {
            current = it
        }.getOrNull()
    }

    private fun file(context: Context): File = File(context.filesDir, "last_official_article.json")
}

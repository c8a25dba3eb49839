/*
 * Feeds OfficialArticleParser a small page with tags and HTML entities in the title, the og:image
 * and the subtitle JSON. It checks that the parsed article comes out as plain text with times in
 * milliseconds and with the uppercase id lowercased.
 */
package com.ralrerel.demo.network

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficialArticleParserTest {
    private val id = "0F8A3C1E-2B4D-4E6F-8A9B-0C1D2E3F4A5B"
    /**
     * The second subtitle's text is only a br tag, which is empty once tags are removed, and the
     * test expects that line to be dropped.
     */
    private val page = """
        <html><head><title>Rock &amp; <b>Roll</b> &lt;Live&gt;</title>
        <meta property="og:image" content="//img.example/cover.png?a=1&amp;b=2"></head>
        <body><script>
        var translate = {"subtitles": [
          {"origintext": "<i>Tom</i> &amp; Jerry say &quot;hi&quot; {ok}", "translation": "汤姆&amp;杰瑞",
           "timestamps": ["[00:01.50]", "[00:04.00]"],
           "words": [{"offset": 0, "length": 3, "start": 1500}, {"offset": 6, "length": 5, "start": 2000}]},
          {"origintext": "<br/>", "timestamps": ["[00:04.00]", "[00:05.00]"]}
        ]};
        </script></body></html>
    """.trimIndent()

    @Test
    fun linesAndTitleComeOutWithoutTagsOrEntities() {
        val article = OfficialArticleParser.parse(id, "", page)

        assertEquals("0f8a3c1e-2b4d-4e6f-8a9b-0c1d2e3f4a5b", article.uuid)
        assertEquals("Rock & Roll <Live>", article.title)
        val line = article.subtitles.single()
        assertEquals("Tom & Jerry say \"hi\" {ok}", line.origin)
        assertEquals("汤姆&杰瑞", line.translation)
        // [00:01.50] is 1 s plus 50 hundredths, which is 1,500 ms, and [00:04.00] is 4,000 ms.
        assertEquals(1_500L to 4_000L, line.startMs to line.endMs)
        // Word offsets index the cleaned line: offset 0 with length 3 is Tom, and offset 6 with
        // length 5 is Jerry in "Tom & Jerry".
        assertEquals(listOf("Tom", "Jerry"), line.words.map { it.text })
        // The protocol-relative //img.example URL gains https: and each &amp; turns back into &.
        assertEquals("https://img.example/cover.png?a=1&b=2", OfficialArticleParser.parseSummary(id, page).imageUrl)
    }
}

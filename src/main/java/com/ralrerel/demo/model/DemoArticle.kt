/*
 * Builds a fixed English–Chinese demo article once, turning six sentence pairs into subtitles with
 * ten-second slots and evenly spaced word timings.
 */
package com.ralrerel.demo.model

object DemoArticle {

    val article: TingArticle = run {
        val pairs = listOf(
            "There is a quiet kind of magic in walking before the city wakes." to
                "在城市苏醒之前散步，有一种安静的魔力。",
            "The streets feel wider, and even familiar corners seem new." to
                "街道仿佛更加宽阔，熟悉的转角也显得新鲜。",
            "Without the usual noise, your attention begins to soften." to
                "没有平日的喧闹，你的注意力开始变得柔和。",
            "You notice the rhythm of your steps and the temperature of the air." to
                "你会留意脚步的节奏，也能感受到空气的温度。",
            "Gentle movement can prepare the mind for focused work." to
                "温和的运动能让大脑为专注工作做好准备。",
            "For a few minutes, nothing is asking for you." to
                "有那么几分钟，没有任何事在催促你。"
        )
        // Subtitle i covers i*10000 to (i+1)*10000 ms, so index 2 spans 20000–30000.
        val subtitles = pairs.mapIndexed { i, (en, zh) ->
            val start = i * 10_000L
            // Words are runs of ASCII letters with at most one apostrophe part, and punctuation is
            // left out. In the first sentence's 12 words, word 1 starts 10000/12 = 833 ms in,
            // since integer division truncates.
            val words = Regex("[A-Za-z]+(?:'[A-Za-z]+)?").findAll(en).toList()
            TingSubtitle(
                index = i,
                origin = en,
                translation = zh,
                startMs = start,
                endMs = start + 10_000L,
                // Word start times are spread evenly across the subtitle's span
                words = words.mapIndexed { wi, m ->
                    TingWord(m.value, m.range.first, m.value.length, start + wi * 10_000L / words.size)
                }
            )
        }
        // The 60000 ms duration is six ten-second slots. If the number of pairs changes, this
        // value must change too.
        TingArticle(
            uuid = "demo-morning",
            title = "The quiet power of a morning walk",
            source = "Lifestyle Weekly",
            durationMs = 60_000L,
            subtitles = subtitles
        )
    }
}

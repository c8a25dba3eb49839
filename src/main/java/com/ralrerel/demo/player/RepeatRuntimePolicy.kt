/*
 * Decides what playback does at two boundaries: when one pass of a sentence's original audio ends,
 * and when a whole article finishes. The per-line results come from atOriginBoundary and
 * afterTranslation, and the article-level result comes from atArticleEnd, chosen per PlayMode.
 * Holds no state, so callers must pass counts that already include the pass just finished.
 */
package com.ralrerel.demo.player

/**
 * 原声重复 / 文章重复运行时策略。
 *
 * - 译文接在原声后读一遍，读完后进入下一句或暂停。
 */
object RepeatRuntimePolicy {
    enum class LineAction {
        /** 重播原声（仍在当前句）。 */
        REPLAY_ORIGIN,
        /** 原声已读够，应去朗读译文（仍在当前句）。 */
        SPEAK_TRANSLATION,
        /** 可进入下一句。 */
        ADVANCE,
        /** 当前句收尾后必须暂停（关闭连读等）。 */
        PAUSE,
    }

    enum class ArticleAction {
        REPLAY,
        ADVANCE_QUEUE,
        STOP,
    }

    /**
     * 原声一轮播放刚结束（尚未开始译文）时的动作。
     * @param completedOriginPlays 本句已完整播完原声的次数（含当前这轮）
     * @param originCount 用户选的原声重复次数 N（原声播 N 遍；0=无限重播）
     * @param translationCount 译文连读段数
     * @param hasTranslation 是否存在可朗读的译文
     * @param autoNext 连读是否开启；false 时整句收尾后固定 PAUSE
     */
    fun atOriginBoundary(
        completedOriginPlays: Int,
        originCount: Int,
        translationCount: Int,
        hasTranslation: Boolean,
        autoNext: Boolean,
    ): LineAction {
        // Each require throws IllegalArgumentException on a violated precondition, so a zero
        // completed count is rejected rather than treated as a replay.
        require(completedOriginPlays >= 1)
        require(originCount >= 0)
        require(translationCount >= 0)
        // With originCount 3, a completedOriginPlays of 1 or 2 falls through to replay and 3
        // leaves the origin stage; originCount 0 never leaves it.
        if (originCount != 0 && completedOriginPlays >= originCount) {
            return if (hasTranslation && translationCount >= 0) {
                LineAction.SPEAK_TRANSLATION
            } else {
                // Without translation the line ends here, so autoNext alone picks between moving
                // on and pausing.
                if (autoNext) LineAction.ADVANCE else LineAction.PAUSE
            }
        }
        return LineAction.REPLAY_ORIGIN
    }

    /**
     * 译文朗读结束后的动作。autoNext=false（关闭连读）时整句收尾即停。
     */
    fun afterTranslation(autoNext: Boolean): LineAction = if (autoNext) LineAction.ADVANCE else LineAction.PAUSE

    /**
     * 文章一轮收尾时的动作。
     * @param mode 当前朗读模式；ARTICLE_REPEAT：完成 [configuredCount] 次整篇后停止；
     *   CHANNEL_REPEAT：整篇循环 [configuredCount] 次后换下一篇（没有下一篇时仍重播）。
     * @param completedArticlePlays 文章已完整收尾的次数（含刚结束的这一轮）
     * @param configuredCount 文章循环配置次数（0=无限）
     * @param hasQueueSuccessor 当前队列是否还有下一篇
     */
    fun atArticleEnd(
        mode: PlayMode,
        completedArticlePlays: Int,
        configuredCount: Int,
        hasQueueSuccessor: Boolean,
    ): ArticleAction {
        require(completedArticlePlays >= 1)
        require(configuredCount >= 0)
        return when (mode) {
            PlayMode.ARTICLE_REPEAT -> {
                if (configuredCount == 0 || completedArticlePlays < configuredCount) {
                    ArticleAction.REPLAY
                } else {
                    ArticleAction.STOP
                }
            }
            PlayMode.CHANNEL_REPEAT -> {
                // With configuredCount 2 and completedArticlePlays 2, the queue advances if a
                // successor exists, otherwise the article replays.
                if (configuredCount != 0 && completedArticlePlays >= configuredCount) {
                    if (hasQueueSuccessor) ArticleAction.ADVANCE_QUEUE else ArticleAction.REPLAY
                } else {
                    ArticleAction.REPLAY
                }
            }
            // Unlike RANDOM, SEQUENCE stops at the end of the queue instead of replaying.
            PlayMode.SEQUENCE -> if (hasQueueSuccessor) ArticleAction.ADVANCE_QUEUE else ArticleAction.STOP
            PlayMode.RANDOM -> if (hasQueueSuccessor) ArticleAction.ADVANCE_QUEUE else ArticleAction.REPLAY
            // LINE_REPEAT ignores counts and the queue entirely.
            PlayMode.LINE_REPEAT -> ArticleAction.REPLAY
        }
    }
}

package com.ralrerel.demo.player

/** The reader's play modes; [label] is the text its mode menu and the notification show. */
enum class PlayMode(val label: String) {
    SEQUENCE("顺序播放"),
    CHANNEL_REPEAT("频道循环"),
    ARTICLE_REPEAT("单篇循环"),
    RANDOM("随机播放"),
    LINE_REPEAT("单句循环"),
}

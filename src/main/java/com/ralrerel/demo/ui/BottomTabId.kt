/*
 * Defines each bottom tab with its persisted id, label and dock icon, and provides lookups from
 * the string id and from the older integer index.
 */
package com.ralrerel.demo.ui

enum class BottomTabId(
    val storageId: String,
    val label: String,
    val icon: ReaderDockIcon,
    val canHide: Boolean = true
) {
    HOME("home", "首页", ReaderDockIcon.HOME),
    LISTEN("listen", "我听", ReaderDockIcon.HEADPHONES),
    LEARN("learn", "我学", ReaderDockIcon.BOOK),
    ACCOUNT("account", "账号", ReaderDockIcon.ACCOUNT, canHide = false),
    AI_CHAT("ai_chat", "AI对话", ReaderDockIcon.CHAT),
    WORD_NOTES("word_notes", "生词笔记", ReaderDockIcon.WORD),
    RESOURCES("resources", "我的资源", ReaderDockIcon.CLOUD);

    /**
     * Only LISTEN, LEARN and ACCOUNT have their own index. AI_CHAT, WORD_NOTES and RESOURCES map
     * to 0 and round-trip through fromLegacyIndex as HOME.
     */
    val legacyIndex: Int
        get() = when (this) {
            LISTEN -> 1
            LEARN -> 2
            ACCOUNT -> 3
            else -> 0
        }

    companion object {
        /**
         * Gives null for a null or unknown id, which lets load drop bad stored entries.
         */
        fun fromStorageId(value: String?): BottomTabId? = entries.firstOrNull { it.storageId == value }
        fun fromLegacyIndex(value: Int): BottomTabId = when (value) {
            1 -> LISTEN
            2 -> LEARN
            3 -> ACCOUNT
            else -> HOME
        }
    }
}

/*
 * Keeps a fixed list of two speech libraries and finds one by its numeric id.
 */
package com.ralrerel.demo.settings

// Catalog of the offline speech libraries offered in settings.
object OfflineSpeechLibraries {

    val all: List<OfflineSpeechLibrary> = listOf(
        OfflineSpeechLibrary(
            id = 4005,
            name = "新版英语（美音）离线发音库",
            version = "20200429",
            size = "167M",
            description = "提供常用单词的离线美语发音"
        ),
        OfflineSpeechLibrary(
            id = 4010,
            name = "新版英语（英音）离线发音库",
            version = "20200429",
            size = "149M",
            description = "提供常用单词的离线英音发音"
        )
    )

    /**
     * Scans the list in order and returns the first entry with a matching id, or null when none
     * matches; the two ids are distinct.
     */
    fun byId(id: Int): OfflineSpeechLibrary? = all.firstOrNull { it.id == id }
}

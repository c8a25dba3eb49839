package com.ralrerel.demo.network

import org.json.JSONObject

/**
 * One word-book entry as the vocabulary sync sends and returns it. toJson writes the keys
 * CloudVocabClient.parseItem reads back.
 */
data class CloudVocabItem(
    val word: String,
    val type: Int,
    val tags: String,
    val exp: String,
    val seenCount: Int,
    val addTime: String,
    val serverTimestamp: String,
    val localTimestamp: String,
    val rating: Int,
    val tombstone: Boolean = false,
) {
    /**
     * A local edit: its note goes out as the tags and its level as the rating; it has no server
     * timestamp yet, and its local timestamp is its add time.
     */
    constructor(
        word: String,
        type: Int,
        note: String,
        exp: String,
        level: Int,
        addTime: String,
        tombstone: Boolean = false,
    ) : this(word, type, note, exp, 1, addTime, "", addTime, level, tombstone)

    fun toJson(): JSONObject = JSONObject()
        .put("word", word)
        .put("type", type)
        .put("tags", tags)
        .put("exp", exp)
        .put("seen_count", seenCount)
        .put("add_time", addTime)
        .put("server_timestamp", serverTimestamp)
        .put("local_timestamp", localTimestamp)
        .put("rating", rating)
        .put("tombstone", tombstone)
}

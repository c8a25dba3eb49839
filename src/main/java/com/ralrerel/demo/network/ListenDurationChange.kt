/*
 * Holds one listening-duration record and turns it into the JSON shape sent upstream. The outer
 * object carries the uuid, the epoch day, the type LISTEN_DURATION, the total duration and the
 * timestamp, and it fixes local_update at 1. The per-article play details go into a nested object
 * under the key play.
 */
package com.ralrerel.demo.network

import org.json.JSONArray
import org.json.JSONObject

data class ListenDurationChange(
    val uuid: String,
    val epochDay: Int,
    val durationSeconds: Int,
    val articleId: String,
    val openTimeLocal: String,
    val playSeconds: Int,
    val readSeconds: Int,
    val reciteSeconds: Int,
    val playedPercent: Double,
    val recordedAtUtc: String,
) {
    fun toJson(): JSONObject {
        val value = JSONObject()
            .put("id", articleId)
            .put("opentime", openTimeLocal)
            .put("epoch", epochDay)
            .put("playduration", playSeconds)
            .put("readduration", readSeconds)
            .put("reciteduration", reciteSeconds)
            .put("played_percentage", playedPercent)
            .put("searchword", JSONArray())
        // The metadata is turned into a string before it is inserted, so meta holds escaped JSON
        // text rather than a nested object.
        val metadata = JSONObject()
            .put("key", "play")
            .put("value", value)
        return JSONObject()
            .put("uuid", uuid)
            .put("epoch", epochDay)
            .put("type", "LISTEN_DURATION")
            .put("duration", durationSeconds)
            .put("meta", metadata.toString())
            .put("timestamp", recordedAtUtc)
            .put("local_update", 1)
    }

    /**
     * Only uuid and duration appear in the output, and the article ID is replaced by a fixed
     * placeholder.
     */
    override fun toString(): String =
        "ListenDurationChange(uuid=$uuid, article=[REDACTED], duration=$durationSeconds)"
}

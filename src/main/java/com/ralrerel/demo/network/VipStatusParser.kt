/*
 * Maps a user-info JSON object onto VipStatus; missing booleans default to false and missing
 * strings to optString's empty default, so absent keys never throw.
 */
package com.ralrerel.demo.network

import org.json.JSONObject

object VipStatusParser {
    fun parse(json: JSONObject): VipStatus =
        VipStatus(
            istingvip = json.optBoolean("istingvip", false),
            tingvipendtime = json.optString("tingvipendtime"),
            tingviptype = json.optString("tingviptype"),
            username = json.optString("username"),
            banned = json.optBoolean("banned", false),
        )
}

/*
 * Maps a profile JSON response to OfficialProfile, taking fields from the "data" object, else from
 * "profile", else from the root itself. Missing strings become empty through optString, and
 * tagCount is the length of the tags array, or 0 when there is none.
 */
package com.ralrerel.demo.network

import org.json.JSONObject

internal object OfficialProfileParser {
    fun parse(response: JSONObject): OfficialProfile {
        val profile = response.optJSONObject("data") ?: response.optJSONObject("profile") ?: response
        return OfficialProfile(
            nickname = profile.optString("nickname"),
            vocabulary = optionalInt(profile, "vocabulary"),
            level = profile.optString("level"),
            identity = profile.optString("identity"),
            introduction = profile.optString("introduction"),
            showMoment = optionalBoolean(profile, "show_moment"),
            tagCount = profile.optJSONArray("tags")?.length() ?: 0
        )
    }

    /**
     * The has and isNull checks keep an absent or JSON-null value as null rather than 0 or false;
     * a present non-numeric value still gives optInt's default of 0.
     */
    private fun optionalInt(json: JSONObject, name: String): Int? =
        if (json.has(name) && !json.isNull(name)) json.optInt(name) else null

    private fun optionalBoolean(json: JSONObject, name: String): Boolean? =
        if (json.has(name) && !json.isNull(name)) json.optBoolean(name) else null
}

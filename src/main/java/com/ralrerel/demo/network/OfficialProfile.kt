/*
 * Holds one user profile; vocabulary and showMoment are nullable, and toString masks the text
 * fields.
 */
package com.ralrerel.demo.network

internal data class OfficialProfile(
    val nickname: String,
    val vocabulary: Int?,
    val level: String,
    val identity: String,
    val introduction: String,
    val showMoment: Boolean?,
    val tagCount: Int,
) {
    /**
     * Masks nickname, level, identity and introduction, so logging this object shows only the
     * counts and the flag.
     */
    override fun toString(): String {
        return "OfficialProfile(" +
            "nickname=[REDACTED], " +
            "vocabulary=$vocabulary, " +
            "level=[REDACTED], " +
            "identity=[REDACTED], " +
            "introduction=[REDACTED], " +
            "showMoment=$showMoment, " +
            "tagCount=$tagCount)"
    }
}

/*
 * Holds one fetched page of moments; toString relies on each moment's own toString to keep their
 * text masked.
 */
package com.ralrerel.demo.network

data class OfficialMomentPage(
    val moments: List<OfficialMoment>,
    val totalCount: Int?,
    val showMoment: Boolean?,
    val showKnowledge: Boolean?,
) {
    override fun toString(): String =
        "OfficialMomentPage(moments=$moments, totalCount=$totalCount, " +
            "showMoment=$showMoment, showKnowledge=$showKnowledge)"
}

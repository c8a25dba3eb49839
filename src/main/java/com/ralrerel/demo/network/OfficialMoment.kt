/*
 * Holds one moment; toString hides its time, title and detail, printing only the type.
 */
package com.ralrerel.demo.network

data class OfficialMoment(
    val type: Int,
    val time: String,
    val title: String,
    val detail: String,
) {
    override fun toString(): String =
        "OfficialMoment(type=$type, time=[REDACTED], title=[REDACTED], detail=[REDACTED])"
}

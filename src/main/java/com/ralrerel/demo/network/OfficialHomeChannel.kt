/*
 * Pairs an OfficialChannel with a play count that may be absent.
 */
package com.ralrerel.demo.network

data class OfficialHomeChannel(
    val channel: OfficialChannel,
    val playCount: Long?
)

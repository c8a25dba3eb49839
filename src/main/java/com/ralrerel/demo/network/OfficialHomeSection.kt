/*
 * Holds a titled home section and its non-empty channel list.
 */
package com.ralrerel.demo.network

data class OfficialHomeSection(
    val uuid: String,
    val title: String,
    val channels: List<OfficialHomeChannel>,
)

package com.ralrerel.demo.settings

/** One offline pronunciation library offered for download; [size] is the catalogue's display text, e.g. "167M". */
data class OfflineSpeechLibrary(
    val id: Int,
    val name: String,
    val version: String,
    val size: String,
    val description: String,
)

/*
 * One timed word inside a subtitle, with integer offset and length.
 */
package com.ralrerel.demo.model

data class TingWord(
    val text: String,
    val offset: Int,
    val length: Int,
    val startMs: Long
)

/*
 * Immutable holder for repeat counts and the automatic-advance flag.
 */
package com.ralrerel.demo.settings

data class RepeatSettings(
    val originCount: Int,
    val translationCount: Int,
    val autoNext: Boolean,
    val articleCount: Int,
    val abCount: Int,
)

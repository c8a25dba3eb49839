/*
 * Immutable article record holding its metadata and an ordered subtitle list.
 */
package com.ralrerel.demo.model

data class TingArticle(
    val uuid: String,
    val title: String,
    val source: String,
    val durationMs: Long,
    val subtitles: List<TingSubtitle>
)

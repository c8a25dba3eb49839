/*
 * Breaks subtitle lines that are too long in text or time into shorter lines, then renumbers the
 * article's subtitles. transform runs split on every line. When a line has at least two timed
 * words, split cuts between words, preferring strong punctuation. Otherwise splitWithoutWords cuts
 * the text and time into even shares. Both paths divide the translation by length with splitText,
 * so translated pieces are spread evenly rather than matched to words.
 */
package com.ralrerel.demo.player

import com.ralrerel.demo.model.TingArticle
import com.ralrerel.demo.model.TingSubtitle

object SubtitleSegmenter {
    private const val MAX_CHARS = 88
    private const val MIN_CHARS = 34
    private const val MAX_DURATION_MS = 9_500L
    private const val MIN_DURATION_MS = 4_500L

    private val strongPunctuation = setOf('.', '!', '?', ';', ':', '。', '！', '？', '；', '：')

    fun transform(article: TingArticle, enabled: Boolean): TingArticle {
        if (!enabled) return article
        val segmented = article.subtitles.flatMap(::split)
        // split and splitWithoutWords each return at least one line, so equal sizes mean no line
        // was split, and the original article is returned unchanged.
        if (segmented.size == article.subtitles.size) return article
        return article.copy(subtitles = segmented.mapIndexed { index, subtitle -> subtitle.copy(index = index) })
    }

    internal fun split(line: TingSubtitle): List<TingSubtitle> {
        val duration = (line.endMs - line.startMs).coerceAtLeast(0L)
        // A negative duration counts as zero, and a line within both limits passes through
        // unchanged.
        if (line.origin.length <= MAX_CHARS && duration <= MAX_DURATION_MS) return listOf(line)
        if (line.words.size < 2) return splitWithoutWords(line)

        val cutWordIndices = mutableListOf<Int>()
        var startWord = 0
        var lastNaturalBoundary = -1

        for (end in 1 until line.words.size) {
            if (isNaturalBoundary(line, end)) lastNaturalBoundary = end

            // Offsets run from the segment's first word to the start of the current word, so the
            // current word's own characters are not counted.
            val charCount = line.words[end].offset - line.words[startWord].offset
            val segmentDuration = line.words[end].startMs - line.words[startWord].startMs
            val hasEnoughSignal = charCount >= MIN_CHARS || segmentDuration >= MIN_DURATION_MS
            val mustCut = charCount >= MAX_CHARS || segmentDuration >= MAX_DURATION_MS
            val canCutNow = isNaturalBoundary(line, end)

            // A boundary cut needs a punctuation gap seen since the segment start and enough text
            // or time. For example, a period 20 characters in causes no cut unless 4500 ms have
            // also passed.
            if (lastNaturalBoundary > startWord && hasEnoughSignal && (mustCut || canCutNow)) {
                // When a limit is reached, the cut goes back to the last punctuation gap.
                // Otherwise the cut lands on the current word, which is then itself the boundary.
                val cut = if (mustCut && lastNaturalBoundary > startWord) lastNaturalBoundary else end
                if (cut > startWord) {
                    cutWordIndices += cut
                    startWord = cut
                    lastNaturalBoundary = -1
                }
            } else if (mustCut) {
                // No punctuation boundary since the segment start; cut at the hard limit.
                cutWordIndices += end
                startWord = end
                lastNaturalBoundary = -1
            }
        }

        if (cutWordIndices.isEmpty()) return listOf(line)

        // Cuts [5, 12] with 20 words give the word ranges 0..5, 5..12 and 12..20.
        val starts = listOf(0) + cutWordIndices
        val ends = cutWordIndices + line.words.size
        val translations = splitText(line.translation, starts.size)

        return starts.indices.mapNotNull { index ->
            val wordStart = starts[index]
            val wordEnd = ends[index]
            if (wordStart >= wordEnd) return@mapNotNull null

            // The first piece starts at character 0 and the last ends at the origin's length, so
            // text outside the word offsets is kept.
            val charStart = if (index == 0) 0 else line.words[wordStart].offset
            val charEnd = if (index == starts.lastIndex) {
                line.origin.length
            } else {
                line.words[wordEnd].offset.coerceAtMost(line.origin.length)
            }
            val rawOrigin = line.origin.substring(charStart.coerceIn(0, line.origin.length), charEnd.coerceIn(charStart.coerceAtMost(line.origin.length), line.origin.length))
            // leadingSpaces shifts word offsets so they index into the trimmed origin. An
            // all-whitespace piece gives -1, which becomes 0, and that piece is dropped below
            // anyway.
            val leadingSpaces = rawOrigin.indexOfFirst { !it.isWhitespace() }.coerceAtLeast(0)
            val origin = rawOrigin.trim()
            if (origin.isBlank()) return@mapNotNull null

            // Each piece except the last ends 1 ms before the next piece's first word and lasts at
            // least 1 ms.
            val startMs = line.words[wordStart].startMs.coerceAtLeast(line.startMs)
            val endMs = if (index == starts.lastIndex) {
                line.endMs
            } else {
                (line.words[wordEnd].startMs - 1L).coerceAtLeast(startMs + 1L)
            }
            val localWords = line.words
                .subList(wordStart, wordEnd)
                .map { word -> word.copy(offset = (word.offset - charStart - leadingSpaces).coerceAtLeast(0)) }

            // Pieces get index 0 here, and transform renumbers them later. If fewer than two
            // pieces survive, the whole line is kept.
            line.copy(
                index = 0,
                origin = origin,
                translation = translations.getOrElse(index) { "" },
                startMs = startMs,
                endMs = endMs,
                words = localWords,
            )
        }.takeIf { it.size > 1 } ?: listOf(line)
    }

    private fun splitWithoutWords(line: TingSubtitle): List<TingSubtitle> {
        val duration = (line.endMs - line.startMs).coerceAtLeast(1L)
        // Both counts are ceiling divisions, capped at 8. For example, 200 characters over 12000
        // ms gives max(3, 2) = 3 parts.
        val textParts = maxOf(
            (line.origin.length + MAX_CHARS - 1) / MAX_CHARS,
            ((duration + MAX_DURATION_MS - 1L) / MAX_DURATION_MS).toInt(),
        ).coerceAtMost(8)
        if (textParts <= 1) return listOf(line)

        val origins = splitText(line.origin, textParts)
        if (origins.size <= 1) return listOf(line)
        val translations = splitText(line.translation, origins.size)

        return origins.mapIndexed { index, origin ->
            val start = line.startMs + duration * index / origins.size
            val end = if (index == origins.lastIndex) line.endMs else line.startMs + duration * (index + 1) / origins.size - 1L
            line.copy(
                index = 0,
                origin = origin,
                translation = translations.getOrElse(index) { "" },
                startMs = start,
                endMs = end.coerceAtLeast(start + 1L),
                words = emptyList(),
            )
        }
    }

    /**
     * wordIndex is the index of the word after the gap and must be at least 1. True when the
     * gap before it, or the last character of the preceding word, is strong punctuation.
     */
    private fun isNaturalBoundary(line: TingSubtitle, wordIndex: Int): Boolean {
        val previous = line.words[wordIndex - 1]
        // The gap runs from the end of the previous word to the start of this one. It is clamped
        // so the substring range stays valid.
        val between = line.origin.substring(
            (previous.offset + previous.length).coerceIn(0, line.origin.length),
            line.words[wordIndex].offset.coerceIn((previous.offset + previous.length).coerceIn(0, line.origin.length), line.origin.length),
        )
        return between.any { it in strongPunctuation } ||
            previous.text.lastOrNull()?.let { it in strongPunctuation } == true
    }

    private fun splitText(value: String, requestedCount: Int): List<String> {
        val clean = value.trim()
        // Empty text gives requestedCount empty strings, so callers can index the result per
        // piece.
        if (clean.isEmpty()) return List(requestedCount) { "" }
        if (requestedCount <= 1) return listOf(clean)

        // Candidate cuts fall just after punctuation or whitespace, never at either end of the
        // text.
        val preferredBoundaries = buildList {
            clean.indices.forEach { index ->
                if (clean[index] in strongPunctuation || clean[index].isWhitespace()) add(index + 1)
            }
        }.filter { it in 1..<clean.length }

        val boundaries = mutableListOf<Int>()
        var previous = 0
        repeat(requestedCount - 1) { part ->
            val target = clean.length * (part + 1) / requestedCount
            val cut = preferredBoundaries
                .filter { it > previous && it < clean.length }
                .minByOrNull { kotlin.math.abs(it - target) }
                // With no character left after previous, the cut stays at previous and is skipped.
                ?: target.coerceAtLeast(previous + 1).coerceAtMost(clean.length - 1)
            if (cut > previous) {
                boundaries += cut
                previous = cut
            }
        }
        val pieces = (listOf(0) + boundaries.distinct().sorted() + clean.length)
            .zipWithNext { start, end -> clean.substring(start, end).trim() }
            .filter { it.isNotBlank() }
        // Blank pieces are dropped, so the list is padded with empty strings up to requestedCount.
        return if (pieces.size == requestedCount) pieces else pieces + List((requestedCount - pieces.size).coerceAtLeast(0)) { "" }
    }
}

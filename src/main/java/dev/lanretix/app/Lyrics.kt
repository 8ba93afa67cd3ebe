package dev.lanretix.app

import kotlinx.serialization.Serializable

// Shape of a lyrics result
@Serializable
data class Lyrics(
    // plain lyrics text
    val plain: String = "",
    // timed lines
    val lines: List<LyricsLine> = emptyList(),
    val synced: Boolean = false,
    val source: String = "",
    val instrumental: Boolean = false,
)

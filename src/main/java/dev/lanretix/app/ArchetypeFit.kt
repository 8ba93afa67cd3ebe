package dev.lanretix.app

import kotlinx.serialization.Serializable

// ── Idea mix + neighbourhood ────────────────────────────────────────────────────

/** One archetype this user draws from, as a share of their top songs. */
@Serializable
data class ArchetypeFit(
    val id: String,
    val name: String,
    val blurb: String = "",
    /** Top songs that read this way. */
    val songs: Int = 0,
    /** Share of their top songs, 0–1. */
    val share: Double = 0.0,
    /** Leans more of their taste than the crowd (lift above 1). */
    val over: Boolean = false,
    /** The songs themselves. */
    val tracks: List<Track> = emptyList(),
    /** Cover art urls for these songs. */
    val covers: List<String> = emptyList(),
)

package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * A named collection of tracks.
 */
@Serializable
data class Playlist(
    val id: String,
    val name: String,
    val tracks: List<Track> = emptyList(),
    val imageUrl: String? = null,
)

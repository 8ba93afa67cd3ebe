package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * A library song; only id, title and artist are required. [released] is the release year.
 */
@Serializable
data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val imageUrl: String? = null,
    val released: Int? = null,
    val genres: List<String>? = null,
    val theoryLine: String? = null,
)

package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * One bucket's slice of an axis, with the songs in it.
 *
 * @param id      stable id — the bucket's key.
 * @param name    the name as shown.
 * @param songs   how many songs are on this bucket.
 * @param share   this bucket's weight inside its service's mix.
 * @param covers  a few art keys for the row.
 * @param tracks  the bucket's tracks.
 */
@Serializable
data class AxisShare(
    val id: String,
    val name: String,
    val songs: Int = 0,
    val share: Double = 0.0,
    val covers: List<String> = emptyList(),
    val tracks: List<Track> = emptyList(),
)

/*
 * Immutable row of counts, share, covers and tracks; axis defaults to "genre" and archetype to
 * false.
 */
package dev.lanretix.app

data class ShadeRow(
    val id: String,
    val name: String,
    val songs: Int,
    val share: Double,
    val covers: List<String>,
    val tracks: List<Track>,
    val axis: String = "genre",
    val archetype: Boolean = false,
)

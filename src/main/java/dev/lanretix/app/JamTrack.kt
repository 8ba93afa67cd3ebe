package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * A track in a Jam's playlist, with optional artwork, URI, details of who added it and a resolved [match].
 */
@Serializable
data class JamTrack(
    val id: String,
    val title: String,
    val artist: String,
    val addedBy: String = "",
    val playable: Boolean = true,
    val imageUrl: String? = null,
    val uri: String? = null,
    val addedByName: String? = null,
    val addedByImage: String? = null,
    val match: PlayMatch? = null,
    // Skip heat for this track; null when there is none.
    val heat: SkipHeat? = null,
)

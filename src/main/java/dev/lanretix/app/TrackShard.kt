/*
 * Serializable wrapper around a track list; an absent list decodes as empty.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class TrackShard(
    val tracks: List<Track> = emptyList()
)

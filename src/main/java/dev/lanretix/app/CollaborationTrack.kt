package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * One track on the collaboration page.
 *
 * @param inclusion how the track got in.
 * @param reason an explanation of why the track is included.
 */
@Serializable
data class CollaborationTrack(
    val id: String,
    val title: String,
    val artist: String,
    val imageUrl: String? = null,
    val inclusion: String = "",
    val reason: String = "",
    val sources: List<TrackSource> = emptyList(),
)

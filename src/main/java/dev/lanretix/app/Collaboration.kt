/*
 * Serializable list of shared playlists that decodes to empty when the field is absent.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class Collaboration(
    val playlists: List<SharedPlaylist> = emptyList(),
)

/*
 * Serializable playlist whose fields all have defaults, so input with missing keys still decodes.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class SharedPlaylist(
    val id: String? = null,
    val name: String? = null,
    val imageUrl: String? = null,
    val blurb: String? = null,
    val items: List<CollaborationTrack> = emptyList(),
    val losing: Boolean = false,
) {
    /**
     * Prefers id, then name, then "playlist", so the result is never null.
     */
    val listId get() = id ?: name ?: "playlist"
}

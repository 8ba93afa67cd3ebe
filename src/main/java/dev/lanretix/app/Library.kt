package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * Serialized library bundle. Only [user] is required; every other field has a default.
 */
@Serializable
data class Library(
    val user: User,
    val playlists: List<Playlist> = emptyList(),
    val taste: TasteProfile? = null,
    val workflow: LibraryWorkflow? = null,
    /** Number of playlist shards; 0 when none. */
    val shards: Int = 0,
    val shardSize: Int = 200,
    val links: List<String> = emptyList(),
)

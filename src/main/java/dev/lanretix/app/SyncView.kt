/*
 * Serializable sync summary whose fields all default to empty or zero.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class SyncView(
    val status: String = "",
    val playlists: Int = 0,
    val tracks: Int = 0,
)

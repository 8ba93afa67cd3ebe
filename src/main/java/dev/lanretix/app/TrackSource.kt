/*
 * Serializable user-and-playlist record; every field has a default, so decoding accepts missing
 * keys.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class TrackSource(
    val userId: String = "",
    val displayName: String = "",
    val playlistId: String = "",
    val playlistName: String = "",
    val imageUrl: String? = null
)

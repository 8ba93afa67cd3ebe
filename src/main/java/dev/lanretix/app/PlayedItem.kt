/*
 * Holds one played track as a serializable record, where defaults let decoding succeed when fields
 * are missing.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class PlayedItem(
    val trackId: String = "",
    val title: String = "",
    val artist: String = "",
    val imageUrl: String? = null,
    val addedBy: String? = null,
    val outcome: String? = null,
)

package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * The song actually playing for a requested one; [exact] is false when it is a stand-in.
 */
@Serializable
data class PlayMatch(
    val title: String? = null,
    val exact: Boolean = false,
    val album: String? = null,
    val durationMs: Double? = null,
)

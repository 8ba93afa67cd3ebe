package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * A sesh near the phone; [meters] is null when the distance is unknown.
 */
@Serializable
data class NearbyStream(
    val host: User,
    val inviteCode: String,
    val meters: Double? = null,
)

package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * The room's shared EQ: preset, bands, whether it is heard, and the id of the user who set it.
 */
@Serializable
data class RoomEq(
    val preset: String = "flat",
    val bands: List<EqBand> = emptyList(),
    val listening: Boolean = false,
    val userId: String? = null,
)

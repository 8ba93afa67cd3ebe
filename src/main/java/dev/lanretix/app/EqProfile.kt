package dev.lanretix.app

import kotlinx.serialization.Serializable

/** A named, ordered set of EQ bands. */
@Serializable
data class EqProfile(
    val id: String,
    val name: String,
    val bands: List<EqBand>,
)

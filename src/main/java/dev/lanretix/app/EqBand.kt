package dev.lanretix.app

import kotlinx.serialization.Serializable

/** One equaliser band. */
@Serializable
data class EqBand(val id: String, val name: String, val hz: Int, val gain: Double, val q: Double = 1.0, val type: String = "peak")

package dev.lanretix.app

import kotlinx.serialization.Serializable

/** A location fix in degrees. */
@Serializable
data class Pin(val lat: Double, val lng: Double)

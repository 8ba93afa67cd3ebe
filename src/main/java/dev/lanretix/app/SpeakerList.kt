/*
 * Holds a list of speaker devices plus an optional picked id and name, all defaulting to null or
 * empty so that serialization can omit them.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class SpeakerList(
    val pickedId: String? = null,
    val pickedName: String? = null,
    val devices: List<SpeakerDevice> = emptyList(),
)

/*
 * Serializable page of tracks with a tag, total and offset; absent fields decode to defaults.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class TrackPage(
    val tag: String = "",
    val total: Int = 0,
    val tracks: List<Track> = emptyList(),
    val offset: Int = 0
)

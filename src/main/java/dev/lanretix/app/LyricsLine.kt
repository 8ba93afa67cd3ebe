/*
 * Serializable lyric line pairing text with a Long ms value; missing fields take defaults.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class LyricsLine(val ms: Long = 0L, val text: String = "")

package dev.lanretix.app

import kotlinx.serialization.Serializable

/** The `/play` answer; [status] is "ok" when the server played the song. */
@Serializable
data class PlayResult(val status: String = "")

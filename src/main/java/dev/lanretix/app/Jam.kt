package dev.lanretix.app

import kotlinx.serialization.Serializable

// ── Jam ───────────────────────────────────────────────────────────────────────

@Serializable
data class Jam(
    val playerUserId: String? = null,
    val playerName: String? = null,
    val playing: Boolean = false,
    val now: JamTrack? = null,
    val next: List<JamTrack> = emptyList(),
    val hint: String? = null,
    val version: Int = 0,
    val positionMs: Int? = null,
    val durationMs: Int? = null,
    val deviceId: String? = null,
    val deviceName: String? = null,
    val playerImageUrl: String? = null,
    val playerPlatform: String? = null,
)

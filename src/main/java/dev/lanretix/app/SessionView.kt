package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * A sesh as the server shows it. [status] is "WAITING", "MIXING" or "READY"; [presence] holds the
 * ids of the users who dropped a pin.
 */
@Serializable
data class SessionView(
    val id: String,
    val inviteCode: String,
    val inviteUrl: String,
    val status: String,
    val host: User,
    val guest: User? = null,
    val title: String? = null,
    val coverUrl: String? = null,
    val playlist: SharedPlaylist? = null,
    val collaboration: Collaboration? = null,
    val jam: Jam? = null,
    val eq: RoomEq? = null,
    val mixError: String? = null,
    val played: List<PlayedItem> = emptyList(),
    val hostTaste: TasteProfile? = null,
    val presence: List<String> = emptyList(),
)

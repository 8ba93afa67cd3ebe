package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * One of the user's seshes, reopened by its [inviteCode].
 */
@Serializable
data class SeshCard(
    val inviteCode: String,
    val title: String? = null,
    val coverUrl: String? = null,
)

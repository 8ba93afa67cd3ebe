/*
 * Holds a serializable snapshot of a user's multi-platform library load and derives display text
 * and progress from one active platform.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class LibraryWorkflow(
    val userId: String = "",
    val status: String = "",
    val platforms: List<PlatformLoad> = emptyList(),
    val startedAt: String? = null,
    val updatedAt: String? = null,
    val error: String? = null,
) {
    /**
     * Only running and paused count as open; any other status closes the workflow.
     */
    val open: Boolean get() = status == "running" || status == "paused"
    val title: String get() = active?.name ?: platforms.firstOrNull()?.name ?: "Your library"
    val body: String get() = active?.line?.takeIf { it.isNotBlank() } ?: platforms.firstOrNull()?.line?.takeIf { it.isNotBlank() } ?: "Opening your library."
    /**
     * Counts read zero when no platforms exist.
     */
    val songs: Int get() = active?.tracks ?: 0
    val songGoal: Int get() = active?.trackGoal ?: 0
    val lists: Int get() = active?.playlists ?: 0
    val listGoal: Int get() = active?.playlistGoal ?: 0
    val stage: String get() = active?.stage.orEmpty()
    /**
     * Track progress wins over playlist progress, capped at 1: with no track goal, 3 of 12
     * playlists gives 0.25.
     */
    val fill: Float get() = if (songGoal > 0) (songs.toFloat() / songGoal).coerceAtMost(1f) else if (listGoal > 0) (lists.toFloat() / listGoal).coerceAtMost(1f) else 0f

    // The first platform still loading, falling back to the first platform overall.
    private val active: PlatformLoad? get() = platforms.firstOrNull { it.open } ?: platforms.firstOrNull()
}

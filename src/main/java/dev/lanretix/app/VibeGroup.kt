/*
 * Pairs a name with its CollaborationTrack rows; unlike the other records, it is not serializable.
 */
package dev.lanretix.app

data class VibeGroup(
    val name: String,
    val rows: List<CollaborationTrack>
)

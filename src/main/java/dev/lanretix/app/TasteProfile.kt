package dev.lanretix.app

import kotlinx.serialization.Serializable

/** Serializable taste profile: track count, shares per axis, archetype fits and graph links. */
@Serializable
data class TasteProfile(
    val tracks: Int = 0,
    val era: List<AxisShare> = emptyList(),
    val genre: List<AxisShare> = emptyList(),
    val mood: List<AxisShare> = emptyList(),
    val instrument: List<AxisShare> = emptyList(),
    val archetypes: List<ArchetypeFit> = emptyList(),
    val links: List<GraphLink> = emptyList(),
)

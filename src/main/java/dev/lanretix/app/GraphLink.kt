package dev.lanretix.app

import kotlinx.serialization.Serializable

/**
 * One edge of the mesh graph: a link between [a] and [b] with weight [w].
 */
@Serializable
data class GraphLink(val a: String = "", val b: String = "", val w: Double = 0.0)

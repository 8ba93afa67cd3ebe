/*
 * Serializable load record pairing playlist and track counts with their goals; defaults let absent
 * fields decode.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class PlatformLoad(
  val id: String = "",
  val name: String = "",
  val status: String = "",
  val stage: String = "",
  val line: String = "",
  val playlists: Int = 0,
  val playlistGoal: Int = 0,
  val tracks: Int = 0,
  val trackGoal: Int = 0,
) {
  /**
   * Exact, case-sensitive match on running or paused only.
   */
  val open: Boolean get() = status == "running" || status == "paused"
}

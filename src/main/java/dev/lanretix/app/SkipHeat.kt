/*
 * Serializable skip tallies plus a last timestamp, all defaulting to zero.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class SkipHeat(val skips: Int = 0, val early: Int = 0, val lastAt: Long = 0L) {
  /**
   * True once early reaches two or more.
   */
  val mid get() = early >= 2
}

/*
 * Immutable row pairing an id, brand and title with two flags.
 */
package dev.lanretix.app

internal data class PlatformRow(
  val id: String,
  val brand: Brand,
  val title: String,
  val line: String,
  val ready: Boolean,
  val on: Boolean,
)

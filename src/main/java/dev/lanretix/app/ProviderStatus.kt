/*
 * Holds one flag per provider, and any field missing from the input defaults to false.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class ProviderStatus(
  val spotify: Boolean = false,
  val google: Boolean = false,
  val apple: Boolean = false,
  val soundcloud: Boolean = false,
)

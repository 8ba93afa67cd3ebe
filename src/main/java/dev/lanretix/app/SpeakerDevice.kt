/*
 * Serializable device record with an optional type and an active flag.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class SpeakerDevice(val id: String, val name: String, val type: String? = null, val active: Boolean = false) {
  /**
   * Case-insensitive match; a null type yields false.
   */
  val handset get() = type?.equals("Smartphone", true) == true
}

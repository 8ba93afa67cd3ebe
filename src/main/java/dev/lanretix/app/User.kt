/*
 * Serializable user record; decoding needs id, displayName and serviceName, while imageUrl may be
 * absent.
 */
package dev.lanretix.app

import kotlinx.serialization.Serializable

@Serializable
data class User(
    val id: String,
    val displayName: String,
    val serviceName: String,
    val imageUrl: String? = null
)

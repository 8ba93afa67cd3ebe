package dev.lanretix.app

import kotlinx.serialization.Serializable

/** The outcome of saving the mix, shown in the save sheet. */
@Serializable
data class SaveNote(val ok: Boolean, val title: String, val body: String)

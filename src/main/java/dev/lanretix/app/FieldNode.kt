package dev.lanretix.app

import androidx.compose.ui.geometry.Offset

/** One placed node: its row, where it sits, how big, its look and its degree. */
internal data class FieldNode(
    val row: ShadeRow,
    val origin: Offset,
    val radius: Float,
    val look: VibeLook,
    val degree: Int,
)

package dev.lanretix.app

/** A node's settled coordinates. */
data class FieldPos(val id: String, val x: Float, val y: Float)

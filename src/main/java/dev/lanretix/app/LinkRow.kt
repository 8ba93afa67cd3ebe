/*
 * Holds one displayable link entry with its brand, title and line.
 */
package dev.lanretix.app

internal data class LinkRow(val id: String, val brand: Brand, val title: String, val line: String)

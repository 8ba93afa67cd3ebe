package dev.lanretix.app

/** "2 nearby", or null when nobody shares this intent. */
fun nearCopy(count: Int): String? = when {
    // Zero or negative counts give null, so nothing shows.
    count <= 0 -> null
    // Singular case spelled out on its own.
    count == 1 -> "1 nearby"
    else -> "$count nearby"
}

/*
 * Holds a fixed set of five-color palettes keyed by look id. It resolves an id to its palette,
 * falling back to golden-years, and picks a palette from any string by hashing it into the ordered
 * id list. Family ids also map to sub-genre tag lists. Top-level properties initialise in
 * declaration order, so LOOKS must come before SkipLook.
 */
package dev.lanretix.app

import androidx.compose.ui.graphics.Color

/**
 * Immutable palette value; as a data class, two looks with the same five colors compare equal.
 */
data class VibeLook(
    val from: Color,
    val mid: Color,
    val to: Color,
    val ink: Color,
    val hush: Color,
)

// family id -> sub-genre tags.
private val FAMILIES: Map<String, List<String>> = mapOf(
    "club-heat" to listOf("hip-hop", "rap", "house", "dance", "edm", "trap", "techno", "drill", "club"),
    "night-drive" to listOf("synth-pop", "synthwave", "electropop", "dream-pop", "chillwave", "new-wave"),
    "golden-years" to listOf("disco", "motown", "oldies", "soft-rock", "classic-rock", "yacht"),
    "tropic-weight" to listOf("latin", "reggae", "reggaeton", "afrobeats", "dancehall", "tropical"),
    "backroad" to listOf("country", "folk", "americana", "bluegrass", "outlaw", "roots"),
    "late-whisper" to listOf("acoustic", "singer-songwriter", "rnb", "neo-soul", "lo-fi", "folk-pop"),
    "big-screen" to listOf("soundtrack", "score", "cinematic", "orchestral", "choir", "anthem"),
)

// Look ids in the order lookAtHash() picks from.
private val LOOK_IDS = listOf(
    "night-drive",
    "club-heat",
    "golden-years",
    "tropic-weight",
    "backroad",
    "late-whisper",
    "big-screen",
    "low-signal",
)

/**
 * Every id in LOOK_IDS has an entry here, so lookAtHash never hits the golden-years fallback;
 * low-signal is the one key with no FAMILIES list.
 */
private val LOOKS: Map<String, VibeLook> = mapOf(
    "night-drive" to VibeLook(
        from = Color(0xFF08111D), mid = Color(0xFF1A3A5C), to = Color(0xFF7EB6D9),
        ink = Color(0xFFF4F8FC), hush = Color(0xFFC5D7E8),
    ),
    "club-heat" to VibeLook(
        from = Color(0xFF1A0810), mid = Color(0xFFA83252), to = Color(0xFFFF8A5C),
        ink = Color(0xFFFFF6F2), hush = Color(0xFFF0C8BC),
    ),
    "golden-years" to VibeLook(
        from = Color(0xFF1A1408), mid = Color(0xFFB8893C), to = Color(0xFFF3D48A),
        ink = Color(0xFFF7F0DC), hush = Color(0xFFE4D4B0),
    ),
    "tropic-weight" to VibeLook(
        from = Color(0xFF081812), mid = Color(0xFF1D6B54), to = Color(0xFFE4C46A),
        ink = Color(0xFFF6F3E8), hush = Color(0xFFD5E4D4),
    ),
    "backroad" to VibeLook(
        from = Color(0xFF16110C), mid = Color(0xFF6B4A2C), to = Color(0xFFD4B48A),
        ink = Color(0xFFF7F1E6), hush = Color(0xFFE2D2BC),
    ),
    "late-whisper" to VibeLook(
        from = Color(0xFF121018), mid = Color(0xFF3D3558), to = Color(0xFFC8B6DC),
        ink = Color(0xFFF6F2FB), hush = Color(0xFFD4C8E4),
    ),
    "big-screen" to VibeLook(
        from = Color(0xFF0C1018), mid = Color(0xFF2A3858), to = Color(0xFFE8D5A3),
        ink = Color(0xFFF7F3E8), hush = Color(0xFFD8D0C0),
    ),
    "low-signal" to VibeLook(
        from = Color(0xFF0C0D10), mid = Color(0xFF3A3D46), to = Color(0xFFB7B3A8),
        ink = Color(0xFFF3F1EA), hush = Color(0xFFCFC9BC),
    ),
)

// Declared after LOOKS so the map is initialised before this lookup runs.
val SkipLook: VibeLook = vibeLook("club-heat")

// Unknown ids fall back to the golden-years look.
fun vibeLook(id: String): VibeLook = LOOKS[id] ?: LOOKS.getValue("golden-years")

fun lookAtHash(seed: String): VibeLook {
    // hash = hash * 33 + char code; the sign bit is dropped before the modulo.
    var h = 0
    // Int arithmetic wraps on overflow, so long seeds never fail. For "ab": 0*33+97 = 97, then
    // 97*33+98 = 3299. An empty seed leaves h at 0 and so picks night-drive.
    for (c in seed) h = h * 33 + c.code
    // After overflow h can be negative, and Kotlin's % keeps the dividend's sign, which would give
    // a negative index; masking keeps it at zero or above.
    val clamped = h and 0x7fffffff
    // For "ab", 3299 % 8 = 3, which selects tropic-weight.
    return vibeLook(LOOK_IDS[clamped % LOOK_IDS.size])
}

// Sub-genre tags of a family; an unknown id maps to a list of itself.
fun vibeFamilies(id: String): List<String> = FAMILIES[id] ?: listOf(id)

/*
 * Groups the app's colours and sizes as constants in one object that Compose code reads by name.
 * Each Color takes an ARGB hex value, and nothing here changes at runtime.
 */
package dev.lanretix.app

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Shared colours and dimensions for the Compose UI.
 */
object Cs {
    val bg = Color(0xFF0C1220);        val bgDeep = Color(0xFF071018)
    val card = Color(0xFF151D2E);      val cardAlt = Color(0xFF1C263B)
    val ink = Color(0xFFF4EFE4);       val muted = Color(0xFF9AA6BD)
    val accent = Color(0xFFE8B86D);    val accentInk = Color(0xFF1A1408)
    val line = Color(0xFF2A354D);      val both = Color(0xFF7DCEA0)
    val host = Color(0xFFE8B86D);      val guest = Color(0xFF8EB8E8)
    val danger = Color(0xFFE07A7A);    val errorFill = Color(0xFF3A1F27); val okFill = Color(0xFF1C3328)
    /**
     * Its alpha byte is A3 rather than FF, so unlike the other colours it lets what lies beneath
     * show through.
     */
    val dim = Color(0xA3071010)
    val washTop = Color(0xFF071018);   val washBot = Color(0xFF12304A)
    val spotify = Color(0xFF1DB954);   val youtube = Color(0xFFFF0000)
    val apple = Color(0xFFFC3C44);     val appleHot = Color(0xFFFB5C74)
    val soundcloud = Color(0xFFFF5500)

    val pad = 16.dp; val chip = 999.dp; val cardR = 16.dp; val sheetR = 28.dp
}

/*
 * Shows a bottom sheet of music services the user has not linked yet, plus helpers that work out
 * which providers are already linked. linkedProviders gathers raw ids from the user, the library
 * links and the workflow platforms, and addLink turns each into one of four provider keys.
 * openRows removes those keys from the fixed allRows list, and each remaining row becomes a card
 * whose tap passes its id to onConnect. Both the backdrop and the Close tool close the sheet by
 * setting model.linkOpen to false. connectOnLine and platformNames turn the same key set into
 * display text.
 */
package dev.lanretix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Bottom sheet that offers the services not linked yet; tapping the dimmed backdrop closes it. */
@Composable fun LinkSheet(model: AppModel, onConnect: (String) -> Unit) = Profiled("LinkSheet") {
    Box(modifier = Modifier.fillMaxSize()) {
        // The backdrop is declared before the Column, so it is drawn underneath the sheet and only
        // receives taps that land outside it.
        Box(modifier = Modifier
            .fillMaxSize()
            .background(Cs.dim)
            .clickable { model.linkOpen = false })
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .pointerInput(Unit) {} // takes taps on the sheet, so they never fall through to the backdrop
                .clip(RoundedCornerShape(topStart = Cs.sheetR, topEnd = Cs.sheetR))
                .background(Cs.bg)
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Grip()
            Text("Add a library", color = Cs.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text("Keep this room. Link another service.", color = Cs.muted, fontSize = 13.sp)
            // The rows are rebuilt on each composition from model.user and model.catalog. When all
            // four keys are linked the list is empty, and the fallback message below takes its
            // place.
            val rows = openRows(model)
            for (row in rows) LinkRowCard(row) { onConnect(row.id) }
            if (rows.isEmpty()) Text("Every service is already on.", color = Cs.muted)
            Tool("Close") { model.linkOpen = false }
        }
    }
}

@Composable private fun LinkRowCard(row: LinkRow, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Cs.cardR))
            .background(Cs.card)
            .clickable(onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        BrandMark(row.brand, 28.dp)
        // weight(1f) gives the text column all the width left after the 28 dp mark and the 12 dp
        // gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(row.title, color = Cs.ink, fontWeight = FontWeight.Bold)
            Text(row.line, color = Cs.muted, fontSize = 13.sp)
        }
    }
}

private fun openRows(model: AppModel): List<LinkRow> {
    val have = linkedProviders(model.user, model.catalog)
    // filterNot keeps the order of allRows. For example, have = {"google"} leaves the Spotify,
    // Apple Music and SoundCloud rows, in that order.
    return allRows().filterNot { it.id in have }
}

private fun allRows(): List<LinkRow> = listOf(
    LinkRow("spotify", Brand.Spotify, "Spotify", "Your saved songs."),
    LinkRow("google", Brand.Youtube, "YouTube", "Likes and playlists."),
    LinkRow("apple", Brand.Apple, "Apple Music", "Your library on this phone."),
    LinkRow("soundcloud", Brand.SoundCloud, "SoundCloud", "Likes and playlists.")
)

/** Short line naming the services that are already on. */
fun connectOnLine(have: Set<String>): String {
    val names = platformNames(have)
    // For example, {"apple", "spotify"} gives ["Spotify", "Apple Music"], which becomes "Spotify +
    // Apple Music stay on together."
    return when (names.size) {
        0 -> "Then mix with a friend."
        1 -> "${names[0]} is on. Add another anytime."
        else -> "${names.joinToString(" + ")} stay on together."
    }
}

fun platformNames(have: Set<String>): List<String> = buildList {
    // The output order is set by these checks, not by the set's iteration order. Keys outside
    // these four are dropped.
    if ("spotify" in have) add("Spotify")
    if ("google" in have) add("YouTube")
    if ("apple" in have) add("Apple Music")
    if ("soundcloud" in have) add("SoundCloud")
}

/** Providers already linked, gathered from the user id, the library links and the workflow platforms. */
fun linkedProviders(user: User?, catalog: Library?): Set<String> {
    // Using a set means a provider found through several sources is counted once.
    val s = HashSet<String>()
    addLink(s, user?.id)
    catalog?.links?.forEach { addLink(s, it) }
    catalog?.workflow?.platforms?.forEach { addLink(s, it.id) }
    return s
}

/** Maps a raw id onto one of the known provider keys; anything else is ignored. */
private fun addLink(out: MutableSet<String>, raw: String?) {
    if (raw.isNullOrBlank()) return
    // The checks are mostly prefix matches, and the first one that matches wins, so
    // "google-oauth2|7" maps to "google". "youtube" only counts when it is the exact id.
    if (raw.startsWith("spotify") || raw == "spotify") { out.add("spotify"); return }
    if (raw.startsWith("google") || raw == "youtube" || raw == "google") { out.add("google"); return }
    if (raw.startsWith("apple") || raw == "apple") { out.add("apple"); return }
    if (raw.startsWith("soundcloud") || raw == "soundcloud") out.add("soundcloud")
}
